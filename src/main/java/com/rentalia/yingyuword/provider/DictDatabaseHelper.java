/*
 * Owns the app's SQLite database. It creates the setting, search-history and word-study-history
 * tables, migrates version 1 schemas to version 2, and wipes the file when a lower version is
 * requested. Its insert2, query, delete2, update2 and replace2 wrappers each run one SQLite call
 * on the connection from getWritableDatabase or getReadableDatabase. Each catches any exception,
 * reports it through AnalyticsHelper, and returns 0 or a null cursor instead of throwing, so
 * callers must treat those values as failure.
 */
package com.rentalia.yingyuword.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.rentalia.yingyuword.analytics.AnalyticsHelper;

public class DictDatabaseHelper extends SQLiteOpenHelper{

    private static final String TAG = "DictDataBaseHelper";

    // 数据库名字
    public static final String DATABASE_NAME = "yingyuword.db";

    //数据库版本号
    public static final int  DATABASE_VERSION = 2;

    private Context context;

    /**
     * One builder reused by every query call; its table is set anew each time.
     */
    private SQLiteQueryBuilder queryBuilder;

    public DictDatabaseHelper(Context context, String name, int version) {

        super(context, name, null, version);

        this.context = context;
        queryBuilder = new SQLiteQueryBuilder();
    }

    /**
     * Runs when the database file does not exist. The setting table's create statement already
     * holds the columns that onUpgrade adds for version 2, so a fresh install never passes through
     * onUpgrade. Any new column must be added both here and in onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        //设置
        db.execSQL("CREATE TABLE IF NOT EXISTS \"setting\"( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "sdcard_path TEXT, text_size INTEGER, display_mode INTEGER, auto_download INTEGER, "
                + "record_history INTEGER, open_notification_bar INTEGER, mobile_allow INTEGER, "
                + "allow_daily_word INTEGER, word_study_history INTEGER, study_word_speech INTEGER, "
                + "study_word_voice_feedback INTEGER, study_category_choose INTEGER, allow_push INTEGER, "
                + "allow_push_voice INTEGER, allow_push_vibrate INTEGER, kkssid TEXT, info TEXT, "
                + "vb_play_config TEXT, audio_stream_cache INTEGER, voc_schedule_open INTEGER, "
                + "voc_schedule_hour INTEGER, voc_schedule_minute INTEGER )");
        // Seeds the default settings row right after the table exists, using the statement from
        // SettingStore.
        db.execSQL(SettingStore.INSERT_DEFAULT_SETTING_SQL);


        //搜索历史
        db.execSQL(SearchHistory.CREATE_TABLE_SQL);

        //单词学习记录
        db.execSQL("CREATE TABLE IF NOT EXISTS \"word_study_history\"( _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "word_id INTEGER, word TEXT, evo TEXT, evo_audio TEXT, avo TEXT, avo_audio TEXT, "
                + "word_trans TEXT, sentences TEXT, time TEXT, rsv_a TEXT, rsv_b TEXT, rsv_c TEXT)");
    }

    /**
     * Only a start version of 1 is handled, which with DATABASE_VERSION at 2 is the only upgrade
     * path. The ALTER defaults, such as hour 20 and minute 30, fill the new columns on the
     * existing settings row.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // When asked to move to a lower version, the database file is deleted and no migration
        // runs.
        if (oldVersion > newVersion) {
            context.deleteDatabase(DATABASE_NAME);
            return;
        }

        if (oldVersion == 1)
        {
            //从1升到2，需要新增的字段
            db.execSQL("ALTER TABLE setting ADD COLUMN vb_play_config"
                    + " TEXT DEFAULT \"\"");
            db.execSQL("ALTER TABLE setting ADD COLUMN audio_stream_cache"
                    +" INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE setting ADD COLUMN voc_schedule_open"
                    +" INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE setting ADD COLUMN voc_schedule_hour"
                    +" INTEGER DEFAULT 20");
            db.execSQL("ALTER TABLE setting ADD COLUMN voc_schedule_minute"
                    +" INTEGER DEFAULT 30");
        }
    }

    /**
     * Deletes the whole database file, so all stored settings and history are lost.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        context.deleteDatabase(DATABASE_NAME);
    }

    public long insert2(String tableName, ContentValues values) {
        long lrtn = 0;
        try {
            lrtn = getWritableDatabase().insert(tableName, null,
                    values);
        } catch (Exception e) {
            // Index 0 of a fresh Throwable's stack is this method itself, so the report names this
            // file and line, not the caller.
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(stack.getFileName() + ":"
                    + stack.getLineNumber(), e.toString());
        }
        // Returns 0 when an exception was caught. SQLiteDatabase.insert itself returns -1 on a
        // failed insert without throwing.
        return lrtn;
    }

    /**
     * Returns null when the query throws, so callers must null-check the cursor.
     */
    public Cursor query(String table, String[] projection,
                        String selection, String[] selectionArgs, String groupBy,
                        String having, String sortOrder, String limit) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        queryBuilder.setTables(table);
        try {
            cursor = queryBuilder.query(db, projection, selection, selectionArgs,
                    groupBy, having, sortOrder, limit);
        } catch (Exception e) {
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(stack.getFileName() + ":"
                    + stack.getLineNumber(), e.toString());
        }
        return cursor;
    }

    /**
     * Returns the number of rows removed, or 0 after a caught exception.
     */
    public int delete2(String table, String selection,
                       String[] selectionArgs) {
        int lrtn = 0;
        try {
            lrtn = getWritableDatabase().delete(table, selection,
                    selectionArgs);
        } catch (Exception e) {
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(stack.getFileName() + ":"
                    + stack.getLineNumber(), e.toString());
        }
        return lrtn;
    }

    public int update2(String table, ContentValues values,
                       String selection, String[] selectionArgs) {
        int lrtn = 0;
        try {
            lrtn = getWritableDatabase().update(table, values,
                    selection, selectionArgs);
        } catch (Exception e) {
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(stack.getFileName() + ":"
                    + stack.getLineNumber(), e.toString());
        }
        return lrtn;
    }

    /**
     * Inserts the row, or replaces an existing row that conflicts on a unique or primary key.
     * Returns the row id, or 0 after a caught exception.
     */
    public long replace2(String table, ContentValues values) {
        long lrtn = 0;
        try {
            lrtn = getWritableDatabase().replace(table ,null, values);
        } catch (Exception e) {
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(stack.getFileName() + ":"
                    + stack.getLineNumber(), e.toString());
        }
        return lrtn;
    }



}
