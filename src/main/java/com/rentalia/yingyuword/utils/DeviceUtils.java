/*
 * Stateless static helpers: each call asks the Context or platform it is given afresh and keeps
 * nothing between calls. The process checks search ActivityManager's list for this process id, and
 * the space checks ask the file system on each call. requestUrl blocks its thread for up to its
 * connect and read timeouts, and the platform refuses network input and output on the main thread,
 * so it belongs on a worker thread.
 */
package com.rentalia.yingyuword.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.rentalia.yingyuword.provider.SettingStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Static helpers over the device: process, storage, screen, resources, plain HTTP and dates.
 */
public class DeviceUtils {

    private static final String TAG = "DeviceUtils";

    /**
     * Set (e.g. "http://127.0.0.1:8999/"), it takes the place of the scheme, host and port of
     * every URL requestUrl fetches.
     */
    private static final String SERVER_PROPERTY = "yingyuword.server";

    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == Process.myPid()) {
                    // The default process is named after the package, so a secondary process such
                    // as "pkg:remote" gives false. When the list is null or lacks this id, the
                    // answer is true.
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        return true;
    }

    public static boolean isAppForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == Process.myPid()) {
                    // Only IMPORTANCE_FOREGROUND counts; any other importance gives false, as does
                    // a missing entry.
                    return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry; className must be the fully qualified name that
        // ComponentName.getClassName returns.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        if (services != null) {
            for (ActivityManager.RunningServiceInfo info : services) {
                if (className.equals(info.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The manifest meta-data UMENG_CHANNEL; never null, empty when the manifest has none.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("UMENG_CHANNEL") != null) {
                // The value is read as an Object and passed through String.valueOf, so a channel
                // written in the manifest as a number still comes back as text.
                return String.valueOf(info.metaData.get("UMENG_CHANNEL"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
        }
        return "";
    }

    public static boolean hasExternalStorage() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and gives
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * From Android 10 the app keeps its files in its own external directory and needs no storage
     * permission.
     */
    public static boolean isScopedStorage() {
        return Build.VERSION.SDK_INT >= 29;
    }

    /**
     * Bytes free where the app keeps its files (the path SettingStore holds).
     */
    public static long getAvailableSpace(Context context) {
        // File.getUsableSpace gives 0 when the stored path names no partition, for example when it
        // does not exist.
        return new File(SettingStore.getSdcardPath(context)).getUsableSpace();
    }

    public static long getInnerAvailableBytes() {
        return Environment.getDataDirectory().getUsableSpace();
    }

    public static long getInnerTotalBytes() {
        return Environment.getDataDirectory().getTotalSpace();
    }

    public static long getExternalAvailableBytes(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and that case reads
        // as 0 bytes.
        return dir == null ? 0 : dir.getUsableSpace();
    }

    public static long getExternalTotalBytes() {
        return Environment.getExternalStorageDirectory().getTotalSpace();
    }

    /**
     * For example 1536 bytes with 2 decimals is "1.50 KB".
     */
    public static String formatSize(long bytes, int decimals) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double size = bytes;
        int unit = 0;
        // Divides by 1024 while the size is at least 1024 and a larger unit remains: 3221225472
        // bytes with 1 decimal goes to 3145728 KB, then 3072 MB, then "3.0 GB". Past TB the size
        // stays in TB, so it can read "2048.0 TB"; below 1024 it stays in B, so 500 bytes with 2
        // decimals gives "500.00 B".
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Locale.US keeps the point as the decimal mark whatever the device language.
        return String.format(Locale.US, "%." + decimals + "f %s", size, units[unit]);
    }

    public static void handleStoragePermissionDenied(Activity activity) {
        Log.w(TAG, "storage permission denied in " + activity.getClass().getSimpleName());
    }

    /**
     * The file path behind a media content URI, or null when the provider gives none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // A file URI already carries its path. Any other URI is asked for the DATA column of its
        // first row.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
            // The cursor is closed whether or not a row came back.
            cursor.close();
        }
        return path;
    }

    /**
     * Copies everything, then closes both streams.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Each write takes only the count just read, so a short final read copies no stale
                // bytes left in the buffer.
                out.write(buffer, 0, count);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimen, and the height is then 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The string named after a part of speech: "n." and "n" both give R.string.pos_n, "vt.&vi."
     * gives pos_vt__vi (dots dropped, other non-word characters made '_').
     */
    public static int getStringResId(Context context, String pos) {
        // For "adj. & n." the dots go first, giving "adj & n", and then the two spaces and '&'
        // each become '_', so the name is pos_adj___n. The result is 0 when no string has that
        // name, and callers must treat 0 as not found.
        String name = "pos_" + pos.replace(".", "").replaceAll("\\W", "_");
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    /**
     * Blocking GET. Returns the HTTP status (-1 when the request fails) and puts the body of a
     * successful response into out.value.
     */
    public static int requestUrl(String url, ValueHolder<String> out) {
        // A system property, not a stored setting, so it is read on every call and holds for the
        // whole process.
        String server = System.getProperty(SERVER_PROPERTY);
        if (!TextUtils.isEmpty(server)) {
            String base = server.endsWith("/") ? server : server + "/";
            // The pattern cuts the scheme, host, optional port and one following slash. base
            // always ends in '/', so the rest of the path joins it with exactly one slash.
            // quoteReplacement keeps any '$' or '\' in base literal. A URL with no scheme does not
            // match and is left unchanged.
            url = url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://[^/?#]*/?", Matcher.quoteReplacement(base));
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting waits at most 10 s and each read at most 30 s; a timeout is an
            // IOException and so ends in -1.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            // Only a 2xx status reads the body. Any other code is returned with out.value left as
            // it was.
            if (code >= 200 && code < 300) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                copyStream(conn.getInputStream(), body);
                // The body is decoded as UTF-8, whatever charset the server names.
                out.value = body.toString("UTF-8");
            }
            return code;
        } catch (IOException e) {
            Log.w(TAG, "GET " + url + " failed", e);
            return -1;
        } finally {
            if (conn != null) {
                // Runs on every path, the error paths included, so the connection is always
                // released.
                conn.disconnect();
            }
        }
    }

    public static String formatDate(long ms) {
        // A new formatter on each call, so no SimpleDateFormat is shared across threads; the date
        // follows the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(ms));
    }

    public static String formatTime(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(ms));
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets code further up the stack see the interrupt; the
            // sleep has then ended early.
            Thread.currentThread().interrupt();
        }
    }

    public static void openMarketRating(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app for market: URIs this only logs, so the tap does nothing.
            Log.w(TAG, "no app store", e);
        }
    }

    public static void openNotificationSettings(Activity activity) {
        Intent intent;
        // From API 26 the app's own notification screen takes the package as an extra; older
        // versions open the app details screen instead.
        if (Build.VERSION.SDK_INT >= 26) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName()));
        }
        activity.startActivity(intent);
    }

    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
