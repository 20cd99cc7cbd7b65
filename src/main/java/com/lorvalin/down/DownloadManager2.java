/*
 * Tracks downloads started from any instance in two static collections keyed by URL, and runs each
 * one as a DownloadTask2 on an executor. start registers the download through the internal
 * callback, which records it and posts a message. DownloadTask2 reports back through that same
 * callback from its worker thread, and MessageHandler passes each message to the listener on the
 * thread that built this manager. sKeys holds a URL until its task starts and reports onRemoved,
 * while sInfoMap holds it until a completed, canceled or aborted report removes it. pause and
 * cancel only set flags on the shared DownloadInfo, which the running task polls.
 */
package com.lorvalin.down;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class DownloadManager2 {
    /**
     * Message codes passed from mCallback and pause to MessageHandler; each code is handled by
     * calling the listener method of the same meaning.
     */
    private static final int MSG_ADD = 1;
    private static final int MSG_REMOVE = 2;
    private static final int MSG_PROGRESS = 3;
    private static final int MSG_PAUSE = 4;
    private static final int MSG_CANCEL = 5;
    private static final int MSG_ERROR = 6;
    private static final int MSG_COMPLETE = 7;
    private static final int MSG_ABORT = 8;

    /**
     * There is one listener field per manager, so the listener passed to the latest start, pause
     * or cancel replaces the previous one for every download of this instance.
     */
    private DownloadListener mListener;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread constructing the
     * manager, so that thread must have a Looper, and every listener call runs on it.
     */
    private MessageHandler mHandler = new MessageHandler();
    /**
     * Shared by all instances; when it is null, start falls back to ExecutorFactory's default
     * executor.
     */
    private static Executor sExecutor;
    /**
     * URLs that onAdded registered and whose task has not yet called onRemoved, that is, downloads
     * queued but not yet started in the background. It is synchronized because the worker thread
     * removes entries.
     */
    private static List<String> sKeys = Collections.synchronizedList(new LinkedList<String>());
    /**
     * Maps each URL to its live DownloadInfo, and an entry here is all that isActive tests. It is
     * concurrent because the worker thread removes entries through the callback while caller
     * threads read them.
     */
    private static Map<String, DownloadTask2.DownloadInfo> sInfoMap = new ConcurrentHashMap<String, DownloadTask2.DownloadInfo>();

    public DownloadManager2() {
    }

    public static void setExecutor(Executor executor) {
        sExecutor = executor;
    }

    /**
     * Returns without effect when a required argument is missing or the URL already has an entry,
     * so a second start for a running URL is dropped and its listener is not stored. progress is
     * the byte offset to resume from, unzipPath is the directory the file is written into, and
     * targetPath is where it is copied afterwards.
     */
    public void start(Context context, String url, int progress, String unzipPath, String targetPath, Object tag, DownloadListener listener) {
        if (context == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(unzipPath) || TextUtils.isEmpty(targetPath) || listener == null) {
            return;
        }

        if (isActive(url)) {
            return;
        }
        mListener = listener;

        DownloadTask2.DownloadInfo info = new DownloadTask2.DownloadInfo();
        info.url = url;
        info.progress = progress;
        info.savePath = unzipPath;
        info.targetPath = targetPath;
        info.tag = tag;
        info.cancelled = false;
        // Registering before the task is queued lets isActive see the URL at once, and it puts
        // MSG_ADD in the handler queue ahead of any message the worker posts.
        mCallback.onAdded(info);

        DownloadTask2 task = new DownloadTask2(context, info, mCallback);
        if (sExecutor == null) {
            task.executeOnExecutor(ExecutorFactory.getDefaultExecutor());
        } else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Sets cancelled so the task stops at its next read, then posts MSG_PAUSE right away. The URL
     * stays in sInfoMap until the task itself reports onCanceled. An unknown URL is ignored and
     * the listener is not replaced.
     */
    public void pause(String url, DownloadListener listener) {
        if (TextUtils.isEmpty(url) || listener == null) {
            return;
        }
        DownloadTask2.DownloadInfo info = sInfoMap.get(url);
        if (info != null) {
            info.cancelled = true;
            mListener = listener;
            Message message = new Message();
            message.what = MSG_PAUSE;
            message.obj = info;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Works like pause but also asks the task to delete the partial file, and posts nothing here.
     * The listener later hears onAborted from the task if the delete succeeds, or onCanceled
     * otherwise.
     */
    public void cancel(String url, DownloadListener listener) {
        if (TextUtils.isEmpty(url) || listener == null) {
            return;
        }
        DownloadTask2.DownloadInfo info = sInfoMap.get(url);
        if (info != null) {
            info.cancelled = true;
            info.deleteIncomplete = true;
            mListener = listener;
        }
    }

    public static boolean isActive(String url) {
        boolean isActive = false;
        DownloadTask2.DownloadInfo info = sInfoMap.get(url);
        if (info != null) {
            isActive = true;
        }
        return isActive;
    }

    /**
     * Returns the live synchronized list itself, so callers see later changes and must synchronize
     * on it while iterating.
     */
    public static List<String> getKeys() {
        return sKeys;
    }

    /**
     * Copies the URLs now in sInfoMap into a new list, which later registrations or removals do
     * not change.
     */
    public static List<String> getTaskKeys() {
        List<String> keys = new LinkedList<String>();
        for (String key: sInfoMap.keySet()) {
            keys.add(key);
        }
        return keys;
    }

    /**
     * Returns null both for an unknown URL and for a tracked URL whose tag is null.
     */
    public static Object getTag(String url) {
        DownloadTask2.DownloadInfo info = sInfoMap.get(url);
        if (info != null) {
            return info.tag;
        }
        return null;
    }

    public static void setTag(String url, Object tag) {
        DownloadTask2.DownloadInfo info = sInfoMap.get(url);
        if (info != null) {
            info.tag = tag;
        }
    }

    /**
     * DownloadTask2 calls these methods on its worker thread, and start calls onAdded on the
     * caller's thread. Each method updates the static collections where needed and turns the event
     * into a Message, so the listener is invoked only from mHandler's thread.
     */
    private DownloadListener mCallback = new DownloadListener() {
        @Override
        public void onAdded(DownloadTask2.DownloadInfo obj) {
            sKeys.add(obj.url);
            sInfoMap.put(obj.url, obj);

            Message message = new Message();
            message.what = MSG_ADD;
            message.obj = obj;
            mHandler.sendMessage(message);
        }

        @Override
        public void onRemoved(DownloadTask2.DownloadInfo obj) {
            sKeys.remove(obj.url);

            Message message = new Message();
            message.what = MSG_REMOVE;
            message.obj = obj;
            mHandler.sendMessage(message);
        }

        @Override
        public void onProgress(DownloadTask2.DownloadInfo obj, int progress) {
            Message message = new Message();
            message.what = MSG_PROGRESS;
            message.arg1 = progress;
            message.obj = obj;
            mHandler.sendMessage(message);
        }

        @Override
        public void onPaused(DownloadTask2.DownloadInfo obj) {
            Message message = new Message();
            message.what = MSG_PAUSE;
            message.obj = obj;
            mHandler.sendMessage(message);
        }

        @Override
        public void onCanceled(DownloadTask2.DownloadInfo obj) {
            sInfoMap.remove(obj.url);

            Message message = new Message();
            message.what = MSG_CANCEL;
            message.obj = obj;
            mHandler.sendMessage(message);
        }

        @Override
        public void onFailed(DownloadTask2.DownloadInfo obj) {
            Message message = new Message();
            message.what = MSG_ERROR;
            message.obj = obj;
            mHandler.sendMessage(message);
        }

        @Override
        public void onCompleted(DownloadTask2.DownloadInfo obj, boolean success) {
            // Removing the entry before posting lets start accept the same URL again even before
            // the listener hears the result.
            sInfoMap.remove(obj.url);

            Message message = new Message();
            message.what = MSG_COMPLETE;
            // The boolean travels in arg1 as 1 or 0, and handleMessage reads any value above 0 as
            // success.
            message.arg1 = success ? 1 : 0;
            message.obj = obj;
            mHandler.sendMessage(message);
        }

        @Override
        public void onAborted(DownloadTask2.DownloadInfo obj) {
            sInfoMap.remove(obj.url);

            Message message = new Message();
            message.what = MSG_ABORT;
            message.obj = obj;
            mHandler.sendMessage(message);
        }

    };

    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // An unknown code matches no case and is ignored.
            switch (msg.what) {
            case MSG_ADD:
                DownloadTask2.DownloadInfo obj = (DownloadTask2.DownloadInfo)msg.obj;
                mListener.onAdded(obj);
                break;

            case MSG_REMOVE:
                obj = (DownloadTask2.DownloadInfo)msg.obj;
                mListener.onRemoved(obj);
                break;

            case MSG_PROGRESS:
                obj = (DownloadTask2.DownloadInfo)msg.obj;
                mListener.onProgress(obj, msg.arg1);
                break;

            case MSG_PAUSE:
                obj = (DownloadTask2.DownloadInfo)msg.obj;
                mListener.onPaused(obj);
                break;

            case MSG_CANCEL:
                obj = (DownloadTask2.DownloadInfo)msg.obj;
                mListener.onCanceled(obj);
                break;

            case MSG_ERROR:
                obj = (DownloadTask2.DownloadInfo)msg.obj;
                mListener.onFailed(obj);
                break;

            case MSG_COMPLETE:
                obj = (DownloadTask2.DownloadInfo)msg.obj;
                boolean success = msg.arg1 > 0;
                mListener.onCompleted(obj, success);
                break;

            case MSG_ABORT:
                obj = (DownloadTask2.DownloadInfo)msg.obj;
                mListener.onAborted(obj);
                break;
            }
        }
    }

    /**
     * Callbacks are delivered on the handler thread. onRemoved means the task has started in the
     * background, not that the download ended.
     */
    public interface DownloadListener {
        public void onAdded(DownloadTask2.DownloadInfo obj);
        public void onRemoved(DownloadTask2.DownloadInfo obj);
        public void onCompleted(DownloadTask2.DownloadInfo obj, boolean success);
        public void onProgress(DownloadTask2.DownloadInfo obj, int progress);
        public void onAborted(DownloadTask2.DownloadInfo obj);
        public void onPaused(DownloadTask2.DownloadInfo obj);
        public void onCanceled(DownloadTask2.DownloadInfo obj);
        public void onFailed(DownloadTask2.DownloadInfo obj);
    }
}
