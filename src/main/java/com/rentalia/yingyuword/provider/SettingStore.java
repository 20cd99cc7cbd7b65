/*
 * Stores the app's user settings as a single row, the row with _id 1, in a SQLite table named
 * "setting", and reads or writes each setting through the ContentResolver at
 * DictProvider.SETTING_URI. The SQL constants let the provider create the table, add newer columns
 * to an older table, and insert the default row; every accessor assumes that row exists. Each
 * getter queries one column of row 1 and falls back to its own default when no row comes back or
 * an exception is thrown, reporting the exception through AnalyticsHelper. Each setter updates one
 * column of row 1 and returns true only when the resolver reports at least one changed row. The
 * class keeps no mutable state of its own; every value lives in the database row.
 */
package com.rentalia.yingyuword.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.DeviceUtils;

import java.io.File;

/**
 * All members are static; each public method takes a Context only to reach its ContentResolver, so
 * every caller reads and writes the same row 1.
 */
public class SettingStore {
  /**
   * These names serve both as SQL identifiers in the statements below and as projection and
   * ContentValues keys in the accessors, so renaming one changes both the schema and the queries,
   * while tables already on disk keep the old names.
   */
  public static final String TABLE_NAME = "setting";
  public static final String COLUMN_TEXT_SIZE = "text_size";
  public static final String COLUMN_AUTO_DOWNLOAD = "auto_download";
  public static final String COLUMN_RECORD_HISTORY = "record_history";
  public static final String COLUMN_SDCARD_PATH = "sdcard_path";
  public static final String COLUMN_OPEN_NOTIFICATION_BAR = "open_notification_bar";
  public static final String COLUMN_MOBILE_ALLOW = "mobile_allow";
  /**
   * These columns are private, so outside code reaches display mode, daily word, study and push
   * flags only through the accessors in this class; the public names above can also appear in
   * provider queries written elsewhere.
   */
  private static final String COLUMN_DISPLAY_MODE = "display_mode";
  private static final String COLUMN_ALLOW_DAILY_WORD = "allow_daily_word";
  private static final String COLUMN_WORD_STUDY_HISTORY = "word_study_history";
  private static final String COLUMN_STUDY_WORD_SPEECH = "study_word_speech";
  private static final String COLUMN_STUDY_WORD_VOICE_FEEDBACK = "study_word_voice_feedback";
  private static final String COLUMN_STUDY_CATEGORY_CHOOSE = "study_category_choose";
  private static final String COLUMN_ALLOW_PUSH = "allow_push";
  private static final String COLUMN_ALLOW_PUSH_VOICE = "allow_push_voice";
  private static final String COLUMN_ALLOW_PUSH_VIBRATE = "allow_push_vibrate";
  /**
   * vb_play_config and audio_stream_cache also have ALTER statements further down, which add them
   * to tables created without them.
   */
  public static final String COLUMN_KKSSID = "kkssid";
  public static final String COLUMN_INFO = "info";
  public static final String COLUMN_VB_PLAY_CONFIG = "vb_play_config";
  public static final String COLUMN_AUDIO_STREAM_CACHE = "audio_stream_cache";

  /**
   * The schedule columns hold an on/off flag plus an hour and a minute; their defaults 0, 20 and
   * 30 appear in the ALTER statements, in the default row and as getter fallbacks, so changing a
   * default means changing it in all three places.
   */
  private static final String COLUMN_VOC_SCHEDULE_OPEN = "voc_schedule_open";
  private static final String COLUMN_VOC_SCHEDULE_HOUR = "voc_schedule_hour";
  private static final String COLUMN_VOC_SCHEDULE_MINUTE = "voc_schedule_minute";

  /**
   * Every accessor selects "_id=1", and the default insert writes this AUTOINCREMENT key
   * explicitly as 1.
   */
  private static final String ID_COLUMN = "_id";

