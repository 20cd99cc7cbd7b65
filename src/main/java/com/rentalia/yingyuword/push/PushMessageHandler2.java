/*
 * Receives pushed messages. Custom messages are logged, parsed with Gson into UMengPushInfo,
 * optionally announced with an app-wide broadcast, and then handed as raw text to
 * PushMessageHandler.showNotification. Notification messages are counted in analytics and passed
 * to the base handler only while the user's push setting allows it.
 */
package com.rentalia.yingyuword.push;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.entity.UMengPushInfo;
import com.rentalia.yingyuword.provider.SettingStore;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import java.util.Calendar;

public class PushMessageHandler2 extends UmengMessageHandler {
    @Override
    public void dealWithCustomMessage(Context context, UMessage uMessage) {
        super.dealWithCustomMessage(context, uMessage);
        PushRecordHelper.recordPushTime(context, "umeng_push_custom_arrive");
        Log.i(PushRecordHelper.TAG, "dealWithCustomMessage  Content: " + uMessage.custom);
        if (TextUtils.isEmpty(uMessage.custom)) {
            return;
        }

        //发送自定义推送广播
        UMengPushInfo info = null;
        // A payload that is not valid JSON only logs a warning and leaves info null, so no
        // broadcast is sent, but showNotification still receives the raw string.
        try {
            info = new Gson().fromJson(uMessage.custom, UMengPushInfo.class);
        } catch (JsonParseException e) {
            Log.w(PushRecordHelper.TAG, "custom message is not valid json", e);
        }
        // The broadcast is sent only when parsing produced an object whose getMessage() flag is
        // true.
        if (info != null && info.getMessage()) {
            Intent intent = new Intent("com.rentalia.yingyuword.action_broadcast_umeng_custom_push");
            context.sendBroadcast(intent);
        }

        PushMessageHandler.showNotification(context, uMessage.custom);
    }


    @Override
    public void dealWithNotificationMessage(Context context, UMessage uMessage) {
        Log.i(PushRecordHelper.TAG, "dealWithNotificationMessage");
        // The arrival is recorded before the setting check, so it is counted even when the message
        // is not passed on.
        recordNotificationTime(context, "umeng_push_notification_time");

        // 推送开关关闭时不展示通知
        if (!SettingStore.isAllowPush(context)) {
            return;
        }

        super.dealWithNotificationMessage(context, uMessage);
    }

    /**
     * Builds the same hour-truncated timestamp as PushRecordHelper.recordPushTime; the +1 is
     * needed because Calendar.MONTH counts from 0.
     */
    private void recordNotificationTime(Context context, String eventValue) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String time = String.format("%d-%d-%d %d:00:00", year, month, day, hour);
        AnalyticsHelper.logEventWithParam(context, eventValue, "push_time_key", time);
    }

}
