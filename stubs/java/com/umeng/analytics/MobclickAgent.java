/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent, which no registry serves. Events and
 * page visits are written to the Android log; nothing is sent anywhere.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    /**
     * Umeng's PageMode also has AUTO, MANUAL and LEGACY_MANUAL.
     */
    public enum PageMode {
        LEGACY_AUTO
    }

    public static void setPageCollectionMode(PageMode mode) {
        Log.i(TAG, "page mode " + mode);
    }

    public static void setCatchUncaughtExceptions(boolean enabled) {
        Log.i(TAG, "catch uncaught exceptions " + enabled);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "resume " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause " + context.getClass().getName());
    }

    public static void onEvent(Context context, String eventId) {
        Log.i(TAG, "event " + eventId);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        Log.i(TAG, "event " + eventId + " " + params);
    }
}