  /**
   * Column order here fixes the position of each value in INSERT_DEFAULT_SETTING_SQL, which
   * inserts by position with no column list; a new column has to be appended here and get a value
   * at the same position there. IF NOT EXISTS lets the statement run against a database that
   * already has the table without failing.
   */
  public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS \""
      + TABLE_NAME
      + "\"( "
      + ID_COLUMN
      + " INTEGER PRIMARY KEY AUTOINCREMENT, "
      + COLUMN_SDCARD_PATH
      + " TEXT, " // 字符串
      + COLUMN_TEXT_SIZE
      + " INTEGER, " // 字符串的大小
      + COLUMN_DISPLAY_MODE
      + " INTEGER, "
      + COLUMN_AUTO_DOWNLOAD
      + " INTEGER, "// 自动下载的模式， 0为手动，1为自动
      + COLUMN_RECORD_HISTORY
      + " INTEGER, "// 记录历史的模式，0为不记录，1为记录
      + COLUMN_OPEN_NOTIFICATION_BAR
      + " INTEGER, "
      + COLUMN_MOBILE_ALLOW
      + " INTEGER, "
      + COLUMN_ALLOW_DAILY_WORD
      + " INTEGER, "
      + COLUMN_WORD_STUDY_HISTORY
      + " INTEGER, "
      + COLUMN_STUDY_WORD_SPEECH
      + " INTEGER, "
      + COLUMN_STUDY_WORD_VOICE_FEEDBACK
      + " INTEGER, "
      + COLUMN_STUDY_CATEGORY_CHOOSE
      + " INTEGER, "
      + COLUMN_ALLOW_PUSH
      + " INTEGER, "
      + COLUMN_ALLOW_PUSH_VOICE
      + " INTEGER, "
      + COLUMN_ALLOW_PUSH_VIBRATE
      + " INTEGER, "
      + COLUMN_KKSSID
      + " TEXT, "
      + COLUMN_INFO
      + " TEXT, "
      + COLUMN_VB_PLAY_CONFIG
      + " TEXT, "
      + COLUMN_AUDIO_STREAM_CACHE
      + " INTEGER, "
      + COLUMN_VOC_SCHEDULE_OPEN
      + " INTEGER, "
      + COLUMN_VOC_SCHEDULE_HOUR
      + " INTEGER, "
      + COLUMN_VOC_SCHEDULE_MINUTE + " INTEGER " + ")";

  /**
   * Upgrade statements for tables created before these columns existed; SQLite fills the new
   * column on existing rows with its DEFAULT, so an upgraded row 1 gets audio_stream_cache 0.
   * Running one of them on a table that already has the column fails with a duplicate-column
   * error, so each must run only on schemas that lack it.
   */
  public static final String ADD_VB_PLAY_CONFIG_COLUMN_SQL = "ALTER TABLE " + TABLE_NAME
      + " ADD COLUMN " + COLUMN_VB_PLAY_CONFIG + " TEXT DEFAULT \"\"";
  public static final String ADD_AUDIO_STREAM_CACHE_COLUMN_SQL = "ALTER TABLE " + TABLE_NAME
      + " ADD COLUMN " + COLUMN_AUDIO_STREAM_CACHE + " INTEGER DEFAULT 0";

  /**
   * After these three statements an upgraded settings row holds schedule off, hour 20 and minute
   * 30, the same values a fresh install gets from the default insert.
   */
  public static final String ADD_VOC_SCHEDULE_OPEN_COLUMN_SQL = "ALTER TABLE " + TABLE_NAME
      + " ADD COLUMN " + COLUMN_VOC_SCHEDULE_OPEN + " INTEGER DEFAULT 0";
  public static final String ADD_VOC_SCHEDULE_HOUR_COLUMN_SQL = "ALTER TABLE " + TABLE_NAME
      + " ADD COLUMN " + COLUMN_VOC_SCHEDULE_HOUR + " INTEGER DEFAULT 20";
  public static final String ADD_VOC_SCHEDULE_MINUTE_COLUMN_SQL = "ALTER TABLE " + TABLE_NAME
      + " ADD COLUMN " + COLUMN_VOC_SCHEDULE_MINUTE + " INTEGER DEFAULT 30";

