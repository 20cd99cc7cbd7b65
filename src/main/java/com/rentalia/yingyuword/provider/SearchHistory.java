/*
 * Keeps the history of looked-up words and sentences in the search_history table, reached only
 * through DictProvider's content URI. save first asks exists whether the same string and type are
 * present. If so, update refreshes that entry's detail and time; otherwise trimOldRecords prunes
 * the table once it has reached MAX_ROWS, then a new row is inserted. getAll reads rows newest
 * first, count counts them, and delete3 and clear remove rows. Most methods catch exceptions,
 * report them to analytics and return false, 0 or an empty list; delete3 and clear have no catch.
 */
package com.rentalia.yingyuword.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.rentalia.yingyuword.analytics.AnalyticsHelper;

import java.util.ArrayList;

// 保存查词历史记录
public class SearchHistory {

    public static final String TABLE_NAME = "search_history";

    public static final String COLUMN_STRING = "string";
    public static final String COLUMN_DETAIL = "detail";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_TIME = "time";

    private static final String COLUMN_ID = "_id";

    //类型说明
    public static final int TYPE_WORD = 1; //词
    public static final int TYPE_SENTENCE = 2; //句

    /**
     * Built from the column constants so the schema, the provider and the queries agree on names.
     * The time column holds epoch milliseconds.
     */
    public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " +
            "\"" + TABLE_NAME + "\"" + "( " + COLUMN_ID + " INTEGER" + " PRIMARY KEY AUTOINCREMENT, "
            + COLUMN_STRING + " TEXT, "
            + COLUMN_DETAIL + " TEXT, " + COLUMN_TYPE + " INTEGER, " + COLUMN_TIME + " INTEGER" +")";

    /**
     * Once the table holds 500 or more rows, the next new save first deletes a batch of the oldest
     * strings.
     */
    private static final int MAX_ROWS = 500;
    private static final int TRIM_BATCH_SIZE = 100;

    /**
     * Returns rows ordered by time descending, newest first, or an empty list when there are no
     * rows or the query failed. The time column is fetched but not copied into the items.
     */
    public static ArrayList<HistoryItem> getAll(Context context)
    {
        ArrayList<HistoryItem> result = new ArrayList<>();

        String[] projection = new String[]{COLUMN_STRING,COLUMN_TYPE,COLUMN_DETAIL,COLUMN_TIME};

        Cursor cursor = null;

        try
        {
            cursor = context.getContentResolver().query(DictProvider.SEARCH_HISTORY_URI,projection,null,null,
                    COLUMN_TIME + " DESC");

            // The getCount check guards moveToFirst, so the do-while never reads from an empty
            // cursor.
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                int string_index = cursor.getColumnIndex(SearchHistory.COLUMN_STRING);
                int type_index = cursor.getColumnIndex(SearchHistory.COLUMN_TYPE);
                int detail_index = cursor.getColumnIndex(SearchHistory.COLUMN_DETAIL);
                do {
                    HistoryItem item = new HistoryItem();
                    item.word = cursor.getString(string_index);
                    item.type = cursor.getInt(type_index);
                    item.detail = cursor.getString(detail_index);

                    result.add(item);

                } while (cursor.moveToNext());
            }

        }
        catch (Exception e)
        {
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportErrorWithKey(stack.getFileName() + ":"
                    + stack.getLineNumber(), e.toString(),"error_report_provider",
                    "error_provider_key");
        }finally {
           if (cursor != null)
               cursor.close();
        }

