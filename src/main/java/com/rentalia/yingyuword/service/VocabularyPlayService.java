/*
 * Hosts playback of the vocabulary word sequence. onCreate takes the shared VocabularyPlayer and
 * wires its word callback to PlayNotification. On Android 8.0+ it also moves the service to the
 * foreground. It then listens for a local stop broadcast and watches the call state, so playback
 * pauses during calls and resumes afterwards. Both the stop broadcast and onDestroy release the
 * player and set the field to null, and each later use checks for null. The service is not
 * restarted after being killed and cannot be bound.
 */
package com.rentalia.yingyuword.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.audio.PlayNotification;
import com.rentalia.yingyuword.audio.VocabularyPlayer;

public class VocabularyPlayService extends Service {
    private TelephonyManager telephonyManager;
    private PhoneCallListener phoneStateListener;
    /**
     * Set only when the call listener paused playback, so a pause made by the user is not undone
     * when a call ends.
     */
    private boolean pausedByCall;
    private VocabularyPlayer player;
    private BroadcastReceiver stopReceiver;


    @Override
    public void onCreate() {
        super.onCreate();
        player = VocabularyPlayer.getInstance(this);
        final PlayNotification playNotification = new PlayNotification(this);
        playNotification.cancel();

        // From Android 8.0 the service runs in the foreground with the notification built below;
        // older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(PlayNotification.NOTIFICATION_ID, buildForegroundNotification());
        }
        player.setWordCallback(playNotification);

        registerStopReceiver();

        // A failure to get the telephony service or to register the listener is reported, not
        // thrown, so playback still works without call handling.
        try {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            phoneStateListener = new PhoneCallListener();
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            StackTraceElement ele = new Throwable().getStackTrace()[0];
            String key = ele.getFileName() + ":" + ele.getLineNumber();
            AnalyticsHelper.reportError(key, e.toString());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown mirrors onCreate; player may already be null if the stop broadcast released it.
        unregisterStopReceiver();
        if (null != player) {
            player.release();
            player = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }
        try {
            if (null != telephonyManager) {
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
            StackTraceElement ele = new Throwable().getStackTrace()[0];
            String key = ele.getFileName() + ":" + ele.getLineNumber();
            AnalyticsHelper.reportError(key, e.toString());
        }
    }

    /**
     * Builds a notification that shows the app name in the voc_play_notify_layout view. On Android
     * 8.0+ it first creates the low-importance 'vocplay' channel with vibration, lights and sound
     * turned off, and the builder must name that channel. setOnlyAlertOnce keeps later updates
     * from alerting again.
     */
    private Notification buildForegroundNotification() {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "vocplay";//渠道ID
            String CHANNEL_NAME = "单词连播";//渠道名称

            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);//设置是否震动
            channel.enableLights(false);//设置是否闪灯
            channel.setSound(null, null);//设置铃声

            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);

            builder = new NotificationCompat.Builder(this, CHANNEL_ID);
            builder.setOnlyAlertOnce(true);
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        builder.setWhen(System.currentTimeMillis())//设置显示时间
                .setOngoing(false)//是否常驻
                .setSmallIcon(R.mipmap.ic_launcher);
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.voc_play_notify_layout);

        remoteViews.setTextViewText(R.id.play_notify_word_name, getResources().getString(R.string.app_name));

        builder.setContent(remoteViews);

        return builder.build();
    }

    /**
     * On the stop action the player is stopped and released before stopSelf, so onDestroy finds it
     * null and skips the release.
     */
    private void registerStopReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.poem.action.broadcast_stop_play_service");
        stopReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.kk.poem.action.broadcast_stop_play_service".equals(intent.getAction())) {
                    if (player != null) {
                        player.stopPlayback();
                        player.release();
                        player = null;
                    }
                    stopSelf();
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(stopReceiver, filter);
    }

    private void unregisterStopReceiver() {
        if (stopReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(stopReceiver);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // 不支持绑定
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 如果service启动之后被系统回收，并不会重启
        return START_NOT_STICKY;
    }

    /**
     * 来电时暂停播放，通话结束后恢复
     */
    public class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing and off-hook both pause only active playback. Idle resumes only if the
            // player is still paused and the pause came from a call.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (null != player && player.isPaused() && pausedByCall) {
                        // 通话结束，恢复被来电暂停的播放
                        pausedByCall = false;
                        player.resume();
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (null != player && player.isPlaying()) {
                        // 来电或通话中，暂停播放
                        player.pause();
                        // A second ringing event while playback is already paused leaves the flag
                        // as it is, because isPlaying is then false.
                        pausedByCall = true;
                    }
                    break;
                default:
                    break;
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    }
}