  /**
   * Values are positional and line up one to one with the 23 columns of CREATE_TABLE_SQL: _id 1,
   * the sdcard path, text_size 1, display_mode 0, eight flags at 1 (auto_download through
   * study_word_voice_feedback), study_category_choose 0, the three push flags at 1, three strings
   * for kkssid, info and vb_play_config, audio_stream_cache 0, schedule off, 20 and 30. The path
   * is computed once, during class initialization, not each time the statement runs.
   */
  public static final String INSERT_DEFAULT_SETTING_SQL = "INSERT INTO \""
      + TABLE_NAME
      + "\" "
      + "VALUES (1,\""
      + getDefaultSdcardPath()
      + "\",1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, \"\", \"\", \"\", 0, 0, 20, 30)";

  /**
   * Only these three values pass setTextSize; getTextSize returns whatever integer is stored, and
   * TEXT_SIZE_SMALL when nothing could be read.
   */
  public static final int TEXT_SIZE_SMALL = 1;
  public static final int TEXT_SIZE_MEDIUM = 2;
  public static final int TEXT_SIZE_LARGE = 3;
  /**
   * setDisplayMode accepts exactly these two values, and getDisplayMode falls back to
   * DISPLAY_MODE_MIN.
   */
  public static final int DISPLAY_MODE_MIN = 0;
  public static final int DISPLAY_MODE_MAX = 1;

  /**
   * These match the 1 and 0 that the boolean setters store; the boolean getters treat any stored
   * value above 0 as enabled.
   */
  public static final int STATE_DISABLED = 0;
  public static final int STATE_ENABLED = 1;

  /**
   * Returns the stored text size, or TEXT_SIZE_SMALL both when the query yields no row and when it
   * throws.
   */
  public static int getTextSize(Context context) {
    String[] projection = new String[] {COLUMN_TEXT_SIZE};
    // The fixed key is written into the selection text, so the selectionArgs passed to query is
    // null; every accessor below builds the same selection.
    String selection = ID_COLUMN + "=1";
    int ret = TEXT_SIZE_SMALL;
    Cursor c = null;
    try {
      // The projection limits the cursor to this one column; the trailing nulls are the selection
      // arguments and the sort order, neither needed for a single-row lookup.
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      // A null cursor and an empty cursor both leave ret at its default, which is how a missing
      // row 1 is handled.
      if (c != null && c.getCount() > 0) {
        // Moves onto the single matching row; without it the cursor sits before the first row and
        // reading a column would fail.
        c.moveToFirst();
        // getColumnIndex gives -1 when the column is absent from the cursor, and reading index -1
        // fails; that failure lands in the catch below and ret keeps its default.
        ret = c.getInt(c.getColumnIndex(COLUMN_TEXT_SIZE));
      }
    } catch (Exception e) {
      // Element 0 of a freshly created Throwable's stack trace is the current method, so fileName
      // becomes this source file's name, a colon and the line where the Throwable was built, which
      // pinpoints the accessor that failed.
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      // The exception is reported as its toString text and then swallowed, so callers never see it
      // and just receive the default value.
      AnalyticsHelper.reportError(fileName, e.toString());
    } finally {
      // Runs on every path, including after an exception, so an open cursor is always closed; a
      // null cursor from a failed query is skipped.
      if (c != null)
        c.close();
    }
    return ret;
  }

