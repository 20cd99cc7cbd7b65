/*
 * Handles a tapped push notification. It logs an open event stamped with the current hour, and
 * when the message carries a custom payload it passes that payload string to
 * PushMessageHandler.launchActivity.
 */
package com.rentalia.yingyuword.push;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

public class PushClickHandler extends UmengNotificationClickHandler {
    @Override
    public void dealWithCustomAction(Context context, UMessage uMessage) {
        super.dealWithCustomAction(context, uMessage);
        PushRecordHelper.recordPushTime(context, "umeng_push_notification_open");
        Log.i(PushRecordHelper.TAG, "dealWithCustomAction: " + uMessage.message_id + "  Content: " + uMessage.custom);
        // A message without a custom payload stops after logging, since there is nothing to
        // launch.
        if (TextUtils.isEmpty(uMessage.custom)) {
            return;
        }
        PushMessageHandler.launchActivity(context, uMessage.custom);
    }
}
