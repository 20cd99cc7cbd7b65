/*
 * Static lookups about any installed package by name through the PackageManager: presence,
 * signature, version, label, icon, APK path, size and install times. Each method catches every
 * exception, prints it and returns a fallback instead: false, -1, an empty string or null,
 * depending on the return type. No state is kept between calls.
 */
package com.rentalia.yingyuword.utils.a;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

import java.io.File;

public class PackageInfoUtil {
    /**
     * Installed means getPackageInfo did not throw; an unknown name throws NameNotFoundException
     * and leaves false.
     */
    public static boolean isInstalled(Context context, String packageName) {
        boolean isInstalled = false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            isInstalled = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isInstalled;

    }

    public static String getSignature(Context context, String packageName) {
        String sig = null;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Only the first signature is returned, in its character string form; the result is
            // null when the package info has no signatures.
            if (packageInfo == null
                    || packageInfo.signatures == null) {
                return null;
            }
            sig = packageInfo.signatures[0].toCharsString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sig;
    }

    public static int getVersionCode(Context context, String packageName) {
        // -1 means the lookup failed.
        int vs = -1;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            vs = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return vs;
    }

    public static String getVersionName(Context context, String packageName) {
        // Starts empty, so a failed lookup returns an empty string rather than null.
        String versionName = "";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * The label comes from the application info and is converted to a String; it is empty when the
     * lookup fails.
     */
    public static String getAppName(Context context, String packageName) {
        String appName = "";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            if (appInfo != null) {
                appName = pm.getApplicationLabel(appInfo).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * Returns the byte length of the public APK file, narrowed from long to int, so values above
     * Integer.MAX_VALUE do not fit; the result is -1 when the lookup fails.
     */
    public static int getApkSize(Context context, String packageName) {
        int size = -1;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            File apkFile = new File(ai.publicSourceDir);
            size = (int) apkFile.length();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * publicSourceDir is the path of the APK file that other apps may read.
     */
    public static String getApkPath(Context context, String packageName) {
        String path = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            path = ai.publicSourceDir;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    public static long getFirstInstallTime(Context context, String pkg) {
        long firstInstallTime = -1;
        PackageInfo packageInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(pkg, 0);
            // firstInstallTime, in milliseconds since the epoch, exists from API level 9, so older
            // devices keep -1.
            if (Build.VERSION.SDK_INT > 8) {
                firstInstallTime = packageInfo.firstInstallTime;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return firstInstallTime;
    }

    public static long getLastUpdateTime(Context context, String pkg) {
        // Before API level 9 there is no lastUpdateTime, so the APK file's modification time is
        // used instead.
        if (Build.VERSION.SDK_INT <= 8) {
            return getApkLastModified(context, pkg);
        }
        long lastUpdateTime = -1;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(pkg, 0);
            lastUpdateTime = packageInfo.lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lastUpdateTime;
    }

    /**
     * Returns the package's icon Drawable, or null when the lookup throws.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        Drawable d = null;
        try {
            PackageManager manager = context.getPackageManager();
            d = manager.getApplicationIcon(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }

    /**
     * Same lookup as PackageManager.getPackageInfo with no flags, returning null on failure.
     */
    public static PackageInfo getPackageInfo2(Context context, String packageName) {

        PackageInfo packageInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            packageInfo = pm.getPackageInfo(packageName, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageInfo;
    }

    public static ApplicationInfo getApplicationInfo2(Context context, String packageName) {

        ApplicationInfo appInfo = null;
        try {
            PackageManager pm = context.getPackageManager();
            // Passes a flags value with every bit set.
            appInfo = pm.getApplicationInfo(packageName, 0xFFFFFFFF);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appInfo;
    }

    /**
     * File.lastModified gives milliseconds since the epoch, or 0 when the file cannot be read; -1
     * comes only from the lookup itself throwing.
     */
    private static long getApkLastModified(Context context, String packageName) {
        long lastModified = -1;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            File apkFile = new File(ai.publicSourceDir);
            lastModified = apkFile.lastModified();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastModified;
    }
}
