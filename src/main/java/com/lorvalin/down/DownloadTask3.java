/*
 * Runs one update download in the background: it asks UpdateQuery whether an archive is available,
 * downloads it into targetDir, checks its MD5, unpacks it into outputDir and then removes the
 * archive. Control passes from doInBackground to downloadAndVerify, then fetchToFile, then unzip.
 * The listener gets onResult followed by exactly one of onCompleted, onPaused or onCanceled. The
 * DownloadRequest is shared with the caller while the task runs: the task polls canceled between
 * reads and updates bytesDone after each chunk, so a later task can resume with an HTTP Range
 * request.
 */
package com.lorvalin.down;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class DownloadTask3 extends AsyncTask {

    /**
     * Settings and live state of one download. targetDir and outputDir are joined to file names by
     * plain concatenation, so each needs a trailing separator. The caller sets canceled to stop
     * the transfer. bytesDone records the bytes already on disk and becomes the resume offset.
     * deletePartial turns a stop into a cancel that removes the partial file.
     */
    public static class DownloadRequest {
        public String requestKey;
        public String packageVersion;
        public String token;
        public boolean canceled;
        public int flags;
        public int type;
        public String targetDir;
        public String outputDir;
        public Object tag;
        public boolean deletePartial;
        public int bytesDone;
    }

    private Context context;
    private DownloadRequest request;
    private FileDownloadManager.FileDownloadListener listener;

    private static final String TMP_SUFFIX = ".tmp";

    private static final int BUFFER_SIZE = 1024 * 32;
    // Downloading fills progress up to 90, unzipping adds the remaining 10.
    private static final int PROGRESS_DOWNLOAD_MAX = 90;
    private static final int PROGRESS_UNZIP_SPAN = 10;
    /**
     * Counts every request, including the first, so at most 20 are made. If the last one is still
     * a redirect, the status is neither 200 nor 206 and the fetch fails.
     */
    private static final int MAX_REDIRECTS = 20;

    /**
     * DONE means the whole body was written, RESUME that the caller stopped the transfer midway,
     * FAIL an error or a short body, and ABORT a stop whose partial file was deleted.
     */
    private static final int STATUS_DONE = 1;
    private static final int STATUS_RESUME = 2;
    private static final int STATUS_FAIL = 3;
    private static final int STATUS_ABORT = 4;

    public DownloadTask3(Context context, DownloadRequest request, FileDownloadManager.FileDownloadListener listener) {
        this.context = context;
        this.listener = listener;
        this.request = request;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        UpdateQuery.UpdateInfo updateInfo = UpdateQuery.queryUpdate(context, request.requestKey,
                request.token, request.packageVersion, request.type, request.flags);
        // A failed query or an empty resName means there is nothing to download. onResult still
        // receives the info, possibly null, before onCompleted reports false.
        if (updateInfo == null || TextUtils.isEmpty(updateInfo.resName)) {
            listener.onResult(request, updateInfo);
            listener.onCompleted(request, false);
            return null;
        }
        // The download path is targetDir plus the file name, so the directory must exist before
        // fetchToFile opens the file.
        File d = new File(request.targetDir);
        if (!d.exists()) {
            d.mkdirs();
        }
        listener.onResult(request, updateInfo);
        downloadAndVerify(updateInfo.downloadUrl, updateInfo.size, updateInfo.md5);
        return null;
    }

    /**
     * Chooses the start offset from bytesDone and the file already on disk. With bytesDone 4000, a
     * 4096-byte file and a required size of 10000, it resumes at byte 4000 and overwrites the
     * extra 96 bytes. With bytesDone 4000 and a 3000-byte file, it restarts from 0. A file whose
     * length already equals the required size skips the network and goes straight to the MD5
     * check.
     */
    private void downloadAndVerify(String url, int sizeRequired, String md5Required) {
        String resName = FileUtils.getFileName(url);
        String destPath = request.targetDir + resName;
        File f = new File(destPath);
        long fileSize = f.exists() ? f.length() : 0;
        int fetchStatus;
        if (request.bytesDone <= 0 || fileSize < request.bytesDone) {
            fetchStatus = fetchToFile(url, destPath, 0);
        } else {
            if (fileSize == sizeRequired) {
                fetchStatus = STATUS_DONE;
            } else {
                fetchStatus = fetchToFile(url, destPath, request.bytesDone);
            }
        }
        // A missing file, or a digest that differs ignoring case, is deleted and reported as a
        // failure. A bad archive is therefore never unpacked, and the next attempt starts from
        // byte 0.
        if (fetchStatus == STATUS_DONE) {
            String md5 = "";
            if (f.exists()) {
                md5 = FileUtils.fileMd5(context, destPath);
            }
            if (TextUtils.isEmpty(md5) || !md5.equalsIgnoreCase(md5Required)) {
                f.delete();
                fetchStatus = STATUS_FAIL;
            }
        } else if (fetchStatus == STATUS_RESUME) {
            // When the caller asked for partial data to be discarded, a stopped download with a
            // non-empty file becomes ABORT only if the delete succeeds; otherwise it stays a
            // resumable pause.
            if (request.deletePartial && f.exists()) {
                if (f.length() > 0 && f.delete()) {
                    fetchStatus = STATUS_ABORT;
                }
            }
        }
        switch (fetchStatus) {
            case STATUS_DONE:
                // The archive is removed after unpacking whether or not unzip succeeded, and the
                // zip result event records that outcome.
                boolean result = unzip(destPath, request.outputDir);
                f.delete();
                listener.onCompleted(request, result);
                EventReporter.onEventWithKey(context, DownloadEventKeys.ZIP_RESULT_EVENT, DownloadEventKeys.ZIP_RESULT_KEY, String.valueOf(result));
                break;
            case STATUS_RESUME:
                listener.onPaused(request);
                break;
            case STATUS_FAIL:
                listener.onCompleted(request, false);
                EventReporter.onEventWithKey(context, DownloadEventKeys.ZIP_RESULT_EVENT, DownloadEventKeys.ZIP_RESULT_KEY, "false");
                break;
            case STATUS_ABORT:
                listener.onCanceled(request);
                EventReporter.onEventWithKey(context, DownloadEventKeys.ZIP_RESULT_EVENT, DownloadEventKeys.ZIP_RESULT_KEY, "abort");
                break;
        }
    }

    /**
     * Returns one of the STATUS codes and catches every exception. A startBytes above 0 asks the
     * server for the rest of the file from that offset.
     */
    private int fetchToFile(String urlStr, String destPath, long startBytes) {
        int ret = STATUS_FAIL;

        try {
            String nextUrl = urlStr;
            int redirectStep = 0;
            int status = 0;
            RandomAccessFile outAccess = null;
            FileOutputStream outStream = null;
            HttpURLConnection urlConnection;
            do {
                URL url = new URL(nextUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Host", url.getHost());
                urlConnection.setRequestMethod("GET");
                if (startBytes > 0) {
                    urlConnection.setRequestProperty("Range", "bytes=" + startBytes + "-");
                }
                urlConnection.setConnectTimeout(30000);
                // Redirects are followed by hand so that each 301 or 302 can be reported. Other
                // 3xx codes end the loop and then fail the status check below. The Host header is
                // taken from each new URL.
                urlConnection.setInstanceFollowRedirects(false);
                status = urlConnection.getResponseCode();
                // Location is read from every response, but it is only used as the next URL when
                // the status is 301 or 302.
                nextUrl = urlConnection.getHeaderField("Location");
                redirectStep++;
                if (status == 301 || status == 302) {
                    EventReporter.onEventWithKey(context, DownloadEventKeys.ZIP_REDIRECT_EVENT, DownloadEventKeys.LOCATION_URL_KEY, nextUrl);
                }
            } while (redirectStep < MAX_REDIRECTS && (status == 301 || status == 302));
            EventReporter.onEventWithKey(context, DownloadEventKeys.ZIP_REQUEST_STAT, DownloadEventKeys.REQUEST_CODE_KEY, String.valueOf(status));
            // A 200 carries the whole body even when Range was sent, so it is written from byte 0.
            if (status == HttpURLConnection.HTTP_OK) {
                startBytes = 0;
            }
            // Only 200 and 206 lead to a transfer; any other final status leaves the file on disk
            // untouched.
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                ret = STATUS_FAIL;
            } else {
                InputStream inputStream = urlConnection.getInputStream();
                // A full body truncates the file and rewrites it from the start. A partial body is
                // written into the existing file from startBytes onward.
                if (startBytes == 0) {
                    outStream = new FileOutputStream(destPath);
                } else {
                    outAccess = FileUtils.openRandomAccessFileAt(context, destPath, startBytes);
                }
                int bytesRead;
                byte[] buffer = new byte[BUFFER_SIZE];
                // For a 206 response the length covers only the remaining bytes, so the expected
                // file end is totalSize plus startBytes. A length of -1 or 0 skips the read loop
                // and returns FAIL.
                int totalSize = urlConnection.getContentLength();
                long writeBytes = startBytes;
                ret = STATUS_FAIL;
                if (totalSize > 0) {
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        // A stop seen before the write drops the chunk just read. bytesDone still
                        // points at the last written byte, so a resume requests that chunk again.
                        if (request.canceled) {
                            ret = STATUS_RESUME;
                            break;
                        }

                        if (startBytes == 0) {
                            outStream.write(buffer, 0, bytesRead);
                        } else {
                            outAccess.write(buffer, 0, bytesRead);
                        }

                        writeBytes += bytesRead;
                        // DONE requires the byte count to land exactly on the expected end; a
                        // stream that ends early leaves FAIL.
                        if (writeBytes == totalSize + startBytes) {
                            ret = STATUS_DONE;
                        }
                        // A stop seen after the write leaves that chunk out of bytesDone, and the
                        // next pass through the loop breaks.
                        if (!request.canceled) {
                            // Example: resuming at 4000 with a totalSize of 6000, after 7000 bytes
                            // are written the progress is 7000 * 90 / 10000 = 63.
                            int progress = (int) (writeBytes * PROGRESS_DOWNLOAD_MAX / (totalSize + startBytes));
                            request.bytesDone = (int) writeBytes;
                            listener.onProgress(request, progress);
                        } else {
                            ret = STATUS_RESUME;
                        }
                    }
                }
                if (startBytes == 0) {
                    outStream.flush();
                    outStream.close();
                } else {
                    outAccess.close();
                }
                inputStream.close();
            }

        } catch (Exception e) {
            // The location comes from a fresh Throwable, so it names this catch block's file and
            // line rather than the point where the exception arose. Any exception yields FAIL.
            StackTraceElement element = new Throwable().getStackTrace()[0];
            String location = element.getFileName() + ":" + element.getLineNumber();
            String message = e.toString();
            EventReporter.onEventWithVersion(context, location, message,
                    DownloadEventKeys.ERROR_EVENT, DownloadEventKeys.ERROR_KEY);
            ret = STATUS_FAIL;
        }
        return ret;
    }

    /**
     * Unpacks every file entry under winPath and returns true only if all of them were written and
     * renamed. It returns false at the first entry whose path has a ".." component or whose rename
     * fails, and on any exception; entries already written stay on disk.
     */
    private boolean unzip(String zipFileName, String winPath) {
        boolean ret = false;

        try {
            ZipFile zipFile = new ZipFile(zipFileName);
            long fileSize = totalZipSize(zipFile);
            Enumeration<?> enumeration = zipFile.entries();
            ZipEntry zipEntry = null;
            InputStream in;
            OutputStream os;
            long progressCount = 0;
            int lastProgress = 0;
            while (enumeration.hasMoreElements()) {
                zipEntry = (ZipEntry) enumeration.nextElement();
                if (zipEntry.isDirectory()) {
                    continue;
                }
                if (!isRelativeEntryName(zipEntry.getName())) {
                    zipFile.close();
                    return false;
                }
                // winPath is joined to the entry name without a separator, so it must end with
                // one. Parent directories of entries are created as needed.
                File file = new File(winPath + zipEntry.getName() + TMP_SUFFIX);
                // Each entry goes to a .tmp file and is renamed only after it is fully written, so
                // a final name never points at a half-written file. A stale .tmp left by an
                // earlier run is deleted first.
                if (file.exists()) {
                    file.delete();
                    file = new File(winPath + zipEntry.getName() + TMP_SUFFIX);
                }
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                os = new BufferedOutputStream(new FileOutputStream(file));
                in = new BufferedInputStream(zipFile.getInputStream(zipEntry));

                int readLen = 0;
                byte[] buf = new byte[BUFFER_SIZE];
                while ((readLen = in.read(buf)) != -1) {
                    os.write(buf, 0, readLen);
                    progressCount += readLen;

                    // Example: with 2,000,000 bytes in total and 500,000 unpacked, progress is
                    // 500000 * 10 / 2000000 + 90 = 92. It is reported only when it rises, so at
                    // most once per whole percent.
                    int progress = (int) (progressCount * PROGRESS_UNZIP_SPAN / fileSize) + PROGRESS_DOWNLOAD_MAX;
                    if (progress > lastProgress) {
                        listener.onProgress(request, progress);
                        lastProgress = progress;
                    }
                }
                in.close();
                os.flush();
                os.close();
                boolean renameSuccess = file.renameTo(new File(winPath + zipEntry.getName()));
                if (!renameSuccess) {
                    zipFile.close();
                    return false;
                }
            }
            zipFile.close();
            ret = true;
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            String location = element.getFileName() + ":" + element.getLineNumber();
            String message = e.toString();
            EventReporter.onEventWithVersion(context, location, message,
                    DownloadEventKeys.ERROR_EVENT, DownloadEventKeys.ERROR_KEY);
            ret = false;
        }
        return ret;
    }

    /**
     * Splits the entry name on both slash and backslash and rejects it if any part is exactly
     * "..". So "a/../b" and "a\..\b" fail, while "a..b/c" passes.
     */
    private static boolean isRelativeEntryName(String name) {
        for (String part : name.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums the uncompressed sizes of the file entries to serve as the denominator for unzip
     * progress. Directory entries are skipped, just as unzip skips them.
     */
    private long totalZipSize(ZipFile zipFile) {
        long ret = 0;
        Enumeration<?> enumeration = zipFile.entries();
        while (enumeration.hasMoreElements()) {
            ZipEntry zipEntry = (ZipEntry) enumeration.nextElement();
            if (zipEntry.isDirectory()) {
                continue;
            }
            ret += zipEntry.getSize();
        }
        return ret;
    }
}
