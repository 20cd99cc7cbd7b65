package com.rentalia.yingyuword.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;

/**
 * Watches for the day to change while WorkService runs (the date broadcast, or a timer set for
 * the next midnight) and then starts the service afresh, so its onCreate runs the once-a-day work
 * again.
 */
public class DailyTaskScheduler {
    private final Context context;
    /**
     * Main looper, so the timer runs on the main thread like the receiver.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int day;

    private final BroadcastReceiver dateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartIfDayChanged();
        }
    };

    private final Runnable midnightRunnable = new Runnable() {
        @Override
        public void run() {
            restartIfDayChanged();
        }
    };

    public DailyTaskScheduler(Context context) {
        this.context = context;
    }

    public void register() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        context.registerReceiver(dateReceiver, filter);
    }

    public void start() {
        Calendar calendar = Calendar.getInstance();
        day = calendar.get(Calendar.DAY_OF_YEAR);
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        // One second past midnight, so DAY_OF_YEAR has already moved on when it fires. Armed at
        // 22:00, it fires about 2 h 1 s later.
        calendar.set(Calendar.SECOND, 1);
        handler.postDelayed(midnightRunnable, calendar.getTimeInMillis() - System.currentTimeMillis());
    }

    /**
     * Call only after register: unregistering a receiver that is not registered throws.
     */
    public void unregister() {
        handler.removeCallbacks(midnightRunnable);
        context.unregisterReceiver(dateReceiver);
    }

    private void restartIfDayChanged() {
        if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) == day) {
            // A clock change within the same day only moves the timer.
            handler.removeCallbacks(midnightRunnable);
            start();
            return;
        }
        Intent intent = new Intent(context, WorkService.class);
        // Stopping first makes the start create the service anew, so onCreate runs again.
        context.stopService(intent);
        context.startService(intent);
    }
}
