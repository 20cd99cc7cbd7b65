package com.rentalia.yingyuword.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide string cache kept in SharedPreferences; a missing key reads as null.
 */
public class PreferenceStore {

    private static final String PREFS_NAME = "preference_store";

    private static PreferenceStore instance;

    /**
     * Only the application context is kept, so the static instance holds no activity.
     */
    private final Context context;
    private final SharedPreferences preferences;

    private PreferenceStore(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One store per application object, so a new application never reads through an old one.
     */
    public static synchronized PreferenceStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Compared by reference: a different application object, as in a fresh test run, gets a
        // fresh store.
        if (instance == null || instance.context != app) {
            instance = new PreferenceStore(app);
        }
        return instance;
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void putString(String key, String value) {
        // A null value removes the key, so a later getString gives null.
        preferences.edit().putString(key, value).apply();
    }
}
