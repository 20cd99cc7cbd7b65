package com.rentalia.yingyuword.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Debug flag of the running build, and asserts that only log: every caller carries on after them.
 */
public class DebugUtils {

    private static final String TAG = "DebugUtils";

    /**
     * False until initDebugFlag runs, so call that early in startup.
     */
    private static boolean debuggable;

    /**
     * Takes the flag from the installed package (android:debuggable), so it follows the build.
     */
    public static void initDebugFlag(Context context) {
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

    public static void assertUnreachable() {
        assertUnreachableWithMessage("unreachable");
    }

    public static void assertUnreachableWithCode(int code) {
        assertUnreachableWithMessage("unreachable, code " + code);
    }

    public static void assertUnreachableWithMessage(String message) {
        // The Throwable only puts the caller's stack trace in the log. Nothing is thrown.
        Log.e(TAG, message, new Throwable());
    }
}
