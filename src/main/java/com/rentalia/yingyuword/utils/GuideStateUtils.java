/*
 * Reads and writes a few flags and one number in a private SharedPreferences file, one key each.
 * Nothing is cached here, so each getter sees the latest value this process wrote. Unset flags
 * read false and the daily word target reads 20 until setDayWordCount stores another value.
 */
package com.rentalia.yingyuword.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One-time guide and consent flags, and the daily word target of the vocabulary loop.
 */
public class GuideStateUtils {

    private static final String PREFS_NAME = "guide_state";
    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";
    private static final String KEY_GUIDE_SHOWN = "guide_shown";
    private static final String KEY_DAY_WORD_COUNT = "day_word_count";
    private static final String KEY_SCHEDULE_SUSPENDED = "schedule_suspended";

    /**
     * One of the steps 10..100 of the schedule dialog's seek bar.
     */
    private static final int DEFAULT_DAY_WORD_COUNT = 20;

    private static SharedPreferences prefs(Context context) {
        // Android hands back the same SharedPreferences instance for the same name within a
        // process, so fetching it on each access does not reload the file.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isPrivacyAgreed(Context context) {
        return prefs(context).getBoolean(KEY_PRIVACY_AGREED, false);
    }

    public static void setPrivacyAgreed(Context context, boolean agreed) {
        // apply changes memory at once and writes the file in the background, so a later read in
        // this process already sees the new value.
        prefs(context).edit().putBoolean(KEY_PRIVACY_AGREED, agreed).apply();
    }

    public static boolean isGuideShown(Context context) {
        return prefs(context).getBoolean(KEY_GUIDE_SHOWN, false);
    }

    public static void setGuideShown(Context context) {
        // Always writes true; this class never resets the flag.
        prefs(context).edit().putBoolean(KEY_GUIDE_SHOWN, true).apply();
    }

    public static int getDayWordCount(Context context) {
        return prefs(context).getInt(KEY_DAY_WORD_COUNT, DEFAULT_DAY_WORD_COUNT);
    }

    public static void setDayWordCount(Context context, int count) {
        // The count is stored as given, with no range check; the 10..100 steps come from the
        // caller.
        prefs(context).edit().putInt(KEY_DAY_WORD_COUNT, count).apply();
    }

    public static void setScheduleSuspended(Context context, boolean suspended) {
        prefs(context).edit().putBoolean(KEY_SCHEDULE_SUSPENDED, suspended).apply();
    }
}
