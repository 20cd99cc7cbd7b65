/*
 * Deletes a file or directory at a target path on a background executor, keyed by URL, and passes
 * queued, started and finished events to a caller's listener on the thread that started the work.
 * startDownload creates a Handler and a FileCheckTask. The task calls the private callback from
 * the worker thread, which updates the static pendingUrls list and posts a message that
 * DownloadHandler turns into a call on the stored listener. pendingUrls is shared by every
 * instance, while handler and listener belong to one instance and are replaced on each accepted
 * startDownload call.
 */
package com.lorvalin.down;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public class DownloadManager {

    /**
     * Shared by all instances; when null, startDownload falls back to
     * ExecutorFactory.getDefaultExecutor().
     */
    private static Executor executor;

    private DownloadListener listener;
    private DownloadHandler handler;
    private static final int MSG_QUEUED = 1;
    private static final int MSG_STARTED = 2;
    private static final int MSG_FINISHED = 3;

    /**
     * Static, so isDownloading and getPendingUrls see URLs recorded through every instance.
     */
    private static List<String> pendingUrls = new LinkedList<String>();
    /**
     * Runs on the executor thread; each method first updates pendingUrls, then hands the event to
     * handler so the caller's listener is invoked on the handler's thread.
     */
    private DownloadListener callback = new DownloadListener() {
        @Override
        public void onQueued(String url) {
            pendingUrls.add(url);
            Message m = new Message();
            m.what = MSG_QUEUED;
            m.obj = url;
            handler.sendMessage(m);
        }

        @Override
        public void onStarted(String url) {
            pendingUrls.add(url);
            Message m = new Message();
            m.what = MSG_STARTED;
            m.obj = url;
            handler.sendMessage(m);
        }

        @Override
        public void onFinished(String url, boolean success) {
            pendingUrls.remove(url);
            Message m = new Message();
            m.what = MSG_FINISHED;
            // The boolean travels as arg1, 1 for success and 0 for failure, and DownloadHandler
            // decodes it.
            m.arg1 = success ? 1 : 0;
            m.obj = url;
            handler.sendMessage(m);
        }
    };

    /**
     *
     * @param executor 自定义线程执行器
     */
    public static void setExecutor(Executor executor) {
        DownloadManager.executor = executor;
    }

    public DownloadManager() {
    }

    /**
     * 开启新线程检查文件是否存在，若存在则删除
     *
     * @param context
     * @param url 文件下载地址，唯一标识
     * @param targetPath 文件下载路径
     * @param listener 监听器
     */
    public void startDownload(Context context, String url, String targetPath, DownloadListener listener) {
        // Any missing argument makes the call a silent no-op, and no listener event is fired.
        if(null == context || TextUtils.isEmpty(url) || TextUtils.isEmpty(targetPath) || null == listener) {
            return;
        }
        // A URL already present in pendingUrls is not started a second time.
        if(isDownloading(url)) {
            return;
        }
        // Created here, so the no-argument Handler binds to the calling thread's Looper; calling
        // from a thread without a Looper makes this constructor throw.
        handler = new DownloadHandler();
        this.listener = listener;
        AsyncTask<Void, Void, Void> task = new FileCheckTask(context, url, targetPath, callback);
        if(null == executor) {
            task.executeOnExecutor(ExecutorFactory.getDefaultExecutor());
        } else {
            task.executeOnExecutor(executor);
        }
        if(task.getStatus() == AsyncTask.Status.PENDING) {
            listener.onQueued(url);
        }
    }

    /**
     * 下载信息处理
     */
    private class DownloadHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case MSG_QUEUED:
                    listener.onQueued((String) msg.obj);
                    break;
                case MSG_STARTED:
                    listener.onStarted((String) msg.obj);
                    break;
                case MSG_FINISHED:
                    boolean success = false;
                    if(msg.arg1 > 0) {
                        success = true;
                    }
                    listener.onFinished((String) msg.obj, success);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * app是否已在下载队列中
     * @param url
     * @return
     */
    public static boolean isDownloading(String url) {
        // Linear scan with equals; a null url matches nothing and yields false.
        for(String u : pendingUrls) {
            if(u.equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取下载任务信息
     * @return
     */
    public static List<String> getPendingUrls() {
        // Returns the live shared list, not a copy, so later changes made through the callback
        // show through.
        return pendingUrls;
    }

    /**
     * 下载监听器
     */
    public interface DownloadListener {

        /**
         * 下载进入任务队列
         * @param url
         */
        void onQueued(String url);

        /**
         * 开始下载
         * @param url
         */
        void onStarted(String url);

        /**
         * 下载完成
         * @param url
         * @param success true，成功；false，失败
         */
        void onFinished(String url, boolean success);
    }
}
