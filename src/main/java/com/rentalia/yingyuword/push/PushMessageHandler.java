/*
 * Turns a push payload, a flat JSON object whose values are each read as strings, into a posted
 * notification or a started activity. showNotification and showSilentNotification both parse the
 * payload into the fields named by the KEY_ constants, plus a Bundle of all other keys, and then
 * apply checkConditions. checkConditions drops repeats of a message id and messages aimed at other
 * channels or version codes. A message that passes showNotification's checks becomes a
 * notification whose tap and dismiss are sent as broadcasts to UMengPushNotificationReceiver,
 * which opens the named activity. launchActivity skips the filters and starts the named activity
 * at once, with the other keys as Intent extras.
 */
package com.rentalia.yingyuword.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.ValueHolder;
import com.rentalia.yingyuword.utils.a.PackageInfoUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对接收到的消息进行解析处理，判断是否要继续显示通知栏消息，处理显示通知栏消息和启动界面的逻辑
 */
public class PushMessageHandler {

    /**
     * Every notification posted here uses this one id, so a new one replaces any still showing.
     */
    private static final int NOTIFICATION_ID = 1000;

    private static final String KEY_MESSAGE_ID = "MessageId";
    // 待启动的界面完整类名
    private static final String KEY_ACTIVITY = "Activity";
    private static final String KEY_TITLE = "Title";
    private static final String KEY_CONTENT = "Content";
    // 渠道过滤，逗号分隔的字符串
    private static final String KEY_CHANNEL = "Channel";
    // 版本代码，逗号分隔的字符串
    private static final String KEY_VERSION_EQUAL = "VEqual";
    // 当前版本代码不得大于此值
    private static final String KEY_VERSION_MORE = "VMore";
    // 当前版本代码不得小于此值
    private static final String KEY_VERSION_LESS = "VLess";

    public static void showNotification(Context context, String message) {
        ValueHolder<String> msgId = new ValueHolder<>(null);
        ValueHolder<String> activity = new ValueHolder<>(null);
        ValueHolder<String> title = new ValueHolder<>(null);
        ValueHolder<String> content = new ValueHolder<>(null);
        ValueHolder<String> channel = new ValueHolder<>(null);
        ValueHolder<String> versionEqual = new ValueHolder<>(null);
        ValueHolder<String> versionMore = new ValueHolder<>(null);
        ValueHolder<String> versionLess = new ValueHolder<>(null);
        // The holders act as out parameters for parseMessage. extraBundle starts as an empty
        // Bundle that collects every key parseMessage does not recognize.
        ValueHolder<Bundle> extraBundle = new ValueHolder<>(new Bundle());

        boolean ok = parseMessage(message, msgId, activity, title, content, channel, versionEqual, versionMore, versionLess, extraBundle);
        if (!ok) {
            return;
        }

        // Checks run only after a successful parse. A payload that is not valid JSON is reported
        // there and never reaches the duplicate or version filters.
        if (!checkConditions(context, msgId.value, channel.value, versionEqual.value, versionMore.value, versionLess.value)) {
            return;
        }

        // scheduleNotification drops the message without a trace if title, content or activity is
        // empty.
        scheduleNotification(context, title.value, content.value, activity.value, extraBundle.value);
    }

    public static void showSilentNotification(Context context, String message) {
        ValueHolder<String> msgId = new ValueHolder<>(null);
        ValueHolder<String> activity = new ValueHolder<>(null);
        ValueHolder<String> title = new ValueHolder<>(null);
        ValueHolder<String> content = new ValueHolder<>(null);
        ValueHolder<String> channel = new ValueHolder<>(null);
        ValueHolder<String> versionEqual = new ValueHolder<>(null);
        ValueHolder<String> versionMore = new ValueHolder<>(null);
        ValueHolder<String> versionLess = new ValueHolder<>(null);
        ValueHolder<Bundle> extraBundle = new ValueHolder<>(new Bundle());

        boolean ok = parseMessage(message, msgId, activity, title, content, channel, versionEqual, versionMore, versionLess, extraBundle);
        if (!ok) {
            return;
        }

        if (!checkConditions(context, msgId.value, channel.value, versionEqual.value, versionMore.value, versionLess.value)) {
            return;
        }

        showNotificationStub(context, title.value, content.value, activity.value, extraBundle.value);
    }

