/*
 * Exposes the three tables of DictDatabaseHelper through content URIs under one authority. Each
 * query, insert, delete and update maps its URI to a table name with getTableName and hands the
 * work to the helper's wrapper methods. The three write calls then notify observers of the URI.
 * URIs that match no table yield a null cursor, a null insert result or 0 rows, and never reach
 * the database.
 */
package com.rentalia.yingyuword.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.rentalia.yingyuword.utils.DebugUtils;

public class DictProvider extends ContentProvider{

    private static final String AUTHORITY = "com.rentalia.yingyuword";

    private static final int MATCH_SETTING = 1;
    private static final int MATCH_SEARCH_HISTORY = 2;
    private static final int MATCH_WORD_STUDY_HISTORY = 3;

    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY + "/");

    public static final Uri SETTING_URI = Uri.parse(BASE_URI.toString() +
            "setting");

    public static final Uri SEARCH_HISTORY_URI = Uri.parse(BASE_URI.toString() +
            SearchHistory.TABLE_NAME);

    public static final Uri WORD_STUDY_HISTORY_URI = Uri.parse(BASE_URI.toString() +
            "word_study_history");

    /**
     * Maps each content URI path to one of the MATCH constants; any other path yields NO_MATCH.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Created lazily in onCreate. The system makes one provider per process, so one helper serves
     * the whole app.
     */
    private volatile DictDatabaseHelper databaseHelper = null;

    /**
     * These paths must stay equal to the literal table names returned by getTableName and used in
     * the public URIs.
     */
    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "setting", MATCH_SETTING);
        uriMatcher.addURI(AUTHORITY, SearchHistory.TABLE_NAME, MATCH_SEARCH_HISTORY);
        uriMatcher.addURI(AUTHORITY, "word_study_history", MATCH_WORD_STUDY_HISTORY);

    }

    /**
     * Returns true so the system treats the provider as loaded. Constructing the helper opens no
     * database; the file is opened on the first read or write.
     */
    @Override
    public boolean onCreate()
    {
        if (databaseHelper == null)
            databaseHelper = new DictDatabaseHelper(getContext(),DictDatabaseHelper.DATABASE_NAME,
                    DictDatabaseHelper.DATABASE_VERSION);

        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder)
    {
        String tableName = getTableName(uri);

        Cursor cursor = null;

        if (!TextUtils.isEmpty(tableName))
            cursor = databaseHelper.query(tableName, projection, selection, selectionArgs,
                    null,null,sortOrder,null);
        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {

        String tableName = getTableName(uri);

        if (TextUtils.isEmpty(tableName))
            return null;

        long rowid = databaseHelper.insert2(tableName, values);

        Uri result = null;

        // The helper returns 0 after a caught exception and SQLite returns -1 on failure, so only
        // a positive row id produces a URI such as .../search_history/42.
        if (rowid > 0)
        {
            result = ContentUris.withAppendedId(uri, rowid);
        }

        // Observers are notified even when the insert failed.
        getContext().getContentResolver().notifyChange(uri, null);

        return result;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        String tableName = getTableName(uri);

        if (TextUtils.isEmpty(tableName))
            return 0;

        int row = databaseHelper.delete2(tableName, selection, selectionArgs);

       // Observers are notified regardless of how many rows were removed.
       getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        String tableName = getTableName(uri);

        if (TextUtils.isEmpty(tableName))
            return 0;

        int row = databaseHelper.update2(tableName, values, selection, selectionArgs);

        getContext().getContentResolver().notifyChange(uri, null);
        return row;
    }

    /**
     * For an unmatched URI, passes the match code to DebugUtils and returns null, which the
     * callers use to skip the database.
     */
    private String getTableName(Uri uri)
    {
        int flag = uriMatcher.match(uri);

        String tableName = null;

        switch (flag)
        {
            case MATCH_SETTING:
                tableName = "setting";
                break;
            case MATCH_SEARCH_HISTORY:
                tableName = SearchHistory.TABLE_NAME;
                break;
            case MATCH_WORD_STUDY_HISTORY:
                tableName = "word_study_history";
                break;
            default:
                DebugUtils.assertUnreachableWithCode(flag);
                break;
        }

        return tableName;
    }
}
