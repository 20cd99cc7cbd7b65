/*
 * Downloads one URL in an AsyncTask worker into savePath, resuming with an HTTP Range request when
 * an earlier partial file is long enough. It then checks the file against the server's Etag and
 * copies it to targetPath. doInBackground creates the directory, reports onRemoved and calls
 * runDownload. runDownload picks the start offset, calls downloadFile for the transfer and maps
 * the outcome to one of onCompleted, onCanceled or onAborted. The DownloadInfo it shares with the
 * manager carries state both ways: cancelled and deleteIncomplete are read here, and progress is
 * written with the byte offset reached.
 */
package com.lorvalin.down;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask2 extends AsyncTask {
    private static final int BUFFER_SIZE = 32 * 1024; //Read buffer 32K
    /**
     * Upper bound on requests in the redirect loop, counting the first request.
     */
    private static final int MAX_REDIRECTS = 20;
    /**
     * Outcomes of a download. downloadFile returns only success, cancelled or failed, and
     * runDownload sets RESULT_DELETED afterwards when it removes a canceled partial file.
     */
    private static final int RESULT_SUCCESS = 1;
    private static final int RESULT_CANCELLED = 2;
    private static final int RESULT_FAILED = 3;
    private static final int RESULT_DELETED = 4;
    /**
     * Scale of the percentage passed to onProgress.
     */
    private static final int MAX_PROGRESS = 100;

    private Context mContext;
    private DownloadManager2.DownloadListener mListener;
    private DownloadInfo mInfo;
    /**
     * Etag of the last 200 or 206 response with its quotes removed; runDownload compares it with
     * the file's digests.
     */
    private String mEtag;

    public static class DownloadInfo {
        public String url;              // Download address
        public int progress;            // Bytes already downloaded
        public String savePath;         // Save path
        public String targetPath;       // Target path
        public Object tag;              // Caller-defined tag
        public boolean deleteIncomplete;// Delete the partial file when cancelled
        public boolean cancelled;       // Stop the download
    }

    public DownloadTask2(Context context, DownloadInfo info, DownloadManager2.DownloadListener listener) {
        mContext = context;
        mListener = listener;
        mInfo = info;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        File file = new File(mInfo.savePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Reported before the transfer begins; the manager drops the URL from its pending key list
        // on this event.
        mListener.onRemoved(mInfo);
        runDownload();
        return null;
    }

    private void runDownload() {
        int result = RESULT_CANCELLED;
        String packageName = FileUtils.getFileName(mInfo.url);
        // savePath is joined to the file name without a separator, so it needs a trailing one for
        // the file to land inside that directory.
        String filePath = mInfo.savePath + packageName;
        File file = new File(filePath);
        long bytesDone = 0;
        if (file.exists()) {
            bytesDone = file.length();
        }
        // Resumes only when a stored offset exists and the file on disk holds at least that many
        // bytes. For example, progress 4096 with a 5000-byte file requests from byte 4096, while a
        // 3000-byte file restarts from 0.
        if (mInfo.progress > 0 && bytesDone >= mInfo.progress) {
            result = downloadFile(mInfo.url, filePath, mInfo.progress);
        } else {
            result = downloadFile(mInfo.url, filePath, 0);
        }
        if (result == RESULT_SUCCESS) {
            String sha1 = "";
            String md5 = "";
            if (file.exists()) {
                sha1 = Sha1Util.fileSha1(filePath);
                md5 = FileUtils.fileMd5(mContext, filePath);
            }
            // When the server sent an Etag, the file must match its SHA-1 or MD5 digest, ignoring
            // case. A mismatch deletes the file and turns success into failure, and without an
            // Etag no check is made.
            if (!TextUtils.isEmpty(mEtag) && !mEtag.equalsIgnoreCase(sha1) && !mEtag.equalsIgnoreCase(md5)) {
                file.delete();
                result = RESULT_FAILED;
            }
        } else if (result == RESULT_CANCELLED) {
            // Only cancel sets deleteIncomplete, so a pause keeps the partial file for a later
            // resume. If the delete fails, the result stays RESULT_CANCELLED.
            if (mInfo.deleteIncomplete && file.exists() && file.length() > 0) {
                if (file.delete()) {
                    result = RESULT_DELETED;
                }
            }
        }
        switch (result) {
        case RESULT_SUCCESS:
            boolean success = false;
            File dir = new File(mInfo.targetPath);
            // An existing target is reported through onFailed and deleted before the copy. The
            // downloaded file is removed only after a successful copy, so a failed copy leaves it
            // in savePath.
            if (dir.exists()) {
                mListener.onFailed(mInfo);
                dir.delete();
            }
            success = FileUtils.copyFile(mContext, file, dir);
            if (success) {
                file.delete();
            }
            mListener.onCompleted(mInfo, success);
            EventReporter.onEventWithKey(mContext, "kkdown_download_voice_result", "download_voice_key", String.valueOf(success));
            break;
        case RESULT_CANCELLED:

            mListener.onCanceled(mInfo);
            break;
        case RESULT_FAILED:
            mListener.onCompleted(mInfo, false);
            EventReporter.onEventWithKey(mContext, "kkdown_download_voice_result", "download_voice_key", "false");
            break;
        case RESULT_DELETED:
            mListener.onAborted(mInfo);
            EventReporter.onEventWithKey(mContext, "kkdown_download_voice_result", "download_voice_key", "abort");
            break;
        }
    }

    private int downloadFile(String strUrl, String name, long progress) {
        int result = RESULT_FAILED;
        boolean redirect;
        int count = 0;
        try {
            HttpURLConnection connection;
            int rspCode;
            // Each pass opens a new connection with automatic redirects off, and on a 301 or 302
            // the Location header becomes the next URL. After MAX_REDIRECTS passes the loop stops
            // even on a redirect, which then takes the failure branch.
            do {
                connection = (HttpURLConnection)new URL(strUrl).openConnection();
                connection.setRequestProperty("Host", new URL(strUrl).getHost());
                connection.setRequestMethod("GET");
                if (progress > 0) {
                    // Requests only the bytes from the offset onward; a 206 reply shows the server
                    // honored the range.
                    connection.setRequestProperty("Range", "bytes=" + progress + "-");
                }
                connection.setConnectTimeout(30*1000);
                connection.setInstanceFollowRedirects(false);
                rspCode = connection.getResponseCode();
                strUrl = connection.getHeaderField("Location");
                count++;
                redirect = (rspCode == 301 || rspCode == 302);
                if(redirect)
                {
                    EventReporter.onEventWithKey(mContext, "kkdown_download_voice_30x", "download_location_url", strUrl);
                }

            } while ((count < MAX_REDIRECTS && redirect));
            EventReporter.onEventWithKey(mContext, "kkdown_download_voice_request", "download_request_key", String.valueOf(rspCode));
            if (rspCode == HttpURLConnection.HTTP_OK || rspCode == HttpURLConnection.HTTP_PARTIAL) {
                if (rspCode == HttpURLConnection.HTTP_OK) {
                    progress = 0;   //Full content returned, write from the start
                }
                mEtag = getEtag(connection);
                InputStream in = connection.getInputStream();
                FileOutputStream fos = null;
                RandomAccessFile ras = null;
                // The offset picks the writer: a truncating FileOutputStream for a fresh start, or
                // a RandomAccessFile positioned at the offset to continue a resumed range.
                if (progress == 0) {
                    fos = new FileOutputStream(name);
                } else {
                    ras = FileUtils.openRandomAccessFileAt(mContext, name, progress);
                }
                byte[] buf = new byte[BUFFER_SIZE];
                // Content length is the size of this response, so for a range it is the number of
                // bytes remaining. When it is unknown or zero, the read loop is skipped and the
                // result stays RESULT_FAILED.
                int divisor = connection.getContentLength();
                if (divisor > 0) {
                    int len = 0;
                    long offset = progress;
                    int percent = 0;
                    result = RESULT_FAILED;
                    // The cancel flag is checked before each write, so the chunk read at that
                    // moment is not written.
                    while ((len = in.read(buf)) != -1) {
                        if(mInfo.cancelled)    //Stopped by pause or cancel
                        {
                            result = RESULT_CANCELLED;
                            break;
                        }
                        if (progress == 0) {
                            fos.write(buf, 0, len);
                        } else {
                            ras.write(buf, 0, len);
                        }
                        offset += len;
                        // Success needs the offset to reach exactly the start offset plus the
                        // length. For example, start 1000 and length 9000 succeed at 10000, where
                        // the percent is 10000*100/10000 = 100. A body that ends short leaves
                        // RESULT_FAILED.
                        if (offset == (progress + divisor)) {
                            result = RESULT_SUCCESS;
                        }
                        if (!mInfo.cancelled) {
                            percent = (int)(offset * MAX_PROGRESS / (progress + divisor));
                            // Stores the byte offset, not the percentage, in the shared info.
                            mInfo.progress = (int)offset;
                            mListener.onProgress(mInfo, percent);
                        } else {
                            result = RESULT_CANCELLED;
                        }
                    }
                }
                if (progress == 0) {
                    fos.flush();
                    fos.close();
                } else {
                    ras.close();
                }
                in.close();
            } else {
                result=RESULT_FAILED;
            }
        } catch (Exception e) {
            String exception = e.toString();
            // The location logged is the top frame of a new Throwable, which is this catch site in
            // downloadFile and not where the exception was thrown; the exception text is sent with
            // it.
            StackTraceElement[] elements = new Throwable().getStackTrace();
            StackTraceElement s = elements[0];
            String clazz = s.getFileName() + ":" + s.getLineNumber();
            EventReporter.onEventWithVersion(mContext, clazz, exception, "kkdown_error", "error_key");
            result = RESULT_FAILED;
        }
        return result;
    }

    private String getEtag(HttpURLConnection connection) {
        // Quotes are stripped so that a quoted Etag can be compared with a plain hex digest; a
        // missing header returns a value that TextUtils.isEmpty accepts, so runDownload skips the
        // check.
        String etag = connection.getHeaderField("Etag");
        if (TextUtils.isEmpty(etag)) {
            return "";
        }
        return etag.replaceAll("\"", "");
    }
}