    /**
     * Starts the activity named by the Activity key with no duplicate, channel or version
     * filtering, and every other key becomes a String extra.
     */
    public static void launchActivity(Context context, String message) {
        ValueHolder<String> activity = new ValueHolder<>(null);
        ValueHolder<Intent> extraIntent = new ValueHolder<>(new Intent());
        boolean ok = parseActivityPayload(message, activity, extraIntent);
        // A missing or empty Activity key, or bad JSON, ends here without starting anything.
        if (!ok || TextUtils.isEmpty(activity.value)) {
            return;
        }

        Intent intent = new Intent(extraIntent.value);
        // The target component is always resolved inside this app's own package.
        intent.setComponent(new ComponentName(context.getPackageName(), activity.value));
        // NEW_TASK is needed because the context may not be an Activity, and starting an activity
        // from a non-Activity context requires it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sorts each top-level key into its holder. MessageId, Activity, Title and Content match in
     * any letter case. Channel and the three version keys must match exactly, so a key spelled
     * channel lands in the extra Bundle instead. getString turns number and boolean values into
     * text.
     */
    private static boolean parseMessage(String message, ValueHolder<String> msgId, ValueHolder<String> activity, ValueHolder<String> title,
                                        ValueHolder<String> content, ValueHolder<String> channel, ValueHolder<String> versionEqual, ValueHolder<String> versionMore,
                                        ValueHolder<String> versionLess, ValueHolder<Bundle> extraBundle) {
        try {
            JSONObject json = new JSONObject(message);
            JSONArray names = json.names();

            for (int i = 0; i < names.length(); i++) {
                String name = names.getString(i);
                String value = json.getString(name);
                if (name.equalsIgnoreCase(KEY_MESSAGE_ID)) {
                    msgId.value = value;
                } else if (name.equalsIgnoreCase(KEY_ACTIVITY)) {
                    activity.value = value;
                } else if (name.equalsIgnoreCase(KEY_TITLE)) {
                    title.value = value;
                } else if (name.equalsIgnoreCase(KEY_CONTENT)) {
                    content.value = value;
                } else if (name.equals(KEY_CHANNEL)) {
                    channel.value = value;
                } else if (name.equals(KEY_VERSION_EQUAL)) {
                    versionEqual.value = value;
                } else if (name.equals(KEY_VERSION_MORE)) {
                    versionMore.value = value;
                } else if (name.equals(KEY_VERSION_LESS)) {
                    versionLess.value = value;
                } else {
                    extraBundle.value.putString(name, value);
                }
            }

            // Returns true once every key is sorted, even when none of the known keys appear, so
            // callers check the fields they need.
            return true;
        } catch (JSONException e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }

        return false;
    }

    /**
     * Works like parseMessage, but only the Activity key, in any letter case, is singled out.
     * Every other key, including MessageId and Title, goes into the Intent as a String extra.
     */
    private static boolean parseActivityPayload(String message, ValueHolder<String> activity, ValueHolder<Intent> extraIntent) {
        try {
            JSONObject json = new JSONObject(message);
            JSONArray names = json.names();

            for (int i = 0; i < names.length(); i++) {
                String name = names.getString(i);
                String value = json.getString(name);
                if (name.equalsIgnoreCase(KEY_ACTIVITY)) {
                    activity.value = value;
                } else {
                    extraIntent.value.putExtra(name, value);
                }
            }

            return true;
        } catch (JSONException e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }

        return false;
    }

    /**
     * Applies the filters in order and rejects on the first failure: duplicate message id, channel
     * list, exact version list, then the upper and lower version bounds. An empty filter string
     * means no restriction.
     */
    private static boolean checkConditions(Context context, String msgId, String channel, String versionEqual, String versionMore, String versionLess) {
        // recordIfAbsent runs before any other filter, so it sees every parsed message, including
        // ones the channel or version checks reject afterwards. A true result drops the message.
        if (PushRecordHelper.recordIfAbsent(context, msgId)) {
            return false;
        }

        if (!TextUtils.isEmpty(channel)) {
            String channelId = DeviceUtils.getChannel(context);
            // Channel is a comma-separated list. inList trims each entry, so spaces around the
            // commas do not matter.
            String[] channelArray = channel.split(",");
            if (!inList(channelId, channelArray)) {
                return false;
            }
        }

        // The installed version code of this app's own package is compared against all three
        // version filters.
        int curVersionCode = PackageInfoUtil.getVersionCode(context, context.getPackageName());
        if (!TextUtils.isEmpty(versionEqual)) {
            String[] versionArray = versionEqual.split(",");
            if (!matchesVersion(curVersionCode, versionArray)) {
                return false;
            }
        }

        if (!TextUtils.isEmpty(versionMore)) {
            int wantVersionCode;
            try {
                wantVersionCode = Integer.parseInt(versionMore.trim());
            } catch (NumberFormatException e) {
                StackTraceElement element = new Throwable().getStackTrace()[0];
                AnalyticsHelper.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
                return false;
            }
            // VMore is an upper bound: with VMore 120, version 125 is rejected and 120 passes. A
            // value that is not an integer is reported and rejects the message.
            if (wantVersionCode < curVersionCode) {
                return false;
            }
        }

        if (!TextUtils.isEmpty(versionLess)) {
            int wantVersionCode;
            try {
                wantVersionCode = Integer.parseInt(versionLess.trim());
            } catch (NumberFormatException e) {
                StackTraceElement element = new Throwable().getStackTrace()[0];
                AnalyticsHelper.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
                return false;
            }
            // VLess is a lower bound: with VLess 100, version 95 is rejected and 100 passes.
            if (wantVersionCode > curVersionCode) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares the device channel exactly, case included, against each trimmed entry and returns
     * true on the first match.
     */
    private static boolean inList(String myChannel, String[] channelArray) {
        for (String channel : channelArray) {
            if (myChannel.equals(channel.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true on the first entry equal to the current version code. Entries are parsed one at
     * a time, so a bad entry matters only if no earlier one matched. With current version 103,
     * "103,x" passes, but "101,x,103" stops at x and rejects.
     */
    private static boolean matchesVersion(int curVersionCode, String[] versionArray) {
        for (String s : versionArray) {
            int wantVersionCode;
            try {
                wantVersionCode = Integer.parseInt(s.trim());
            } catch (NumberFormatException e) {
                StackTraceElement element = new Throwable().getStackTrace()[0];
                AnalyticsHelper.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
                return false;
            }

            if (curVersionCode == wantVersionCode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires title, content and activity. The tap intent carries the activity class name plus
     * the extra Bundle to the receiver, while the dismiss intent carries only its action.
     */
    private static void scheduleNotification(Context context, String title, String content, String activity, Bundle bundle) {
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content) || TextUtils.isEmpty(activity)) {
            return;
        }

        Intent intent = new Intent(context, UMengPushNotificationReceiver.class);
        intent.setAction(UMengPushNotificationReceiver.ACTION_NOTIFICATION_OPEN);
        intent.putExtra(UMengPushNotificationReceiver.PARAM_CLASS, activity);
        intent.putExtras(bundle);
        // Both pending intents use request code 0 but differ by action, so they stay separate.
        // FLAG_UPDATE_CURRENT lets a later message replace the extras of the pending tap intent,
        // in step with the single notification id.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentCancel = new Intent(context, UMengPushNotificationReceiver.class);
        intentCancel.setAction(UMengPushNotificationReceiver.ACTION_NOTIFICATION_CANCEL);
        PendingIntent deleteIntent = PendingIntent.getBroadcast(context, 0, intentCancel, PendingIntent.FLAG_UPDATE_CURRENT);

        postNotification(context, title, content, contentIntent, deleteIntent);
    }

    private static void showNotificationStub(Context context, String title, String content, String activity, Bundle bundle) {
    }

    /**
     * Lights are always on. Sound and vibration follow the user's push settings: with both allowed
     * the defaults are LIGHTS | SOUND | VIBRATE, and with neither allowed only LIGHTS.
     */
    private static void postNotification(Context context, String title, String content, PendingIntent contentIntent, PendingIntent deleteIntent) {
        int defaults;
        if (SettingStore.isAllowPushVoice(context)) {
            defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND;
        } else {
            defaults = Notification.DEFAULT_LIGHTS;
        }
        if (SettingStore.isAllowPushVibrate(context)) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }

        NotificationCompat.Builder builder;
        // From API 26 a notification needs a channel. Creating one with an existing id does not
        // add a second channel, so repeating this on every post keeps a single channel.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = "custom";
            String channelName = "自定义消息";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, channelId);
        } else {
            //noinspection deprecation
            builder = new NotificationCompat.Builder(context);
        }

        builder.setWhen(System.currentTimeMillis());
        // Auto-cancel removes the notification once it is tapped, as its content intent is sent.
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setContentIntent(contentIntent);
        builder.setDeleteIntent(deleteIntent);
        builder.setDefaults(defaults);

        Notification notification = builder.build();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }
}
