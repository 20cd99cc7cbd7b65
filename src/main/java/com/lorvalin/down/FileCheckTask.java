/*
 * Background task that reports a start, deletes the file or directory at path through
 * FileUtils.deleteRecursive, and reports the deletion result as the finish outcome, all through
 * the listener it was given.
 */
package com.lorvalin.down;

import android.content.Context;
import android.os.AsyncTask;

import com.lorvalin.down.DownloadManager.DownloadListener;

import java.io.File;

public class FileCheckTask extends AsyncTask<Void, Void, Void> {

    private Context context;
    private String url;
    private String path;
    private DownloadListener listener;

    /**
     *
     * @param context
     * @param url 文件下载地址，唯一标识
     * @param path 文件下载路径
     * @param listener 监听器
     */    public FileCheckTask(Context context, String url, String path, DownloadListener listener) {
        this.context = context;
        this.url = url;
        this.path = path;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The listener is invoked on the worker thread, not the UI thread.
        listener.onStarted(url);
        // 文件是否成功删除
        boolean result = FileUtils.deleteRecursive(new File(path));
        listener.onFinished(url, result);
        return null;
    }
}