        return result;
    }

    //返回记录条数
    public static int count(Context context)
    {
        Cursor cursor = null;
        int count = 0;

        try
        {
            // Counts by querying all rows and reading the cursor size. After a caught exception
            // the method falls through to return 0.
            cursor = context.getContentResolver().
                    query(DictProvider.SEARCH_HISTORY_URI, null,null,null,null);

            if (cursor != null)
                count = cursor.getCount();

            return count;

        }catch (Exception e)
        {
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportErrorWithKey(stack.getFileName() + ":"
                    + stack.getLineNumber(), e.toString(),"error_report_provider",
                    "error_provider_key");

        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return  0;
    }

    public static boolean save(Context context, String word, String detail,int type)
    {
        // A null or empty word is never stored.
        if (TextUtils.isEmpty(word))
            return false;

        // The same string with a different type counts as a separate entry, so a word and a
        // sentence with equal text can both be stored.
        boolean exists = exists(context, word, type);

        if (exists)
        {
            return update(context ,word ,detail,type);
        }else {

            try {
                ContentResolver resolver = context.getContentResolver();

                //  超过最大数量，需要删除最旧的记录
                trimOldRecords(resolver);

                ContentValues values = new ContentValues();
                values.put(COLUMN_STRING, word);
                values.put(COLUMN_TYPE,type);
                values.put(COLUMN_DETAIL, detail);
                // Epoch milliseconds drive both getAll's newest-first order and trimOldRecords'
                // oldest-first order.
                values.put(COLUMN_TIME, System.currentTimeMillis());

                Uri value = resolver.insert(DictProvider.SEARCH_HISTORY_URI,values);

                // The provider returns a URI only for a positive row id, so null here means the
                // insert did not store a row.
                if (value != null)
                    return true;

            } catch (Exception e) {
                StackTraceElement stack = new Throwable().getStackTrace()[0];
                AnalyticsHelper.reportErrorWithKey(stack.getFileName() + ":"
                        + stack.getLineNumber(), e.toString(),"error_report_provider",
                        "error_provider_key");
            }
        }

        return false;
    }

    private static boolean exists(Context context, String word,int type)
    {
        String selection;
        // Doubling single quotes keeps the word one SQL string literal, so don't becomes 'don''t'
        // in the selection.
        if (word.contains("'"))
            word = word.replace("'", "''");

        selection = COLUMN_STRING + "='" + word + "'" + " AND "
        + COLUMN_TYPE + "=" + type;


        Cursor cursor = null;

        try
        {
            ContentResolver resolver = context.getContentResolver();

            cursor = resolver.query(DictProvider.SEARCH_HISTORY_URI,null,selection,
                    null,null);

            if (cursor != null)
            {
                // Any count above zero gives true, so one matching row is enough.
                int count = cursor.getCount();
                if (count > 0)
                    return true;
            }


        }catch (Exception e)
        {
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportErrorWithKey(stack.getFileName() + ":"
                    + stack.getLineNumber(), e.toString(),"error_report_provider",
                    "error_provider_key");
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return false;
    }

    private static boolean update(Context context, String word, String detail,int type)
    {
        String selection;

        if (word.contains("'"))
            word = word.replace("'","''");

        selection = COLUMN_STRING + "='"  + word + "'" + " AND "
                + COLUMN_TYPE + "=" + type;

        boolean bret = false;
        try
        {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(COLUMN_DETAIL, detail);
            // Time is passed as text here, while save inserts a long. The column's INTEGER
            // affinity stores numeric text as an integer, so sorting by time stays numeric.
            values.put(COLUMN_TIME, String.valueOf(System.currentTimeMillis()));

            // Every row with this string and type gets the new detail and time; the result is true
            // when at least one row changed.
            int count = resolver.update(DictProvider.SEARCH_HISTORY_URI,values,selection,null);

            if (count > 0)
                bret = true;

        }catch (Exception e)
        {
                StackTraceElement stack = new Throwable().getStackTrace()[0];
                AnalyticsHelper.reportError(stack.getFileName() + ":"
                        + stack.getLineNumber(), e.toString());
        }

        return bret;
    }


    /**
     * Deletes every row with this string, whatever its type, and reports no result. This method
     * has no catch of its own.
     */
    public static void delete3(Context context, String name)
    {
        ContentResolver resolver = context.getContentResolver();

        if (name.contains("'"))
            name = name.replace("'", "''");

        String selection  =  COLUMN_STRING + "=" + "'" + name + "'";

        resolver.delete(DictProvider.SEARCH_HISTORY_URI,selection,null);
    }

    /**
     * A null selection matches every row, so the whole history is removed.
     */
    public static void clear(Context context)
    {
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(DictProvider.SEARCH_HISTORY_URI,null,null);
    }

    /**
     * Does nothing below MAX_ROWS. At 500 or more rows it reads strings oldest first and deletes
     * them by string alone. Rows of either type that share a string are removed too, so the table
     * may shrink by more than the batch.
     */
    private static void trimOldRecords(ContentResolver resolver)
    {
        Cursor cursor = null;

        String[] projection = new String[] {COLUMN_STRING,COLUMN_TYPE,COLUMN_TIME};

        String sortOrder = COLUMN_TIME  + " ASC";

        try
        {
            cursor = resolver.query(DictProvider.SEARCH_HISTORY_URI,projection, null,
                    null,sortOrder);

            if (cursor == null || cursor.getCount() == 0)
                return;

            if (cursor.getCount() < MAX_ROWS)
              return;

            ArrayList<String> strs = new ArrayList<>();

            cursor.moveToFirst();
            int word_index = cursor.getColumnIndex(COLUMN_STRING);

            int i = 0;

            do {
                // i is incremented before the check, so the loop stops right after adding the
                // 101st string. With TRIM_BATCH_SIZE at 100, strings at positions 1 through 101
                // are collected.
                i++;
                String word = cursor.getString(word_index);
                strs.add(word);

                if (i > TRIM_BATCH_SIZE)
                    break;

            }while (cursor.moveToNext());

            for (String word : strs)
            {
                // Uses the same quote doubling as exists, so each string matches as one literal.
                if (word.contains("'"))
                    word = word.replace("'","''");

                String selection = COLUMN_STRING + "=" + "'" + word + "'";
                resolver.delete(DictProvider.SEARCH_HISTORY_URI, selection,null);
            }

        }catch (Exception e)
        {
            StackTraceElement stack = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportErrorWithKey(stack.getFileName() + ":"
                    + stack.getLineNumber(), e.toString(),"error_report_provider",
                    "error_provider_key");
        }finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * One history entry as returned by getAll; word holds the value of the string column.
     */
    public static class HistoryItem {
        public String word;
        public int type;
        public String detail;
    }
}
