package com.rentalia.yingyuword.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.utils.DeviceUtils;

/**
 * Holds one shared receiver for the results of media downloads (the praise voices), sent by local
 * broadcast from download/DownloadBroadcaster.
 */
public class EventReceiverRegistry {
    private static MediaEventReceiver eventReceiver;

    public static void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rentalia.yingyuword.action.broadcast_download_media_finished");
        filter.addAction("com.rentalia.yingyuword.action.broadcast_download_media_aborted");
        // Each call makes a new receiver and keeps only that one. unregisterReceiver removes just
        // it.
        eventReceiver = new MediaEventReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(eventReceiver, filter);
    }

    public static void unregisterReceiver(Context context) {
        if (eventReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver);
        }
    }

    /**
     * Registered with LocalBroadcastManager, so only broadcasts from this process reach it.
     */
    private static class MediaEventReceiver extends BroadcastReceiver {

        /**
         * A missing result extra counts as a failure and a missing background extra as background,
         * so neither case shows a toast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // As for voice packages, only a failed download the user started is told, and only
            // while the app is in the foreground.
            if (intent.getBooleanExtra("param_download_result", false)
                    || intent.getBooleanExtra("param_download_background", true)
                    || !DeviceUtils.isAppForeground(context)) {
                return;
            }
            Toast.makeText(context, R.string.voice_download_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
