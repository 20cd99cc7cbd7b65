/*
 * Shared helpers for push handling: an analytics event stamped with the current hour, and a small
 * log of recent message ids used to skip duplicates. The log is the file kkpush_share in the app's
 * internal files directory, with one id per line. recordIfAbsent reports whether an id is already
 * there and otherwise appends it, keeping only the newest lines. I/O failures are reported through
 * AnalyticsHelper.reportError and are not thrown to callers.
 */
package com.rentalia.yingyuword.push;

import android.content.Context;
import android.text.TextUtils;

import com.rentalia.yingyuword.analytics.AnalyticsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class PushRecordHelper {
    public static final String TAG = "PushTag";
    // 追加新记录时保留的旧记录行数
    private static final int MAX_KEPT_LINES = 3;

    /**
     * Minutes and seconds are dropped so that events group by hour: a call at 14:37 on day 5 of
     * month 3 logs '<year>-3-5 14:00:00'.
     */
    public static void recordPushTime(Context context, String eventValue) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String time = String.format("%d-%d-%d %d:00:00", year, month, day, hour);
        AnalyticsHelper.logEventWithParam(context, eventValue, "push_time_key", time);
    }

    /**
     * 记录是否存在，防止重复通知
     */
    public static boolean recordIfAbsent(Context context, String id) {
        // Returns true only when the id is already recorded. An empty id returns false without
        // touching the file.
        if (TextUtils.isEmpty(id)) {
            return false;
        }

        String dir = context.getFilesDir().getPath();
        ensureDirectory(dir);
        File file = new File(dir + "/kkpush_share");
        // A missing or zero-length file cannot hold a duplicate, so the id becomes the first
        // record and is reported as new (false).
        if (file.exists() && file.length() > 0) {
            return appendUniqueLine(file, id);
        } else {
            // 文件不存在或为空，直接写入
            writeRecord(file, id);
            return false;
        }
    }

    private static void ensureDirectory(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Overwrites the file with just this id and a newline. Errors are reported under a file:line
     * key taken from the current stack frame instead of being thrown.
     */
    private static void writeRecord(File f, String id) {
        StringBuffer sb = new StringBuffer();
        sb.append(id);
        sb.append("\n");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
            fos.write(sb.toString().getBytes());
            fos.flush();
        } catch (Exception e) {
            StackTraceElement ele = new Throwable().getStackTrace()[0];
            String key = ele.getFileName() + ":" + ele.getLineNumber();
            AnalyticsHelper.reportError(
                    key,
                    e.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ie) {
                    StackTraceElement ele = new Throwable().getStackTrace()[0];
                    String key = ele.getFileName() + ":" + ele.getLineNumber();
                    AnalyticsHelper.reportError(
                            key,
                            ie.toString());
                }
            }
        }
    }

    /**
     * Reads the whole file into one buffer and splits it into lines, returning true on a match.
     * Otherwise it rewrites the file with the kept lines plus the new id and returns false. Any
     * exception also yields false after being reported, so the caller treats the id as new.
     */
    private static boolean appendUniqueLine(File f, String id) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            byte[] buf = new byte[(int) f.length()];
            fis = new FileInputStream(f);
            int len = fis.read(buf, 0, buf.length);
            if (-1 != len) {
                String str = new String(buf, "UTF-8");
                if (!TextUtils.isEmpty(str)) {
                    // split drops the trailing empty string left by the final newline, so 'a\nb\n'
                    // yields two ids.
                    String[] ids = str.split("\n");
                    if (containsLine(ids, id)) {
                        return true;
                    }
                    StringBuffer sb = new StringBuffer();
                    // The newest MAX_KEPT_LINES old lines are kept and the new id is added after
                    // them, so the file holds at most four lines; older ids are dropped.
                    if (ids.length >= MAX_KEPT_LINES) {
                        for (int i = ids.length - MAX_KEPT_LINES; i < ids.length; i++) {
                            sb.append(ids[i]).append("\n");
                        }
                    } else {
                        // With fewer than MAX_KEPT_LINES lines, the original text is kept whole;
                        // it already ends in a newline.
                        sb.append(str);
                    }

                    sb.append(id).append("\n");

                    fos = new FileOutputStream(f);
                    fos.write(sb.toString().getBytes());
                    fos.flush();
                    return false;
                }
            }
            return false;
        } catch (Exception e) {
            StackTraceElement ele = new Throwable().getStackTrace()[0];
            String key = ele.getFileName() + ":" + ele.getLineNumber();
            AnalyticsHelper.reportError(
                    key,
                    e.toString());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException ie) {
                StackTraceElement ele = new Throwable().getStackTrace()[0];
                String key = ele.getFileName() + ":" + ele.getLineNumber();
                AnalyticsHelper.reportError(
                        key,
                        ie.toString());
            }

        }

        return false;
    }

    /**
     * The comparison ignores case, so 'ABC' matches a stored 'abc'.
     */
    private static boolean containsLine(String[] ids, String id) {
        for (String s : ids) {
            if (s.equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

}
