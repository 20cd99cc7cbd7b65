/*
 * Stand-in for the Umeng push SDK's message handler, which no registry serves. The app subclasses
 * it. A custom message is left to the subclass; a notification message is shown as a plain
 * notification with its title and text, with the sound and vibration set on PushAgent.
 */
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    private static final String CHANNEL_ID = "umeng_push";

    public void dealWithCustomMessage(Context context, UMessage msg) {
    }

    public void dealWithNotificationMessage(Context context, UMessage msg) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        }
        PushAgent agent = PushAgent.getInstance(context);
        // 1 turns sound or vibration on, 2 turns it off.
        int defaults = (agent.soundMode == 2 ? 0 : Notification.DEFAULT_SOUND) | (agent.vibrateMode == 2 ? 0 : Notification.DEFAULT_VIBRATE);
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(msg.title)
                .setContentText(msg.text)
                .setDefaults(defaults)
                .setAutoCancel(true);
        manager.notify(String.valueOf(msg.message_id).hashCode(), builder.build());
    }
}
