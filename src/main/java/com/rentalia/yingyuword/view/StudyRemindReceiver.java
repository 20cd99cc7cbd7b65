/*
 * Handles the study-reminder alarm. When the schedule setting is on, it posts a notification that
 * opens VocabularyPlayActivity and then re-arms itself for one day later. The notification is
 * skipped while that activity is on top or the play service runs, but the next alarm is still set.
 * When the setting is off, it returns before re-arming, so the daily chain of alarms stops with
 * that delivery.
 */
package com.rentalia.yingyuword.view;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.activity.VocabularyPlayActivity;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.utils.DeviceUtils;

/**
 * 计划记背提醒
 */

public class StudyRemindReceiver extends BroadcastReceiver {

    private static final int NOTIFICATION_ID = 100;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SettingStore.isVocScheduleOpen(context)) {
            return;
        }
        // No notification is shown while the play screen is on top or the play service runs; the
        // next alarm is still set.
        boolean skipNotification = isPlayActivityOnTop(context) || isPlayServiceRunning(context);
        // Used both to create the channel and to build the notification on Android 8.0 and later.
        String channelId = "VocSchedule";

        PendingIntent contentIntent = createPlayIntent(context);

        NotificationCompat.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel vocSchedule =
                new NotificationChannel(channelId, "记背单词计划", NotificationManager.IMPORTANCE_HIGH);
            vocSchedule.enableVibration(true);
            vocSchedule.setVibrationPattern(new long[] {100,200,300});
            NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Runs on every delivery; creating a channel whose id already exists does not add a
            // second one.
            notificationManager.createNotificationChannel(vocSchedule);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            // Below Android 8.0 there is no channel, and the builder takes only the context.
            builder = new NotificationCompat.Builder(context);
        }
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(context.getString(R.string.study_setting_remind_notification_title));
        builder.setContentText(context.getString(R.string.study_setting_remind_notification_content));
        builder.setContentIntent(contentIntent);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        Notification notification = builder.build();
        NotificationManager notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!skipNotification) {
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
        // The target, request code 0 and zero flags are the same on every delivery, so the new
        // alarm replaces any earlier alarm set with an equal PendingIntent.
        PendingIntent broadCastIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, StudyRemindReceiver.class), 0);
        try {
            AlarmManager alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day from now; this variant also fires
                // while the device is idle. Below Android 4.4 neither branch runs, and no next
                // alarm is set.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000
                    * 60 * 60 * 24, broadCastIntent);
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000
                    * 60 * 60 * 24, broadCastIntent);
            }
        } catch (Exception e) {
        }
    }

    private static PendingIntent createPlayIntent(Context context) {
        Intent intent = new Intent(context, VocabularyPlayActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NOTIFICATION_ID doubles as the request code of this PendingIntent.
        return PendingIntent.getActivity(context, NOTIFICATION_ID, intent, 0);
    }

    private boolean isPlayActivityOnTop(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if(activityManager == null) {
            return false;
        }
        try {
            // Checks only the top activity of the first task returned.
            ComponentName componentInfo = activityManager.getRunningTasks(1)
                    .get(0).topActivity;
            if(componentInfo == null) {
                return false;
            }
            if("com.rentalia.yingyuword.activity.VocabularyPlayActivity".equals(componentInfo.getClassName())) {
                return true;
            }
        } catch (Exception e) {
            // The report key joins the file name and source position of this method's own frame,
            // taken from a new Throwable.
            StackTraceElement stackTraces = new Throwable().getStackTrace()[0];
            String lineNumber = stackTraces.getFileName() + ":" + stackTraces.getLineNumber();
            AnalyticsHelper.reportErrorWithKey(lineNumber, e.toString(), "error_report_other",
                    "error_other_view");
            return false;
        }
        return false;
    }

    private boolean isPlayServiceRunning(Context context) {
        // Delegates to DeviceUtils with the service's fully qualified class name.
        return DeviceUtils.isServiceRunning(context, "com.rentalia.yingyuword.service.VocabularyPlayService");
    }
}
