/*
 * Keeps one on/off switch for an app list in SharedPreferences and refreshes it from a remote
 * config endpoint. fetchAppConfig returns at once when there is no connection. Otherwise it
 * fetches and parses the JSON on a new background thread and stores the integer key it finds.
 * isAppListEnabled reads the stored key: a value above zero means enabled, and a missing value
 * counts as zero.
 */
package com.rentalia.yingyuword.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.rentalia.yingyuword.net.bean.AppConfigInfo;

public class AppListConfig {
    private static final String PREFS_NAME = "app_list_config_name";
    private static final String KEY_APP_LIST = "app_key";

    private static final String CONFIG_URL = "http://api.example/api/config/get.do?app=yingyuword&key=open_app_list";

    public static boolean isAppListEnabled(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        int key = settings.getInt(KEY_APP_LIST, 0);
        return key > 0;
    }

    private static void saveAppKey(Context context, int key) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_APP_LIST, key);
        editor.apply();
    }

    public static void fetchAppConfig(final Context context) {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return;
        }

        Thread t = new Thread() {
            @Override
            public void run() {
                ValueHolder<String> state = new ValueHolder<>(null);
                int code = DeviceUtils.requestUrl(CONFIG_URL, state);
                // A non-200 status or an empty body leaves the previously stored key unchanged.
                if (code != 200 || TextUtils.isEmpty(state.value)) {
                    return;
                }
                String jsonData = state.value;
                try {
                    // Any parse error is swallowed by the empty catch below, so the previous key
                    // stays in effect.
                    AppConfigInfo info = new com.google.gson.Gson().fromJson(jsonData, AppConfigInfo.class);
                    if (info.data != null) {
                        saveAppKey(context, info.data.key);
                    }
                } catch (Exception e) {
                }
            }
        };
        t.start();
    }
}
