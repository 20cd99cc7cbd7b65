/*
 * Holds one local-broadcast receiver that turns download and delete results into short toasts.
 * registerDownloadReceiver creates the receiver, subscribes it to three actions through
 * LocalBroadcastManager and stores it in a static field. unregisterDownloadReceiver removes the
 * receiver held in that field. WorkService calls the two methods from its onCreate and onDestroy.
 * Only intents sent through LocalBroadcastManager inside the app reach the receiver.
 */
package com.rentalia.yingyuword.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.utils.DeviceUtils;

public class DownloadReceiverRegistry {
    /**
     * Holds the receiver registered last; unregisterDownloadReceiver removes only this one.
     */
    private static DownloadResultReceiver downloadReceiver;

    public static void registerDownloadReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rentalia.yingyuword.action.broadcast_download_finished");
        filter.addAction("com.rentalia.yingyuword.action.broadcast_delete_finished");
        filter.addAction("com.rentalia.yingyuword.action.broadcast_download_voice_finished");
        // Each call creates a new receiver and replaces the stored reference.
        downloadReceiver = new DownloadResultReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(downloadReceiver, filter);
    }

    public static void unregisterDownloadReceiver(Context context) {
        if (downloadReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(downloadReceiver);
        }
    }

    private static class DownloadResultReceiver extends BroadcastReceiver {

        @Override

        public void onReceive(Context context, Intent intent) {
            // Dispatches on the action. A delete result always toasts success, without reading any
            // extra.
            String action = intent.getAction();
            if (action.equals("com.rentalia.yingyuword.action.broadcast_download_finished")) {
                handleResourceDownload(context, intent);
            } else if (action.equals("com.rentalia.yingyuword.action.broadcast_delete_finished")) {
                Toast.makeText(context, R.string.package_delete_succ, Toast.LENGTH_SHORT).show();
            } else if (action.equals("com.rentalia.yingyuword.action.broadcast_download_voice_finished")) {
                handleVoiceDownload(context, intent);
            }
        }

        /**
         * Only a failed voice download is announced, and only while the app is in the foreground.
         * The result extra defaults to false, so an intent without it is treated as a failure.
         */
        private void handleVoiceDownload(Context context, Intent intent) {
            if (!DeviceUtils.isAppForeground(context)) { // 如果应用切在后台，不提示
                return;
            }
            //获取语音包下载结果
            boolean result = intent.getBooleanExtra("param_download_voice_result", false);
            if (result) { //下载成功，不提示
                return;
            } else { //如果下载失败
                Toast.makeText(context, R.string.voice_download_failed, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * The checks run in order: a failed download, a backgrounded app or a download the user
         * did not start produces no toast. The background flag defaults to true, so an intent
         * lacking it stays silent.
         */
        private void handleResourceDownload(Context context, Intent intent) {
            if (!intent.getBooleanExtra("param_download_result", false)) {
                return;
            }
            if (!DeviceUtils.isAppForeground(context)) { // 如果应用切在后台，不提示
                return;
            }

            boolean background = intent.getBooleanExtra("param_download_background", true);
            if (background) { // 不是主动下载，不提示
                return;
            }

            String resName = intent.getStringExtra("param_download_resname");

            // The upgrade flag picks between the upgrade messages and the first-download messages.
            // Resource names other than voice, detail_yuwen and movie get no toast in either
            // branch.
            boolean resUpgrade = intent.getBooleanExtra("param_download_upgrade", false);
            if (resUpgrade) {
                if (resName.equals("voice")) {
                    Toast.makeText(context, R.string.voice_upgrade_finish, Toast.LENGTH_SHORT).show();
                } else if (resName.equals("detail_yuwen")) {
                    Toast.makeText(context, R.string.zici_detail_upgrade_finish, Toast.LENGTH_SHORT).show();
                } else if (resName.equals("movie")) {
                    Toast.makeText(context, R.string.bishun_upgrade_finish, Toast.LENGTH_SHORT).show();
                }
                return;
            } else {
                if (resName.equals("voice")) {
                    Toast.makeText(context, R.string.voice_download_finish, Toast.LENGTH_SHORT).show();
                } else if (resName.equals("detail_yuwen")) {
                    Toast.makeText(context, R.string.zici_detail_download_finish, Toast.LENGTH_SHORT).show();

                } else if (resName.equals("movie")) {
                    Toast.makeText(context, R.string.bishun_download_finish, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
