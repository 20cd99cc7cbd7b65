/*
 * Static helpers that start, pause, cancel and check media downloads and deletes, keyed by URL.
 * Downloads run through DownloadManager2 with a temporary "download/" folder, and the final file
 * goes in "media/" under a name made from the URL's MD5 hex. Each start, pause or cancel gets a
 * new DownloadBroadcaster for its events. Deletes run through DownloadManager with a
 * DeleteBroadcaster, and getStatus combines these checks into one code.
 */
package com.rentalia.yingyuword.download;

import android.content.Context;

import com.lorvalin.down.DownloadManager;
import com.lorvalin.down.DownloadManager2;
import com.lorvalin.down.ExecutorFactory;
import com.lorvalin.down.FileUtils;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.SignatureUtil;

import java.io.File;
import java.util.concurrent.Executor;

public class MediaDownloader {

    /**
     * Shared by all downloads: created with three threads on the first download, then reused.
     */
    protected static Executor executor;

    public static boolean isInQueue(String url) {
        // Scans the manager's keys for an exact, case-sensitive match; a URL that differs in any
        // character counts as not queued.
        for (String key : DownloadManager2.getKeys()) {
            if (key.equals(url)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDownloading(String url) {
        return DownloadManager2.isActive(url);
    }

    public static void download(Context context, String url) {
        // Returns early if the URL is already downloading or being deleted, so the two never run
        // at once for the same URL.
        if (isDownloading(url)) {
            return;
        }
        if (isDeleting(url)) {
            return;
        }

        String tmpDir = AppGlobals.getCacheDirPath() + "download/";
        String path = getMediaPath(url);
        File dir = new File(AppGlobals.getCacheDirPath() + "media/");
        // The result of mkdirs is ignored; getMediaPath creates the same folder too.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        if (executor == null) {
            //默认3个线程执行下载任务
            executor = ExecutorFactory.newExecutor(3);
        }
        // Set on every call so the shared executor is in place before the task starts.
        DownloadManager2.setExecutor(executor);
        // A new DownloadParams has upgrade and background both false, so broadcasts for downloads
        // started here always carry false for both.
        DownloadParams params = new DownloadParams();
        new DownloadManager2().start(context.getApplicationContext(), url, 0, tmpDir, path, params, new DownloadBroadcaster());

    }

    public static void pauseDownload(String url) {
        new DownloadManager2().pause(url, new DownloadBroadcaster());
    }

    public static void cancelDownload(String url) {
        new DownloadManager2().cancel(url, new DownloadBroadcaster());
    }

    public static boolean isDownloaded(String url) {
        String tmpDir = AppGlobals.getCacheDirPath() + "download/";
        // The temporary file is named with FileUtils.getFileName(url), unlike the MD5-based name
        // used under "media/".
        String path = tmpDir + FileUtils.getFileName(url);
        File file = new File(path);
        if (file.exists()) {
            return file.length() >= 0;
        }

        return false;
    }

    public static boolean isCached(String url) {
        String path = getMediaPath(url);
        File file = new File(path);
        // An empty file counts as not cached.
        return file.exists() && file.length() > 0;
    }

    /**
     * Deletes run through DownloadManager keyed by the URL, as deleteMedia starts them.
     */
    public static boolean isDeleting(String url) {
        return DownloadManager.isDownloading(url);
    }

    public static void deleteMedia(Context context, String url) {
        // Skips the call if a delete for this URL is already running.
        if (DownloadManager.isDownloading(url)) {
            return;
        }
        String path = getMediaPath(url);
        new DownloadManager().startDownload(context, url, path, new DeleteBroadcaster());
    }

    public static boolean deleteDownload(Context context, String url) {
        String tmpDir = AppGlobals.getCacheDirPath() + "download/";
        String path = tmpDir + FileUtils.getFileName(url);
        File file = new File(path);
        // Returns false when no temporary file exists; otherwise returns whether the delete
        // succeeded.
        if (file.exists() && file.length() >= 0) {
            return file.delete();
        }

        return false;
    }

    public static String getMediaPath(String url) {
        File dir = new File(AppGlobals.getCacheDirPath() + "media/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name comes only from the URL's bytes, so the same URL always gives the same path.
        String fileName = SignatureUtil.md5Hex(url.getBytes());
        return AppGlobals.getCacheDirPath() + "media/" + fileName;
    }

    /**
     * The checks run in a fixed order and the first match wins, so a URL that is both queued and
     * cached reports 7. Only when no check matches does it return 1.
     */
    public static int getStatus(String audioUrl) {
        // in queue
        if (isInQueue(audioUrl)) {
            return 7;
        }

        // downloading
        if (isDownloading(audioUrl)) {
            return 2;
        }

        // deleting
        if (isDeleting(audioUrl)) {
            return 5;
        }

        // media file present
        if (isCached(audioUrl)) {
            return 4;
        }

        // temporary download file present
        if (isDownloaded(audioUrl)) {
            return 3;
        }

        // not downloaded
        return 1;
    }
}
