/*
 * Receives the tap and dismiss broadcasts of push notifications, records times through
 * PushRecordHelper, and on a tap starts the activity whose class name came with the broadcast.
 */
package com.rentalia.yingyuword.push;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.rentalia.yingyuword.analytics.AnalyticsHelper;

/**
 * 友盟通知栏消息点击事件接收器
 *
 */
public class UMengPushNotificationReceiver extends BroadcastReceiver {

    public static final String ACTION_NOTIFICATION_OPEN = "com.lorvalin.yuwen.push.action_umeng_notification_open";
    public static final String ACTION_NOTIFICATION_CANCEL = "com.lorvalin.yuwen.push.action_umeng_notification_cancel";
    public static final String PARAM_CLASS = "param_class";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("PushTag", "Action: "  + intent.getAction());
        // This time is recorded for every broadcast, before the action is checked, so unknown
        // actions are counted too.
        PushRecordHelper.recordPushTime(context, "umeng_push_custom_time");
        if (action.equals(ACTION_NOTIFICATION_OPEN)) {
            PushRecordHelper.recordPushTime(context, "umeng_push_custom_open");
            String className = intent.getStringExtra(PARAM_CLASS);
            Bundle extras = intent.getExtras();

            Intent activityIntent = new Intent();
            // The class is looked up in this app's package. The extras passed on include
            // PARAM_CLASS and every extra key from the push payload.
            activityIntent.setClassName(context, className);
            activityIntent.putExtras(extras);
            // NEW_TASK is required because a receiver's context is not an Activity.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                context.startActivity(activityIntent);
            } catch (ActivityNotFoundException e) {
                StackTraceElement element = new Throwable().getStackTrace()[0];
                AnalyticsHelper.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
            }
        } else if (action.equals(ACTION_NOTIFICATION_CANCEL)) {
            PushRecordHelper.recordPushTime(context, "umeng_push_custom_cancel");
        }
    }
}
