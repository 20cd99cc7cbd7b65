/*
 * Starts file downloads described by DownloadRequest objects on a background executor and forwards
 * their lifecycle events to a caller's TaskListener on the thread that created the manager.
 * addTask builds the request, registers it through taskCallback, and then runs a DownloadTask that
 * is handed the same taskCallback. taskCallback updates the static activeTasks list and taskMap
 * and posts a typed Message, which TaskHandler decodes into a call on the stored listener.
 * taskMap, keyed by appKey, is shared by every instance and decides whether a task counts as
 * running; stopTask and resumeTask only change the request found there. The listener is one field
 * per instance, so whichever listener was set last receives every later event of that instance.
 */
package com.lorvalin.down;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lorvalin.down.DownloadTask.DownloadRequest;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class TaskManager {

    /**
     * Appended to targetPath to form the temporary download path, e.g. "/data/app.apk" becomes
     * "/data/app.apk.tmp".
     */
    private static final String TMP_SUFFIX = ".tmp";

    /**
     * Shared by all instances; null means addTask uses ExecutorFactory.getDefaultExecutor().
     */
    private static Executor executor;
    private TaskHandler handler;
    private TaskListener listener;
    /**
     * Synchronized list of appKeys shared by every instance; iterating it requires holding the
     * list's own lock.
     */
    private static List<String> activeTasks = Collections.synchronizedList(new LinkedList<String>());
    /**
     * Maps appKey to request for tasks across all instances; presence here is what isTaskRunning
     * checks, and each request is the same object passed to its DownloadTask.
     */
    private static Map<String, DownloadRequest> taskMap = new ConcurrentHashMap<String, DownloadRequest>();

    private static final int MSG_ADDED = 1;
    private static final int MSG_FAILED = 2;
    private static final int MSG_PROGRESS = 3;
    private static final int MSG_RESUMED = 4;
    private static final int MSG_CANCELED = 5;
    private static final int MSG_PAUSED = 6;
    private static final int MSG_COMPLETED = 7;
    private static final int MSG_REMOVED = 8;

    /**
     * Called from addTask on the caller's thread and handed to each DownloadTask. Only onAdded,
     * onFailed, onCanceled, onCompleted and onRemoved touch the static collections before posting.
     */
    private TaskListener taskCallback = new TaskListener() {
        @Override
        public void onAdded(DownloadRequest request) {
            activeTasks.add(request.appKey);
            taskMap.put(request.appKey, request);
            Message m = new Message();
            m.what = MSG_ADDED;
            m.obj = request;
            handler.sendMessage(m);
        }

        @Override
        public void onFailed(DownloadRequest request, UpdateQuery.UpdateInfo updateInfo) {
            activeTasks.remove(request.appKey);
            // A failure carries two objects, so they travel as an Object[] holding the request and
            // then updateInfo, unpacked in that order by TaskHandler.
            Object[] args = new Object[2];
            args[0] = request;
            args[1] = updateInfo;
            Message m = new Message();
            m.what = MSG_FAILED;
            m.obj = args;
            handler.sendMessage(m);
        }

        @Override
        public void onProgress(DownloadRequest request, int progress) {
            Message m = new Message();
            m.what = MSG_PROGRESS;
            m.arg1 = progress;
            m.obj = request;
            handler.sendMessage(m);
        }

        @Override
        public void onResumed(DownloadRequest request) {
            Message m = new Message();
            m.what = MSG_RESUMED;
            m.obj = request;
            handler.sendMessage(m);
        }

        @Override
        public void onCanceled(DownloadRequest request) {
            // Removing the entry here makes isTaskRunning report false and lets a later addTask
            // for the same appKey go through.
            taskMap.remove(request.appKey);
            Message m = new Message();
            m.what = MSG_CANCELED;
            m.obj = request;
            handler.sendMessage(m);
        }

        @Override
        public void onPaused(DownloadRequest request) {
            Message m = new Message();
            m.what = MSG_PAUSED;
            m.obj = request;
            handler.sendMessage(m);
        }

        @Override
        public void onCompleted(DownloadRequest request, boolean success) {
            taskMap.remove(request.appKey);
            Message m = new Message();
            m.what = MSG_COMPLETED;
            m.arg1 = success ? 1 : 0;
            m.obj = request;
            handler.sendMessage(m);
        }

        @Override
        public void onRemoved(DownloadRequest request) {
            taskMap.remove(request.appKey);
            Message m = new Message();
            m.what = MSG_REMOVED;
            m.obj = request;
            handler.sendMessage(m);
        }
    };

    /**
     *
     * @param executor 自定义线程执行器
     */
    public static void setExecutor(Executor executor) {
        TaskManager.executor = executor;
    }

    /**
     * Created in the constructor, so the Handler binds to the constructing thread's Looper; that
     * thread must have one, and every listener call is delivered there.
     */
    public TaskManager() {
        handler = new TaskHandler();
    }

    /**
     * 添加下载任务
     *
     * @param context 上下文
     * @param downloadUrl 下载接口
     * @param fileMd5 文件MD5
     * @param appKey 任务ID
     * @param versionCode 版本号
     * @param supportVersion 支持版本号
     * @param downloadedSize 文件大小
     * @param dirPath 目录文件路径
     * @param targetPath 下载后路径
     * @param tag DownloadRequest的标签
     * @param listener 监听
     */
    public void addTask(Context context, String downloadUrl, String fileMd5, String appKey, int versionCode, int supportVersion,
                        int downloadedSize, String dirPath, String targetPath, Object tag, TaskListener listener) {
        // A null context or listener, or any empty string argument, makes the call a silent no-op
        // with no callback.
        if(null == context || TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(fileMd5) || TextUtils.isEmpty(appKey)
                || TextUtils.isEmpty(dirPath) || TextUtils.isEmpty(targetPath) || null == listener) {
            return;
        }
        // An appKey already in taskMap is ignored, so a second addTask for a running task does
        // nothing.
        if(isTaskRunning(appKey)) {
            return;
        }
        this.listener = listener;
        String tempPath = targetPath + TMP_SUFFIX;
        DownloadRequest request = new DownloadRequest();
        request.url = downloadUrl;
        request.fileMd5 = fileMd5;
        request.appKey = appKey;
        request.versionCode = versionCode;
        // supportVersion is stored in the request's channel field.
        request.channel = supportVersion;
        request.downloadedSize = downloadedSize;
        request.dirPath = dirPath;
        request.tempPath = tempPath;
        request.targetPath = targetPath;
        request.tag = tag;
        request.cancelled = false;
        // Registered before the task is executed, so isTaskRunning is already true for this appKey
        // when the background work begins.
        taskCallback.onAdded(request);
        AsyncTask<?, ?, ?> task = new DownloadTask(context, request, taskCallback);
        if(null == executor) {
            task.executeOnExecutor(ExecutorFactory.getDefaultExecutor());
        } else {
            task.executeOnExecutor(executor);
        }
    }

    /**
     * 终止下载任务
     *
     * @param appKey 下载任务ID
     * @param listener
     */
    public void stopTask(String appKey, TaskListener listener) {
        if(TextUtils.isEmpty(appKey) || null == listener) {
            return;
        }
        DownloadRequest request = taskMap.get(appKey);
        if(null != request) {
            // Only flags on the shared request change here; no message is posted, and the listener
            // swap affects every later event of this manager.
            request.cancelled = true;
            request.resumable = true;
            this.listener = listener;
        }
    }

    /**
     * 重启下载任务
     *
     * @param appKey 下载任务ID
     * @param listener 监听
     */
	public void resumeTask(String appKey, TaskListener listener) {
        if(TextUtils.isEmpty(appKey) || null == listener) {
            return;
        }
        DownloadRequest request = taskMap.get(appKey);
        if(null != request) {
            // Clears the cancel flag and posts MSG_RESUMED directly, so onResumed reaches the
            // listener although no new DownloadTask is started here.
            request.cancelled = false;
            this.listener = listener;
            Message m = new Message();
            m.what = MSG_RESUMED;
            m.obj = request;
            handler.sendMessage(m);
        }
	}

    /**
     * 下载任务是否在队列中
     * @param appKey
     * @return
     */
    public static boolean isTaskRunning(String appKey) {
        // True while the appKey is in taskMap, that is, from onAdded until onCanceled, onCompleted
        // or onRemoved removes it.
        DownloadRequest request = taskMap.get(appKey);
        return null != request;
    }

    /**
     * 获取下载任务信息
     *
     * @return
     */
    public static List<String> getActiveTasks() {
        // Returns the live synchronized list, not a copy; callers iterating it must synchronize on
        // the returned list.
        return activeTasks;
    }

    /**
     * 获取下载任务ID
     *
     * @return
     */
    public static List<String> getTaskIds() {
        // Copies the keys into a new list, so the caller gets a snapshot that later task changes
        // do not alter.
        List<String> taskIds = new LinkedList<String>();
        for(String appKey : taskMap.keySet()) {
            taskIds.add(appKey);
        }
        return taskIds;
    }

    /**
     * 获取下载任务处理信息
     *
     * @param appKey
     * @return
     */
    public static Object getTaskTag(String appKey) {
        // Returns null both when no task has this appKey and when that task's tag is null.
        DownloadRequest request = taskMap.get(appKey);
        if(null != request) {
            return request.tag;
        }
        return null;
    }

    /**
     * 设置下载任务的处理信息
     * 
     * @param appKey
     * @param tag
     */
    public static void setTaskTag(String appKey, Object tag) {
        // An unknown appKey is ignored; the tag is set on the same request object that the running
        // task holds.
        DownloadRequest request = taskMap.get(appKey);
        if(null != request) {
            request.tag = tag;
        }
    }

    /**
     * 下载任务响应处理
     */
    private class TaskHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what) {
                case MSG_ADDED:
                    DownloadRequest request = (DownloadRequest) msg.obj;
                    listener.onAdded(request);
                    break;
                case MSG_FAILED:
                    // Unpacks the Object[] built in onFailed: index 0 is the request and index 1
                    // is updateInfo.
                    Object[] args = (Object[]) msg.obj;
                    request = (DownloadRequest) args[0];
                    UpdateQuery.UpdateInfo updateInfo = (UpdateQuery.UpdateInfo) args[1];
                    listener.onFailed(request, updateInfo);
                    break;
                case MSG_PROGRESS:
                    request = (DownloadRequest) msg.obj;
                    listener.onProgress(request, msg.arg1);
                    break;
                case MSG_RESUMED:
                    request = (DownloadRequest) msg.obj;
                    listener.onResumed(request);
                    break;
                case MSG_CANCELED:
                    request = (DownloadRequest) msg.obj;
                    listener.onCanceled(request);
                    break;
                case MSG_PAUSED:
                    request = (DownloadRequest) msg.obj;
                    listener.onPaused(request);
                    break;
                case MSG_COMPLETED:
                    request = (DownloadRequest) msg.obj;
                    boolean success = false;
                    // arg1 is 1 for success and 0 otherwise, as set in onCompleted.
                    if(msg.arg1 > 0) {
                        success = true;
                    }
                    listener.onCompleted(request, success);
                    break;
                case MSG_REMOVED:
                    request = (DownloadRequest) msg.obj;
                    listener.onRemoved(request);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 下载任务监听器
     */
    public interface TaskListener {

        /**
         * 下载任务已添加至队列
         * @param request
         */
        void onAdded(DownloadRequest request);

        /**
         * 下载失败
         * @param request
         * @param updateInfo 更新信息
         */
        void onFailed(DownloadRequest request, UpdateQuery.UpdateInfo updateInfo);

        /**
         * 下载完成
         * @param request
         * @param success
         */
        void onCompleted(DownloadRequest request, boolean success);

        /**
         * 下载进度
         * @param request
         * @param progress
         */
        void onProgress(DownloadRequest request, int progress);

        /**
         * 继续下载
         * @param request
         */
        void onResumed(DownloadRequest request);

        /**
         * 取消下载
         * @param request
         */
        void onCanceled(DownloadRequest request);

        /**
         * 暂停下载
         * @param request
         */
        void onPaused(DownloadRequest request);

        /**
         * 删除下载任务
         * @param request
         */
        void onRemoved(DownloadRequest request);
    }
}
