/*
 * Holds process-wide static state: the Application references, identity strings, flags, paging
 * numbers and two lazily filled values. The cache directory path and the configured flag are each
 * read from SettingStore on first access and then kept unless a setter replaces them. Both reads
 * need application to be set first.
 */
package com.rentalia.yingyuword.utils;

import android.app.Application;
import android.text.TextUtils;

import com.rentalia.yingyuword.DictApplication;
import com.rentalia.yingyuword.provider.SettingStore;

public class AppGlobals {
    public static Application application;
    public static DictApplication dictApplication;
    public static String appName;
    public static String userAgent;
    /**
     * -1 means the setting has not been read yet; 0 and 1 stand for false and true.
     */
    public static int configuredState = -1;

    public static boolean enabled;

    public static boolean debugEnabled;

    private static String cacheDirPath;

    public static int pageIndex;
    public static int maxItems;
    public static int minItems;
    public static int pageSize;

    public static String getCacheDirPath() {
        if (TextUtils.isEmpty(cacheDirPath)) {
            cacheDirPath = SettingStore.getSdcardPath(application) + "/kkyingyuword/";
        }
        return cacheDirPath;
    }

    public static void setCacheDirPath(String cacheDirPath) {
        AppGlobals.cacheDirPath = cacheDirPath;
    }

    public static boolean isConfigured() {
        if (configuredState == -1) {
            configuredState = SettingStore.isWordStudyHistory(application) ? 1 : 0;
        }
        return configuredState == 1;
    }

    public static void setConfigured(boolean configured) {
        configuredState = configured ? 1 : 0;
    }
}
