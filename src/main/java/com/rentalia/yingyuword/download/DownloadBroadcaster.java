/*
 * Turns DownloadManager2 listener callbacks into in-app local broadcasts so screens can follow
 * media downloads. Each callback that sends reads the DownloadParams stored in info.tag and puts
 * the URL, plus its upgrade and background flags, on the intent. The progress, pause, completion
 * and abort events add their own extras. MediaDownloader creates a new instance for every start,
 * pause or cancel call, and the failed and canceled callbacks send nothing.
 */
package com.rentalia.yingyuword.download;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvalin.down.DownloadManager2;
import com.lorvalin.down.DownloadTask2;
import com.rentalia.yingyuword.utils.AppGlobals;

public class DownloadBroadcaster implements DownloadManager2.DownloadListener {


    /**
     * Highest progress this instance has broadcast so far; it starts at 0.
     */
    private int lastProgress;

    @Override
    public void onAdded(DownloadTask2.DownloadInfo info) {
        // The tag must be a non-null DownloadParams, as MediaDownloader.download supplies. Any
        // other type throws ClassCastException, and a null tag fails when its fields are read.
        DownloadParams params = (DownloadParams) info.tag;
        boolean upgrade = params.upgrade;
        boolean background = params.background;
        Intent intent = new Intent("com.rentalia.yingyuword.action.broadcast_download_media_waiting");
        intent.putExtra("param_download_media_url", info.url);
        intent.putExtra("param_download_upgrade", upgrade);
        intent.putExtra("param_download_background", background);
        LocalBroadcastManager.getInstance(AppGlobals.application).sendBroadcast(intent);
    }

    @Override
    public void onRemoved(DownloadTask2.DownloadInfo url) {
        String recordUrl = url.url;
        DownloadParams params = (DownloadParams) url.tag;
        boolean upgrade = params.upgrade;
        boolean background = params.background;
        Intent intent = new Intent("com.rentalia.yingyuword.action.broadcast_download_media_start");
        intent.putExtra("param_download_media_url", recordUrl);
        intent.putExtra("param_download_upgrade", upgrade);
        intent.putExtra("param_download_background", background);
        LocalBroadcastManager.getInstance(AppGlobals.application).sendBroadcast(intent);
    }

    @Override
    public void onProgress(DownloadTask2.DownloadInfo info, int progress) {
        // Only strictly rising values are sent. For example, 10, 10, 15 broadcasts 10 and 15.
        // Because lastProgress starts at 0, a first value of 0 is also dropped.
        if (progress <= lastProgress) {
            return;
        }
        lastProgress = progress;

        String recordUrl = info.url;
        DownloadParams params = (DownloadParams) info.tag;
        boolean upgrade = params.upgrade;
        boolean background = params.background;
        Intent intent = new Intent("com.rentalia.yingyuword.action.broadcast_download_media_step");
        intent.putExtra("param_download_media_url", recordUrl);
        // The step comes from the progress argument, while the downloaded size is read from
        // info.progress.
        intent.putExtra("param_download_step", progress);
        intent.putExtra("param_downloaded_size", info.progress);
        intent.putExtra("param_download_upgrade", upgrade);
        intent.putExtra("param_download_background", background);
        LocalBroadcastManager.getInstance(AppGlobals.application).sendBroadcast(intent);
    }

    @Override
    public void onPaused(DownloadTask2.DownloadInfo url) {
        DownloadParams params = (DownloadParams) url.tag;
        boolean upgrade = params.upgrade;
        boolean background = params.background;
        Intent intent = new Intent("com.rentalia.yingyuword.action.broadcast_download_media_paused");
        intent.putExtra("param_download_media_url", url.url);
        // Paused and aborted both carry result false, in the same extra that onCompleted uses for
        // its real outcome.
        intent.putExtra("param_download_result", false);
        intent.putExtra("param_download_upgrade", upgrade);
        intent.putExtra("param_download_background", background);
        LocalBroadcastManager.getInstance(AppGlobals.application).sendBroadcast(intent);
    }

    @Override
    public void onCompleted(DownloadTask2.DownloadInfo url, boolean succeed) {
        String recordUrl = url.url;
        DownloadParams params = (DownloadParams) url.tag;
        boolean upgrade = params.upgrade;
        boolean background = params.background;
        Intent intent = new Intent("com.rentalia.yingyuword.action.broadcast_download_media_finished");
        intent.putExtra("param_download_media_url", recordUrl);
        // True only if the task reports success.
        intent.putExtra("param_download_result", succeed);
        intent.putExtra("param_download_upgrade", upgrade);
        intent.putExtra("param_download_background", background);
        LocalBroadcastManager.getInstance(AppGlobals.application).sendBroadcast(intent);
    }

    @Override
    public void onAborted(DownloadTask2.DownloadInfo url) {
        DownloadParams params = (DownloadParams) url.tag;
        boolean upgrade = params.upgrade;
        boolean background = params.background;
        Intent intent = new Intent("com.rentalia.yingyuword.action.broadcast_download_media_aborted");
        intent.putExtra("param_download_media_url", url.url);
        intent.putExtra("param_download_result", false);
        intent.putExtra("param_download_upgrade", upgrade);
        intent.putExtra("param_download_background", background);
        LocalBroadcastManager.getInstance(AppGlobals.application).sendBroadcast(intent);
    }

    @Override
    public void onFailed(DownloadTask2.DownloadInfo info) {
    }

    @Override
    public void onCanceled(DownloadTask2.DownloadInfo info) {
    }
}