  /**
   * Rejects any size other than the three constants before touching the database; for example 4
   * returns false and no update is made.
   */
  public static boolean setTextSize(Context context, int textSize) {
    if (textSize != TEXT_SIZE_SMALL && textSize != TEXT_SIZE_MEDIUM
        && textSize != TEXT_SIZE_LARGE)
      return false;

    // Only text_size is put, so the update changes that single column and leaves the rest of row 1
    // untouched.
    ContentValues values = new ContentValues();
    values.put(COLUMN_TEXT_SIZE, textSize);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      // update returns the number of changed rows; with the fixed key that is 1 when row 1 exists
      // and 0 when it does not.
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, values, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    // False covers three cases: a rejected value, a missing row 1, and a caught exception that
    // leaves ret at 0.
    return ret > 0;
  }

  /**
   * Same read pattern as getTextSize; returns DISPLAY_MODE_MIN when nothing is read and passes any
   * other stored integer through unchanged.
   */
  public static int getDisplayMode(Context context) {
    String[] projection = new String[] {COLUMN_DISPLAY_MODE};
    String selection = ID_COLUMN + "=1";
    int ret = DISPLAY_MODE_MIN;
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        ret = c.getInt(c.getColumnIndex(COLUMN_DISPLAY_MODE));
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    } finally {
      if (c != null)
        c.close();
    }
    return ret;
  }

  /**
   * Only 0 and 1 are accepted; for example 2 returns false at once, with no update.
   */
  public static boolean setDisplayMode(Context context, int mode) {
    if (mode != DISPLAY_MODE_MIN && mode != DISPLAY_MODE_MAX)
      return false;

    ContentValues values = new ContentValues();
    values.put(COLUMN_DISPLAY_MODE, mode);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, values, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      // This failure is reported through reportErrorWithKey with two extra key strings rather than
      // reportError; the return value is decided the same way.
      AnalyticsHelper.reportErrorWithKey(fileName, e.toString(), "error_report_provider",
          "error_provider_key_setting");
    }
    return ret > 0;
  }


  /**
   * Fallback is 0, so this returns false when the row cannot be read, while the default row stores
   * 1 for this flag.
   */
  public static boolean isAutoDownload(Context context) {
    String[] projection = new String[] {COLUMN_AUTO_DOWNLOAD};
    String selection = ID_COLUMN + "=1";
    int ret = 0;
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        ret = c.getInt(c.getColumnIndex(COLUMN_AUTO_DOWNLOAD));
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    } finally {
      if (c != null)
        c.close();
    }
    // Any positive stored value counts as true, not only 1.
    return ret > 0;
  }

  /**
   * Converts the boolean to 1 or 0, the same values the default row uses and the getters compare
   * against 0.
   */
  public static boolean setAutoDownload(Context context, boolean enable) {
    int state = enable ? 1 : 0;
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_AUTO_DOWNLOAD, state);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }

  /**
   * Fallback is 1, so this returns true when the row cannot be read, matching the 1 in the default
   * row.
   */
  public static boolean isRecordHistory(Context context) {
    String[] projection = new String[] {COLUMN_RECORD_HISTORY};
    String selection = ID_COLUMN + "=1";
    int ret = 1;
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        ret = c.getInt(c.getColumnIndex(COLUMN_RECORD_HISTORY));
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    } finally {
      if (c != null)
        c.close();
    }
    return ret > 0;
  }

  /**
   * Same update pattern as setAutoDownload, writing record_history; returns false when row 1 is
   * missing or the update throws.
   */
  public static boolean setRecordHistory(Context context, boolean enable) {
    int state = enable ? 1 : 0;
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_RECORD_HISTORY, state);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }

  /**
   * Fallback is 1, so this returns true when the row cannot be read.
   */
  public static boolean isOpenNotificationBar(Context context) {
    String[] projection = new String[] {COLUMN_OPEN_NOTIFICATION_BAR};
    String selection = ID_COLUMN + "=1";
    int ret = 1;
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        ret = c.getInt(c.getColumnIndex(COLUMN_OPEN_NOTIFICATION_BAR));
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    } finally {
      if (c != null)
        c.close();
    }
    return ret > 0;
  }

  /**
   * Writes 1 or 0 to open_notification_bar on row 1 and returns whether a row changed.
   */
  public static boolean setOpenNotificationBar(Context context, boolean isOpen) {
    int state = isOpen ? 1 : 0;
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_OPEN_NOTIFICATION_BAR, state);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }

  /**
   * Returns the stored path, or a freshly computed default when the stored value is null or empty
   * or could not be read.
   */
  public static String getSdcardPath(Context context) {
    String[] projection = new String[] {COLUMN_SDCARD_PATH};
    String selection = ID_COLUMN + "=1";
    String path = "";
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        // TextUtils.isEmpty below treats a null result from getString the same way as an empty
        // string.
        path = c.getString(c.getColumnIndex(COLUMN_SDCARD_PATH));
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    } finally {
      if (c != null)
        c.close();
    }
    // This default is computed at call time, so it can differ from the path written into the
    // default row during class initialization.
    if (TextUtils.isEmpty(path))
      return getDefaultSdcardPath();
    else
      return path;
  }

  /**
   * A null or empty path is refused with false and the stored path stays as it was, so this method
   * never writes a value that getSdcardPath would replace with the default.
   */
  public static boolean setSdcardPath(Context context, String path) {
    if (TextUtils.isEmpty(path))
      return false;
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_SDCARD_PATH, path);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }

  /**
   * 获取默认sdcard路径
   */
  private static String getDefaultSdcardPath() {
    // DeviceUtils.isScopedStorage chooses between the app-specific external files directory
    // and the shared external storage root. The value of path is used when it returns false or
    // the app-specific directory is not available.
    String path = Environment.getExternalStorageDirectory().getAbsolutePath();
    // INSERT_DEFAULT_SETTING_SQL calls this during class initialization, so the path baked into
    // the default row depends on whether AppGlobals.application has been set by then;
    // getSdcardPath calls it again later, when the result can differ.
    if (!DeviceUtils.isScopedStorage() || AppGlobals.application == null)
      return path;
    File dir = AppGlobals.application.getExternalFilesDir(null);
    return dir != null ? dir.getAbsolutePath() : path;
  }

  /**
   * Fallback is 1, so this returns true when the row cannot be read.
   */
  public static boolean isMobileAllow(Context context) {
    String[] projection = new String[] {COLUMN_MOBILE_ALLOW};
    String selection = ID_COLUMN + "=1";
    int ret = 1;
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        ret = c.getInt(c.getColumnIndex(COLUMN_MOBILE_ALLOW));
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    } finally {
      if (c != null)
        c.close();
    }
    return ret > 0;
  }

  /**
   * Writes 1 or 0 to mobile_allow on row 1 and returns whether a row changed.
   */
  public static boolean setMobileAllow(Context context, boolean allow) {
    int state = allow ? 1 : 0;
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_MOBILE_ALLOW, state);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }

  /**
   * Fallback is 1, so this returns true when the row cannot be read.
   */
  public static boolean isAllowDailyWord(Context context) {
    String[] projection = new String[] {COLUMN_ALLOW_DAILY_WORD};
    String selection = ID_COLUMN + "=1";
    int ret = 1;
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        ret = c.getInt(c.getColumnIndex(COLUMN_ALLOW_DAILY_WORD));
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    } finally {
      if (c != null)
        c.close();
    }
    return ret > 0;
  }

  /**
   * Writes 1 or 0 to allow_daily_word on row 1 and returns whether a row changed.
   */
  public static boolean setAllowDailyWord(Context context, boolean allow) {
    int state = allow ? 1 : 0;
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_ALLOW_DAILY_WORD, state);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }

  /**
   * Fallback is 1, so this returns true when the row cannot be read.
   */
  public static boolean isWordStudyHistory(Context context) {
    String[] projection = new String[] {COLUMN_WORD_STUDY_HISTORY};
    String selection = ID_COLUMN + "=1";
    int ret = 1;
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        ret = c.getInt(c.getColumnIndex(COLUMN_WORD_STUDY_HISTORY));
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    } finally {
      if (c != null)
        c.close();
    }
    return ret > 0;
  }

  public static boolean setWordStudyHistory(Context context, boolean enable) {
    // AppGlobals.setConfigured runs before the database write and whatever its outcome, so the
    // global flag follows the argument even when this method returns false.
    AppGlobals.setConfigured(enable);
    int state = enable ? 1 : 0;
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_WORD_STUDY_HISTORY, state);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }

  /**
   * Fallback is 0, so this returns false when the row cannot be read, while the default row stores
   * 1.
   */
  public static boolean isStudySpeech(Context context) {
    String[] projection = new String[] {COLUMN_STUDY_WORD_SPEECH};
    String selection = ID_COLUMN + "=1";
    int ret = 0;
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        ret = c.getInt(c.getColumnIndex(COLUMN_STUDY_WORD_SPEECH));
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    } finally {
      if (c != null)
        c.close();
    }
    return ret > 0;
  }

  /**
   * Writes 1 or 0 to study_word_speech on row 1 and returns whether a row changed.
   */
  public static boolean setStudySpeech(Context context, boolean enable) {
    int state = enable ? 1 : 0;
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_STUDY_WORD_SPEECH, state);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }

  /**
   * Fallback is 1, so this returns true when the row cannot be read.
   */
  public static boolean isStudyVoiceFeedback(Context context) {
    String[] projection = new String[] {COLUMN_STUDY_WORD_VOICE_FEEDBACK};
    String selection = ID_COLUMN + "=1";
    int ret = 1;
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        ret = c.getInt(c.getColumnIndex(COLUMN_STUDY_WORD_VOICE_FEEDBACK));
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    } finally {
      if (c != null)
        c.close();
    }
    return ret > 0;
  }

  /**
   * Writes 1 or 0 to study_word_voice_feedback on row 1 and returns whether a row changed.
   */
  public static boolean setStudyVoiceFeedback(Context context, boolean enable) {
    int state = enable ? 1 : 0;
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_STUDY_WORD_VOICE_FEEDBACK, state);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }

  /**
   * Fallback is 0, the same value the default row stores for this flag.
   */
  public static boolean isStudyCategoryChoose(Context context) {
    String[] projection = new String[] {COLUMN_STUDY_CATEGORY_CHOOSE};
    String selection = ID_COLUMN + "=1";
    int ret = 0;
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        ret = c.getInt(c.getColumnIndex(COLUMN_STUDY_CATEGORY_CHOOSE));
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    } finally {
      if (c != null)
        c.close();
    }
    return ret > 0;
  }

  /**
   * Writes 1 or 0 to study_category_choose on row 1 and returns whether a row changed.
   */
  public static boolean setStudyCategoryChoose(Context context, boolean enable) {
    int state = enable ? 1 : 0;
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_STUDY_CATEGORY_CHOOSE, state);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }

  /**
   * Keeps a boolean rather than the raw integer and starts from false, so an unreadable row
   * returns false while the default row stores 1.
   */
  public static boolean isAllowPush(Context context) {
    String[] projection = new String[] {COLUMN_ALLOW_PUSH};
    String selection = ID_COLUMN + "=1";
    boolean ret = false;
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        // Positive values map to true; 0 and negative values map to false.
        ret = c.getInt(c.getColumnIndex(COLUMN_ALLOW_PUSH)) > 0 ? true : false;
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    } finally {
      if (c != null)
        c.close();
    }
    return ret;
  }

  /**
   * Writes 1 or 0 to allow_push on row 1 and returns whether a row changed.
   */
  public static boolean setAllowPush(Context context, boolean allow) {
    int state = allow ? 1 : 0;
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_ALLOW_PUSH, state);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }

  /**
   * Same shape as isAllowPush for the allow_push_voice column; false when nothing is read.
   */
  public static boolean isAllowPushVoice(Context context) {
    String[] projection = new String[] {COLUMN_ALLOW_PUSH_VOICE};
    String selection = ID_COLUMN + "=1";
    boolean ret = false;
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        ret = c.getInt(c.getColumnIndex(COLUMN_ALLOW_PUSH_VOICE)) > 0 ? true : false;
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    } finally {
      if (c != null)
        c.close();
    }
    return ret;
  }

  /**
   * Writes 1 or 0 to allow_push_voice on row 1 and returns whether a row changed.
   */
  public static boolean setAllowPushVoice(Context context, boolean allow) {
    int state = allow ? 1 : 0;
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_ALLOW_PUSH_VOICE, state);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }

  /**
   * Same shape as isAllowPush for the allow_push_vibrate column; false when nothing is read.
   */
  public static boolean isAllowPushVibrate(Context context) {
    String[] projection = new String[] {COLUMN_ALLOW_PUSH_VIBRATE};
    String selection = ID_COLUMN + "=1";
    boolean ret = false;
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        ret = c.getInt(c.getColumnIndex(COLUMN_ALLOW_PUSH_VIBRATE)) > 0 ? true : false;
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    } finally {
      if (c != null)
        c.close();
    }
    return ret;
  }

  /**
   * Writes 1 or 0 to allow_push_vibrate on row 1 and returns whether a row changed.
   */
  public static boolean setAllowPushVibrate(Context context, boolean allow) {
    int state = allow ? 1 : 0;
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_ALLOW_PUSH_VIBRATE, state);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }

  /**
   * Returns the stored text, or "" when no row is read or the query throws.
   */
  public static String getKkssid(Context context) {
    String[] projection = new String[] {COLUMN_KKSSID};
    String selection = ID_COLUMN + "=1";
    String kkssid = "";
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        kkssid = c.getString(c.getColumnIndex(COLUMN_KKSSID));
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    } finally {
      if (c != null)
        c.close();
    }
    return kkssid;
  }

  /**
   * Null is refused with false; an empty string is accepted and written.
   */
  public static boolean setKkssid(Context context, String kkssid) {
    if (kkssid == null)
      return false;
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_KKSSID, kkssid);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }

  /**
   * Same read pattern as getKkssid for the info column, with "" as the fallback.
   */
  public static String getInfo(Context context) {
    String[] projection = new String[] {COLUMN_INFO};
    String selection = ID_COLUMN + "=1";
    String info = "";
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        info = c.getString(c.getColumnIndex(COLUMN_INFO));
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    } finally {
      if (c != null)
        c.close();
    }
    return info;
  }

  /**
   * Null is refused with false; any other string, empty included, is written to info.
   */
  public static boolean setInfo(Context context, String info) {
    if (info == null)
      return false;
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_INFO, info);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }

  /**
   * Same read pattern as getKkssid for the vb_play_config column, with "" as the fallback.
   */
  public static String getVbPlayConfig(Context context) {
    String[] projection = new String[] {COLUMN_VB_PLAY_CONFIG};
    String selection = ID_COLUMN + "=1";
    String config = "";
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        config = c.getString(c.getColumnIndex(COLUMN_VB_PLAY_CONFIG));
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    } finally {
      if (c != null)
        c.close();
    }
    return config;
  }

  /**
   * Null is refused with false; any other string is written to vb_play_config unchanged.
   */
  public static boolean setVbPlayConfig(Context context, String config) {
    if (config == null)
      return false;
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_VB_PLAY_CONFIG, config);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }

  /**
   * Fallback is 0, matching both the default row and the ALTER default for this column.
   */
  public static boolean isAudioStreamCache(Context context) {
    String[] projection = new String[] {COLUMN_AUDIO_STREAM_CACHE};
    String selection = ID_COLUMN + "=1";
    int ret = 0;
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        ret = c.getInt(c.getColumnIndex(COLUMN_AUDIO_STREAM_CACHE));
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    } finally {
      if (c != null)
        c.close();
    }
    return ret > 0;
  }

  /**
   * Writes 1 or 0 to audio_stream_cache on row 1 and returns whether a row changed.
   */
  public static boolean setAudioStreamCache(Context context, boolean enable) {
    int state = enable ? 1 : 0;
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_AUDIO_STREAM_CACHE, state);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }

  /**
   * Fallback is 0, so the schedule reads as off when the row cannot be read; failures are reported
   * with the extra keys, as in setDisplayMode.
   */
  public static boolean isVocScheduleOpen(Context context) {
    String[] projection = new String[] {COLUMN_VOC_SCHEDULE_OPEN};
    String selection = ID_COLUMN + "=1";
    int ret = 0;
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        ret = c.getInt(c.getColumnIndex(COLUMN_VOC_SCHEDULE_OPEN));
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportErrorWithKey(fileName, e.toString(), "error_report_provider",
          "error_provider_key_setting");
    } finally {
      if (c != null)
        c.close();
    }
    return ret > 0;
  }

  /**
   * Writes 1 or 0 to voc_schedule_open on row 1 and returns whether a row changed.
   */
  public static boolean setVocScheduleOpen(Context context, boolean open) {
    int state = open ? 1 : 0;
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_VOC_SCHEDULE_OPEN, state);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }

  /**
   * Fallback is 20, the same hour as the default row and the ALTER default; the stored value is
   * returned without any range check.
   */
  public static int getVocScheduleHour(Context context) {
    String[] projection = new String[] {COLUMN_VOC_SCHEDULE_HOUR};
    String selection = ID_COLUMN + "=1";
    int ret = 20;
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        ret = c.getInt(c.getColumnIndex(COLUMN_VOC_SCHEDULE_HOUR));
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportErrorWithKey(fileName, e.toString(), "error_report_provider",
          "error_provider_key_setting");
    } finally {
      if (c != null)
        c.close();
    }
    return ret;
  }

  /**
   * The hour is stored as given, with no range check; for example 25 is written and later returned
   * by getVocScheduleHour.
   */
  public static boolean setVocScheduleHour(Context context, int hour) {
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_VOC_SCHEDULE_HOUR, hour);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }

  /**
   * Fallback is 30, the same minute as the default row and the ALTER default; the stored value is
   * returned unchecked.
   */
  public static int getVocScheduleMinute(Context context) {
    String[] projection = new String[] {COLUMN_VOC_SCHEDULE_MINUTE};
    String selection = ID_COLUMN + "=1";
    int ret = 30;
    Cursor c = null;
    try {
      c =
          context.getContentResolver().query(DictProvider.SETTING_URI, projection, selection, null,
              null);
      if (c != null && c.getCount() > 0) {
        c.moveToFirst();
        ret = c.getInt(c.getColumnIndex(COLUMN_VOC_SCHEDULE_MINUTE));
      }
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportErrorWithKey(fileName, e.toString(), "error_report_provider",
          "error_provider_key_setting");
    } finally {
      if (c != null)
        c.close();
    }
    return ret;
  }

  /**
   * The minute is stored as given, with no range check, and returned by getVocScheduleMinute
   * exactly as written.
   */
  public static boolean setVocScheduleMinute(Context context, int minute) {
    ContentValues cv = new ContentValues();
    cv.put(COLUMN_VOC_SCHEDULE_MINUTE, minute);
    String where = ID_COLUMN + "=1";
    int ret = 0;
    try {
      ret =
          context.getContentResolver().update(DictProvider.SETTING_URI, cv, where,
              null);
    } catch (Exception e) {
      StackTraceElement traceElement = ((new Throwable())).getStackTrace()[0];
      String fileName = traceElement.getFileName() + ":" + traceElement.getLineNumber();
      AnalyticsHelper.reportError(fileName, e.toString());
    }
    return ret > 0;
  }
}
