/*
 * Wraps the Umeng SDK: initAnalytics sets it up once at application start, and the other static
 * methods pass activity lifecycle calls, custom events and error text on to MobclickAgent. Every
 * track, log and report method returns at once when DebugUtils.isDebuggable() is true, so debug
 * builds send nothing, while initAnalytics runs in both modes. Event ids and map keys come from
 * EventKeys. Error reports build their text from AppGlobals, so AppGlobals must be filled in
 * before reportError or reportErrorWithKey runs.
 */
package com.rentalia.yingyuword.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.DebugUtils;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {
    /**
     * Both constants go straight into UMConfigure.init, together with the channel string from
     * DeviceUtils.getChannel.
     */
    public static final String UMENG_APP_KEY = "YOUR_UMENG_APP_KEY";
    public static final String UMENG_MESSAGE_SECRET = "YOUR_UMENG_MESSAGE_SECRET";

    /**
     * Call this once with the Application before any other method here, because they all go
     * through MobclickAgent.
     */
    public static void initAnalytics(Application app) {
        //友盟普通统计
        UMConfigure.init(app, UMENG_APP_KEY, DeviceUtils.getChannel(app),
                UMConfigure.DEVICE_TYPE_PHONE, UMENG_MESSAGE_SECRET);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.LEGACY_AUTO);

        // In debug builds the SDK's own uncaught-exception capture is turned off and its logging
        // turned on. The device description from DeviceInfo is written to logcat under the tag
        // "Report".
        if(DebugUtils.isDebuggable()) {
            MobclickAgent.setCatchUncaughtExceptions(false);
            UMConfigure.setLogEnabled(true);
            String deviceInfo = DeviceInfo.getDeviceInfo(app);
            Log.d("Report", "DeviceInfo:" + deviceInfo);
        }
    }

    /**
     * Pairs with trackActivityPause for the same activity. Besides the SDK session call, it
     * records an extra activity_resume event through logEvent. trackResume below does exactly the
     * same.
     */
    public static void trackActivityResume(Activity activity) {
        if(DebugUtils.isDebuggable()) {
            return;
        }
        MobclickAgent.onResume(activity);
        logEvent(activity, EventKeys.activityResume);
    }

    public static void trackActivityPause(Activity activity) {
        if(DebugUtils.isDebuggable()) {
            return;
        }
        MobclickAgent.onPause(activity);
        logEvent(activity, EventKeys.activityPause);
    }

    public static void trackResume(Activity activity) {
        if(DebugUtils.isDebuggable()) {
            return;
        }
        MobclickAgent.onResume(activity);
        logEvent(activity, EventKeys.activityResume);
    }

    public static void trackPause(Activity activity) {
        if(DebugUtils.isDebuggable()) {
            return;
        }
        MobclickAgent.onPause(activity);
        logEvent(activity, EventKeys.activityPause);
    }

    public static void logEvent(Context context, String id) {
        if(DebugUtils.isDebuggable()) {
            return;
        }
        MobclickAgent.onEvent(context, id);
    }
    
    public static void logEventWithParam(Context context, String id, String key, String value) {
        if(DebugUtils.isDebuggable()) {
            return;
        }
        // Each call builds a new map holding the single key/value pair.
        Map<String, String> param = new HashMap<String, String>();
        param.put(key, value);
        MobclickAgent.onEvent(context, id, param);
    }

    public static void logEventWith2Params(Context context, String id,
            String key1, String value1, String key2, String value2) {
        if(DebugUtils.isDebuggable()) {
            return;
        }
        // If key1 equals key2, the second put overwrites the first, so only one pair is sent.
        Map<String, String> param = new HashMap<String, String>();
        param.put(key1, value1);
        param.put(key2, value2);
        MobclickAgent.onEvent(context, id, param);
    }

    public static void logEventWith3Params(Context context, String id,
            String key1, String value1, String key2, String value2,
            String key3, String value3) {
        if(DebugUtils.isDebuggable()) {
            return;
        }
        Map<String, String> param = new HashMap<String, String>();
        param.put(key1, value1);
        param.put(key2, value2);
        param.put(key3, value3);
        MobclickAgent.onEvent(context, id, param);
    }
    
    public static void reportError(String tag, String reason) {
        if(DebugUtils.isDebuggable()) {
            return;
        }
        String versionName = AppGlobals.appName;
        // Worked example: appName "1.2" and pageSize 30 give "1.2(R30)". With tag "Db" and reason
        // "open failed", the value sent under errorReportKey in event errorReport3 is "Db
        // 1.2(R30): open failed".
        String version = versionName + "(R" + AppGlobals.pageSize + ")";
        Map<String, String> param = new HashMap<String, String>();
        param.put(EventKeys.errorReportKey, tag + " " + version + ": " + reason);
        // Uses AppGlobals.application instead of a caller context, so it can be called from code
        // that has no Context.
        MobclickAgent.onEvent(AppGlobals.application, EventKeys.errorReport3, param);
    }

    public static void reportErrorWithKey(String tag, String reason, String eventId, String key) {
        if(DebugUtils.isDebuggable()) {
            return;
        }
        String versionName = AppGlobals.appName;
        String version = versionName + "(R" + AppGlobals.pageSize + ")";
        Map<String, String> param = new HashMap<String, String>();
        // Builds the same text as reportError, but the caller chooses both the event id and the
        // map key.
        param.put(key, tag + " " + version + ": " + reason);
        MobclickAgent.onEvent(AppGlobals.application, eventId, param);
    }
 }
