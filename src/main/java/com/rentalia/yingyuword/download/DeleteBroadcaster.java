/*
 * Turns DownloadManager listener callbacks for the delete flow into in-app local broadcasts. Each
 * of the queued, started and finished events sends one intent with the path under
 * "param_delete_param", and finished also adds a boolean result. MediaDownloader.deleteMedia
 * passes an instance of this class as the listener.
 */
package com.rentalia.yingyuword.download;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.lorvalin.down.DownloadManager;
import com.rentalia.yingyuword.utils.AppGlobals;

public class DeleteBroadcaster implements DownloadManager.DownloadListener {

    @Override
    public void onQueued(String path) {
        Intent intent = new Intent("com.rentalia.yingyuword.action.broadcast_delete_waiting");
        intent.putExtra("param_delete_param", path);
        LocalBroadcastManager.getInstance(AppGlobals.application).sendBroadcast(intent);
    }

    @Override
    public void onStarted(String path) {
        Intent intent = new Intent("com.rentalia.yingyuword.action.broadcast_delete_start");
        intent.putExtra("param_delete_param", path);
        LocalBroadcastManager.getInstance(AppGlobals.application).sendBroadcast(intent);
    }

    @Override
    public void onFinished(String path, boolean succeed) {
        Intent intent = new Intent("com.rentalia.yingyuword.action.broadcast_delete_finished");
        intent.putExtra("param_delete_param", path);
        // Receivers read the outcome here: true if the operation succeeded, false otherwise.
        intent.putExtra("param_delete_result", succeed);
        LocalBroadcastManager.getInstance(AppGlobals.application).sendBroadcast(intent);
    }
}
