/*
 * When created, starts the daily task scheduler, registers the download and event receivers, runs
 * once-per-day tasks, reports the network type and schedules the study reminder alarm; onDestroy
 * undoes the registrations. Two separate SharedPreferences files each keep the time of their last
 * run, so the offline tasks and the network-dependent ones are tracked apart. Those times are
 * checked only in onCreate, so nothing runs at midnight while the service stays up.
 */
package com.rentalia.yingyuword.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import com.rentalia.yingyuword.activity.SystemSettingActivity;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.NetworkUtils;
import com.rentalia.yingyuword.view.StudyRemindReceiver;

import java.util.Calendar;
import java.util.Date;

public class WorkService extends Service {
    private DailyTaskScheduler scheduler;

    @Override
    public void onCreate() {
        super.onCreate();

        scheduler = new DailyTaskScheduler(this);
        scheduler.register();
        scheduler.start();

        DownloadReceiverRegistry.registerDownloadReceiver(this);
        EventReceiverRegistry.registerReceiver(this);
        runDailyTasksIfDue();
        runOnlineDailyTasksIfDue();
        reportNetworkType();
        scheduleStudyReminder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        scheduler.unregister();
        DownloadReceiverRegistry.unregisterDownloadReceiver(this);
        EventReceiverRegistry.unregisterReceiver(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A stored time of 0 means the tasks never ran. Otherwise they run when the current year, or
     * else the month, or else the day of month is later than the saved one. For example, a run
     * saved at 23:50 and checked at 00:10 the next day runs again, while two checks on the same
     * day do not. If the clock now reads earlier than the saved time, nothing runs.
     */
    private void runDailyTasksIfDue() {
        SharedPreferences sp = getSharedPreferences("daily_things", MODE_PRIVATE);
        long time = sp.getLong("time", 0);
        if (0 == time) {
            // 第一次启动，进来执行
            runDailyTasks(sp);
        } else {
            Date saveDate = new Date(time);
            Calendar saveCalendar = Calendar.getInstance();
            saveCalendar.setTime(saveDate);

            Date date = new Date(System.currentTimeMillis());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            long currentTime = System.currentTimeMillis();
            if (currentTime > time) {
                // 判断年
                if (calendar.get(Calendar.YEAR) > saveCalendar.get(Calendar.YEAR)) {
                    runDailyTasks(sp);
                }
                // 判断月
                else if (calendar.get(Calendar.MONTH) > saveCalendar.get(Calendar.MONTH)) {
                    runDailyTasks(sp);
                }
                // 判断日
                else if (calendar.get(Calendar.DAY_OF_MONTH) > saveCalendar.get(Calendar.DAY_OF_MONTH)) {
                    runDailyTasks(sp);
                }
            }
        }
    }

    /**
     * Uses the same day-boundary test as runDailyTasksIfDue but its own preferences file, so the
     * two schedules are independent.
     */
    private void runOnlineDailyTasksIfDue() {
        SharedPreferences sp = getSharedPreferences("online_daily_things", MODE_PRIVATE);
        long time = sp.getLong("time", 0);
        if (0 == time) {
            // 第一次启动，进来执行
            runOnlineDailyTasks(sp);
        } else {
            Date saveDate = new Date(time);
            Calendar saveCalendar = Calendar.getInstance();
            saveCalendar.setTime(saveDate);

            Date date = new Date(System.currentTimeMillis());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            long currentTime = System.currentTimeMillis();
            if (currentTime > time) {
                // 判断年
                if (calendar.get(Calendar.YEAR) > saveCalendar.get(Calendar.YEAR)) {
                    runOnlineDailyTasks(sp);
                }
                // 判断月
                else if (calendar.get(Calendar.MONTH) > saveCalendar.get(Calendar.MONTH)) {
                    runOnlineDailyTasks(sp);
                }
                // 判断日
                else if (calendar.get(Calendar.DAY_OF_MONTH) > saveCalendar.get(Calendar.DAY_OF_MONTH)) {
                    runOnlineDailyTasks(sp);
                }
            }
        }
    }

    /**
     * The run time is saved only after all four tasks have been called.
     */
    private void runDailyTasks(SharedPreferences sp) {
        launchSystemSettings();
        PackageSignatureReporter.reportPackageSignature(this);
        reportPackageChannel();
        reportCpuAbi();
        // save
        saveLastRunTime(sp);
    }

    private void runOnlineDailyTasks(SharedPreferences sp) {
        // Without a network the time is not saved, so the day stays unmarked and the next onCreate
        // checks again.
        if (NetworkUtils.isNetworkAvailable(this)) {
            saveLastRunTime(sp);
        }
    }

    private void saveLastRunTime(SharedPreferences sp) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("time", System.currentTimeMillis());
        editor.apply();
    }

    private void reportNetworkType() {
        // When the type is 0, the subtype is also logged under its own event.
        int networkType = NetworkUtils.getNetworkType(this);
        AnalyticsHelper.logEventWithParam(this, "network_type", "network_type_key", String.valueOf(networkType));

        if (networkType == 0) {
            int type = NetworkUtils.getNetworkSubtype(this);
            AnalyticsHelper.logEventWithParam(this, "network_mobile_type", "network_mobile_type_key", String.valueOf(type));
        }
    }

    private void reportPackageChannel() {
        String channel = DeviceUtils.getChannel(this);
        AnalyticsHelper.logEventWithParam(this, "package_channel", "package_channel_key", channel);
    }

    private void reportCpuAbi() {
        String cpu = "";

        // Before Android 5.0 the primary and secondary ABIs are logged as 'primary(secondary) '.
        // Later versions log every supported ABI separated by spaces, for example 'arm64-v8a
        // armeabi-v7a ' with a trailing space.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP /* OS Version lower than 5.0 */) {
            cpu = android.os.Build.CPU_ABI + "(" + android.os.Build.CPU_ABI2 + ") ";
        } else {
            //OS Version higher than 5.0
            String[] supportedABIS = android.os.Build.SUPPORTED_ABIS;
            for (String info : supportedABIS) {
                cpu += info + " ";
            }
        }
        AnalyticsHelper.logEventWithParam(this, "machine_cpu", "machine_cpu_key", cpu);
    }

    /**
     * A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity. Any failure to start is
     * ignored, so the remaining daily tasks still run.
     */
    private void launchSystemSettings() {
        try {
            Intent intent = new Intent(this, SystemSettingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Does nothing unless the reminder is switched on. The alarm is set for today at the saved
     * hour and minute with seconds cleared, or for tomorrow if that moment has passed. At 20:15
     * with a reminder at 8:30, it fires at 8:30 the next day.
     */
    private void scheduleStudyReminder() {
        boolean isOpen = SettingStore.isVocScheduleOpen(this);
        if (!isOpen) {
            return;
        }

        int hour = SettingStore.getVocScheduleHour(this);
        int minute = SettingStore.getVocScheduleMinute(this);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Intent intent = new Intent(this, StudyRemindReceiver.class);
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DATE, 1);
        }

        // Request code 0 and an equal intent give the same PendingIntent on every call, so a new
        // alarm replaces the one set earlier rather than adding another.
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

        try {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            // From Android 6.0 the alarm may fire during Doze; from 4.4 setExact keeps it from
            // being batched. Only the oldest path repeats every 86400000 ms (24 hours); the others
            // fire once per scheduling.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
            } else {
                am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 86400000L, sender);
            }
        } catch (Exception e) {

        }
    }
}
