/*
 * Tracks package downloads keyed by package version in static collections shared by all instances,
 * and runs each as a DownloadTask3 on an executor. start builds a DownloadRequest, registers it
 * through the internal callback and queues the task. The task reports back through that same
 * callback, which updates the collections and posts messages that MessageHandler turns into
 * FileDownloadListener calls on the thread that built this manager. pause and cancel only set
 * flags on the shared request, and a version stays active until an onRemoved, onCompleted or
 * onCanceled report removes it from sInfoMap.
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

public class FileDownloadManager {
    /**
     * Some code names differ from their events: MSG_REMOVE carries onResult, MSG_CANCEL carries
     * onRemoved and MSG_ABORT carries onCanceled. Each code still reaches the listener method with
     * the same name as the callback that posted it.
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
     * One listener per manager; the latest start, pause or cancel that gets past its checks
     * replaces it for every download of this instance.
     */
    private FileDownloadListener mListener;
    /**
     * The no-argument Handler constructor binds to the Looper of the constructing thread, which
     * must have one; every listener call runs there.
     */
    private MessageHandler mHandler = new MessageHandler();
    /**
     * When it is null, start uses ExecutorFactory's default executor instead.
     */
    private static Executor sExecutor;
    /**
     * Versions added by onAdded and removed by onResult.
     */
    private static List<String> sKeys = Collections.synchronizedList(new LinkedList<String>());
    /**
     * Maps each version to its live request, and an entry here is what isActive tests. onRemoved,
     * onCompleted and onCanceled remove the entry, and it is concurrent because those reports can
     * arrive from the task's thread.
     */
    private static Map<String, DownloadTask3.DownloadRequest> sInfoMap = new ConcurrentHashMap<String, DownloadTask3.DownloadRequest>();

    public FileDownloadManager() {
    }
    public static void setExecutor(Executor executor) {
        sExecutor = executor;
    }

    /**
     * Returns without effect when context or listener is null, a required string is empty, or the
     * version is already active. key and authToken are required, but only version identifies the
     * download, so two keys with the same version cannot run together. downloadProgress is stored
     * as bytesDone, and resourceType and bindindType go to type and flags.
     */
    public void start(Context context, String key,String authToken, String version, int resourceType,
                      int bindindType,int downloadProgress, String targetDir, String unzipDir, Object tag, FileDownloadListener listener) {
        if (context == null || TextUtils.isEmpty(key) || TextUtils.isEmpty(authToken)
                ||TextUtils.isEmpty(version) ||TextUtils.isEmpty(targetDir) || TextUtils.isEmpty(unzipDir) || listener == null) {
            return;
        }

        if (isActive(version)) {
            return;
        }
        mListener = listener;

        DownloadTask3.DownloadRequest packageInfo = new DownloadTask3.DownloadRequest();
        packageInfo.requestKey = key;
        packageInfo.token = authToken;
        packageInfo.packageVersion = version;
        packageInfo.type = resourceType;
        packageInfo.flags = bindindType;
        packageInfo.bytesDone = downloadProgress;
        packageInfo.targetDir = targetDir;
        packageInfo.outputDir = unzipDir;
        packageInfo.tag = tag;
        packageInfo.canceled = false;
        // Registering before the task is queued makes the version active at once and puts MSG_ADD
        // ahead of any message from the task.
        mCallback.onAdded(packageInfo);

        DownloadTask3 task = new DownloadTask3(context, packageInfo, mCallback);
        if (sExecutor == null) {
            task.executeOnExecutor(ExecutorFactory.getDefaultExecutor());
        } else {
            task.executeOnExecutor(sExecutor);
        }
    }

    /**
     * Sets canceled for the task to observe and posts MSG_PAUSE immediately. The version stays in
     * sInfoMap, and an unknown version leaves the listener unchanged.
     */
    public void pause(String version, FileDownloadListener listener) {
        if (TextUtils.isEmpty(version) || listener == null) {
            return;
        }
        DownloadTask3.DownloadRequest info = sInfoMap.get(version);
        if (info != null) {
            info.canceled = true;
            mListener = listener;

            Message message = new Message();
            message.what = MSG_PAUSE;
            message.obj = info;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Sets canceled and deletePartial without posting anything, so any further report comes from
     * the task through mCallback.
     */
    public void cancel(String version, FileDownloadListener listener) {
        if (TextUtils.isEmpty(version) || listener == null) {
            return;
        }
        DownloadTask3.DownloadRequest info = sInfoMap.get(version);
        if (info != null) {
            info.canceled = true;
            info.deletePartial= true;
            mListener = listener;
        }
    }

    public static boolean isActive(String version) {
        boolean isActive = false;
        DownloadTask3.DownloadRequest info = sInfoMap.get(version);
        if (info != null) {
            isActive = true;
        }
        return isActive;
    }

    /**
     * Returns the live synchronized list itself, so it must be synchronized on while iterating.
     */
    public static List<String> getKeys() {
        return sKeys;
    }
    /**
     * Copies the active versions into a new list that later changes do not affect.
     */
    public static List<String> getTaskKeys() {
        List<String> keys = new LinkedList<String>();
        for (String key: sInfoMap.keySet()) {
            keys.add(key);
        }
        return keys;
    }

    /**
     * Returns null both for an unknown version and for a null tag.
     */
    public static Object getTag(String version) {
        DownloadTask3.DownloadRequest info = sInfoMap.get(version);
        if (info != null) {
            return info.tag;
        }
        return null;
    }

    /**
     * Does nothing for a version that is not active.
     */
    public static void setTag(String version, Object tag) {
        DownloadTask3.DownloadRequest info = sInfoMap.get(version);
        if (info != null) {
            info.tag = tag;
        }
    }

    /**
     * Invoked by start on the caller's thread and by DownloadTask3. Each method posts a Message,
     * so the listener runs only on mHandler's thread.
     */
    private FileDownloadListener mCallback = new FileDownloadListener() {

        @Override
        public void onAdded(DownloadTask3.DownloadRequest obj) {
            sKeys.add(obj.packageVersion);
            sInfoMap.put(obj.packageVersion, obj);
            Message message = new Message();
            message.what = MSG_ADD;
            message.obj = obj;
            mHandler.sendMessage(message);
        }

        @Override
        public void onResult(final DownloadTask3.DownloadRequest obj,
                             final UpdateQuery.UpdateInfo packageInfo) {
            // onResult only clears the pending key, and the version stays active in sInfoMap. The
            // two values travel in an Object array because a Message has one obj slot.
            sKeys.remove(obj.packageVersion);
            Object[] msgobj = new Object[2];
            msgobj[0] = obj;
            msgobj[1] = packageInfo;
            Message message = new Message();
            message.what = MSG_REMOVE;
            message.obj = msgobj;
            mHandler.sendMessage(message);
        }

        @Override
        public void onProgress(DownloadTask3.DownloadRequest obj, int progress) {
            Message message = new Message();
            message.what = MSG_PROGRESS;
            message.arg1 = progress;
            message.obj = obj;
            mHandler.sendMessage(message);
        }

        @Override
        public void onPaused(DownloadTask3.DownloadRequest obj) {
            Message message = new Message();
            message.what = MSG_PAUSE;
            message.obj = obj;
            mHandler.sendMessage(message);
        }

        @Override
        public void onError(DownloadTask3.DownloadRequest obj, String error) {
            // Packs the request and the error text in that order, the order the MSG_ERROR case
            // unpacks.
            Object[] msgobj = new Object[2];
            msgobj[0] = obj;
            msgobj[1] = error;
            Message message = new Message();
            message.what = MSG_ERROR;
            message.obj = msgobj;
            mHandler.sendMessage(message);
        }

        @Override
        public void onRemoved(DownloadTask3.DownloadRequest obj) {
            // Removing the entry before posting makes isActive false for this version at once.
            sInfoMap.remove(obj.packageVersion);
            Message message = new Message();
            message.what = MSG_CANCEL;
            message.obj = obj;
            mHandler.sendMessage(message);
        }

        @Override
        public void onCompleted(DownloadTask3.DownloadRequest obj, boolean sucess) {
            sInfoMap.remove(obj.packageVersion);
            Message message = new Message();
            message.what = MSG_COMPLETE;
            // The boolean travels in arg1 as 1 or 0, and the handler treats any value above 0 as
            // success.
            message.arg1 = sucess ? 1 : 0;
            message.obj = obj;
            mHandler.sendMessage(message);
        }

        @Override
        public void onCanceled(DownloadTask3.DownloadRequest obj) {
            sInfoMap.remove(obj.packageVersion);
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
            // MSG_PAUSE is forwarded to the listener's onPaused
            switch (msg.what) {
                case MSG_ADD:
                    DownloadTask3.DownloadRequest obj = (DownloadTask3.DownloadRequest)msg.obj;
                    mListener.onAdded(obj);
                    break;

                case MSG_REMOVE:
                    // Unpacks the two-element array built in onResult; the element order and types
                    // must match it.
                    Object[] objs = (Object[]) msg.obj;
                    DownloadTask3.DownloadRequest pObj = (DownloadTask3.DownloadRequest) objs[0];
                    UpdateQuery.UpdateInfo pkInfo = (UpdateQuery.UpdateInfo) objs[1];
                    mListener.onResult(pObj, pkInfo);
                    break;

                case MSG_PROGRESS:
                    obj = (DownloadTask3.DownloadRequest)msg.obj;
                    mListener.onProgress(obj, msg.arg1);
                    break;

                case MSG_PAUSE:
                    obj = (DownloadTask3.DownloadRequest)msg.obj;
                    mListener.onPaused(obj);
                    break;

                case MSG_CANCEL:
                    obj = (DownloadTask3.DownloadRequest)msg.obj;
                    mListener.onRemoved(obj);
                    break;

                case MSG_ERROR:
                    // Unpacks the array built in onError as request then message.
                    Object[] error = (Object[]) msg.obj;
                    DownloadTask3.DownloadRequest downObj = (DownloadTask3.DownloadRequest) error[0];
                    String errorMsg = (String) error[1];
                    mListener.onError(downObj, errorMsg);
                    break;

                case MSG_COMPLETE:
                    obj = (DownloadTask3.DownloadRequest)msg.obj;
                    mListener.onCompleted(obj, msg.arg1 > 0);
                    break;

                case MSG_ABORT:
                    obj = (DownloadTask3.DownloadRequest)msg.obj;
                    mListener.onCanceled(obj);
                    break;

            }
        }
    }

    /**
     * Callbacks are delivered on the handler thread; onResult carries an UpdateQuery.UpdateInfo
     * with the request, and onError carries an error string.
     */
    public interface FileDownloadListener {
        void onAdded(DownloadTask3.DownloadRequest info);

        void onResult(DownloadTask3.DownloadRequest info, UpdateQuery.UpdateInfo packageInfo);

        void onProgress(DownloadTask3.DownloadRequest info, int progress);

        void onPaused(DownloadTask3.DownloadRequest info);

        void onRemoved(DownloadTask3.DownloadRequest info);

        void onCompleted(DownloadTask3.DownloadRequest info, boolean success);

        void onCanceled(DownloadTask3.DownloadRequest info);

        void onError(DownloadTask3.DownloadRequest obj, String error);
    }


}
