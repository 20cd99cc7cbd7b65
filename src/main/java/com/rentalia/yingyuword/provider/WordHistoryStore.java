/*
 * Keeps a per-word study history in the word_study_history table, reached only through
 * DictProvider.WORD_STUDY_HISTORY_URI on the ContentResolver. WordHistoryItem carries one row and
 * turns a PractiseWord's translation and sentence lists into Gson JSON text for storage, then back
 * again. record calls hasWord first and then either refreshes the row's time with touchWord or
 * inserts a new row, so through this path each word id has at most one row. queryAll calls
 * trimOldest before reading, so the history is capped only when it is read. Most failures are
 * reported to AnalyticsHelper and become false or an empty result instead of being thrown.
 */
package com.rentalia.yingyuword.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.entity.PractiseWordInfo;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WordHistoryStore {

    public static final String TABLE_NAME = "word_study_history";

    private static final String COLUMN_ID = "_id";
    public static final String COLUMN_WORD_ID = "word_id";
    public static final String COLUMN_WORD = "word";
    public static final String COLUMN_EVO = "evo";
    public static final String COLUMN_EVO_AUDIO = "evo_audio";
    public static final String COLUMN_AVO = "avo";
    public static final String COLUMN_AVO_AUDIO = "avo_audio";
    public static final String COLUMN_WORD_TRANS = "word_trans";
    public static final String COLUMN_SENTENCES = "sentences";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_RSV_A = "rsv_a";
    public static final String COLUMN_RSV_B = "rsv_b";
    public static final String COLUMN_RSV_C = "rsv_c";

    /**
     * Schema for the history table. _id is the row key, and word_id has no unique constraint, so
     * one row per word is kept only by the check in record. time is declared TEXT, and queryAll
     * reads it back as a string and parses it as a long.
     */
    public static final String CREATE_TABLE_SQL =
            "CREATE TABLE IF NOT EXISTS \"" + TABLE_NAME + "\"( " +
                    COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    COLUMN_WORD_ID + " INTEGER, " +
                    COLUMN_WORD + " TEXT, " +
                    COLUMN_EVO + " TEXT, " +
                    COLUMN_EVO_AUDIO + " TEXT, " +
                    COLUMN_AVO + " TEXT, " +
                    COLUMN_AVO_AUDIO + " TEXT, " +
                    COLUMN_WORD_TRANS + " TEXT, " +
                    COLUMN_SENTENCES + " TEXT, " +
                    COLUMN_TIME + " TEXT, " +
                    COLUMN_RSV_A + " TEXT, " +
                    COLUMN_RSV_B + " TEXT, " +
                    COLUMN_RSV_C + " TEXT)";

    /**
     * Cap and batch size for trimOldest. Once the table holds 300,000 rows or more, the 10,000
     * oldest by time are removed in one pass, so a table of 300,000 drops to 290,000 when each
     * word id has a single row.
     */
    private static final int MAX_RECORDS = 300000;
    private static final int TRIM_BATCH_SIZE = 10000;

    /**
     * One history row in memory. trans and sentences hold JSON text, not lists, and time is filled
     * only when a row is read back by queryAll.
     */
    public static class WordHistoryItem {
        public int wordId;
        public String word;
        public String evo;
        public String evoAudio;
        public String avo;
        public String avoAudio;
        public String trans;
        public String sentences;
        public long time;

        public WordHistoryItem() {
        }

        /**
         * Copies the plain fields and serializes the translation and sentence lists with Gson.
         * time stays 0 because record stamps the current time itself.
         */
        public WordHistoryItem(PractiseWordInfo.PractiseWord word) {
            wordId = word.getWordId();
            this.word = word.getWord();
            evo = word.getEvo();
            evoAudio = word.getEvoAudio();
            avo = word.getAvo();
            avoAudio = word.getAvoAudio();
            trans = new Gson().toJson(word.getTrans());
            sentences = new Gson().toJson(word.getSentences());
        }

        /**
         * Rebuilds a PractiseWord from the row. Null or empty JSON text leaves that list unset.
         * Otherwise Gson parses it with a TypeToken, so the elements come back as WordTrans and
         * WordSentences.
         */
        public PractiseWordInfo.PractiseWord toPractiseWord() {
            PractiseWordInfo.PractiseWord word = new PractiseWordInfo.PractiseWord();
            word.setWordId(wordId);
            word.setWord(this.word);
            word.setEvo(evo);
            word.setEvoAudio(evoAudio);
            word.setAvo(avo);
            word.setAvoAudio(avoAudio);
            if (!TextUtils.isEmpty(trans)) {
                word.setTrans(new Gson().fromJson(trans, new TypeToken<List<PractiseWordInfo.WordTrans>>() {}.getType()));
            }
            if (!TextUtils.isEmpty(sentences)) {
                word.setSentences(new Gson().fromJson(sentences, new TypeToken<List<PractiseWordInfo.WordSentences>>() {}.getType()));
            }
            word.setTime(time);
            return word;
        }

        /**
         * Two items are equal when their word ids match, whatever their other fields hold, in line
         * with record treating the word id as the row's identity.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null) return false;
            if (obj instanceof WordHistoryItem) {
                WordHistoryItem other = (WordHistoryItem) obj;
                return wordId == other.wordId;
            }
            return false;
        }
    }

    /*
     * 记录练习题目
     *
     */
    public static boolean record(Context context, WordHistoryItem item) {
        // An existing word only has its time refreshed, so its stored text, audio and JSON are not
        // replaced by the new item. The result is then touchWord's.
        if (hasWord(context, item.wordId)) {
            return touchWord(context, item.wordId);
        } else {
            try {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(COLUMN_WORD_ID, item.wordId);
                values.put(COLUMN_WORD, item.word);
                values.put(COLUMN_EVO, item.evo);
                values.put(COLUMN_EVO_AUDIO, item.evoAudio);
                values.put(COLUMN_AVO, item.avo);
                values.put(COLUMN_AVO_AUDIO, item.avoAudio);
                values.put(COLUMN_WORD_TRANS, item.trans);
                values.put(COLUMN_SENTENCES, item.sentences);
                // The stored time is the current time, not item.time, so the word just studied
                // sorts first in queryAll.
                values.put(COLUMN_TIME, System.currentTimeMillis());
                Uri uri = resolver.insert(DictProvider.WORD_STUDY_HISTORY_URI, values);
                // Success means the provider returned a row URI. A null URI or an exception gives
                // false.
                return uri != null;
            } catch (Exception e) {
                // Element 0 of a fresh Throwable's stack is the current method, so the report key
                // is this file name and line. The same pattern is used in every catch below.
                StackTraceElement element = new Throwable().getStackTrace()[0];
                AnalyticsHelper.reportErrorWithKey(element.getFileName() + ":" + element.getLineNumber(), e.toString(),
                        "error_report_provider", "error_provider_key");
            }
        }
        return false;
    }

    /**
     * Checks whether any row has this word id by querying with word_id=N and testing the count. A
     * failed query is reported and read as absent, so record then tries an insert.
     */
    private static boolean hasWord(Context context, int wordId) {
        final String WHERE_HAS_WORD = COLUMN_WORD_ID + "=" + wordId;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(DictProvider.WORD_STUDY_HISTORY_URI, null, WHERE_HAS_WORD, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportErrorWithKey(element.getFileName() + ":" + element.getLineNumber(), e.toString(),
                    "error_report_provider", "error_provider_key");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    private static boolean touchWord(Context context, int wordId) {
        final String WHERE_HAS_WORD = COLUMN_WORD_ID + "=" + wordId;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            // time is written as a decimal string of the current milliseconds, the same text form
            // queryAll parses.
            values.put(COLUMN_TIME, String.valueOf(System.currentTimeMillis()));
            int rows = resolver.update(DictProvider.WORD_STUDY_HISTORY_URI, values, WHERE_HAS_WORD, null);
            // The update covers every row with this word id, and the result is true only when at
            // least one row changed.
            return rows > 0;
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }
        return false;
    }

    /**
     * Returns every history row, newest time first, as a new list. The list is empty when the
     * table is empty or the query fails.
     */
    public static List<WordHistoryItem> queryAll(Context context) {
        // Trimming runs before the read, so a table at the cap loses one batch before its rows are
        // listed.
        trimOldest(context);
        List<WordHistoryItem> items = new ArrayList<>();
        String[] columns = new String[]{COLUMN_WORD_ID, COLUMN_WORD, COLUMN_EVO, COLUMN_EVO_AUDIO,
                COLUMN_AVO, COLUMN_AVO_AUDIO, COLUMN_WORD_TRANS, COLUMN_SENTENCES, COLUMN_TIME};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(DictProvider.WORD_STUDY_HISTORY_URI, columns,
                    null, null, COLUMN_TIME + " DESC");
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                int colWordId = cursor.getColumnIndex(COLUMN_WORD_ID);
                int colWord = cursor.getColumnIndex(COLUMN_WORD);
                int colEvo = cursor.getColumnIndex(COLUMN_EVO);
                int colEvoAudio = cursor.getColumnIndex(COLUMN_EVO_AUDIO);
                int colAvo = cursor.getColumnIndex(COLUMN_AVO);
                int colAvoAudio = cursor.getColumnIndex(COLUMN_AVO_AUDIO);
                int colWordTrans = cursor.getColumnIndex(COLUMN_WORD_TRANS);
                int colSentences = cursor.getColumnIndex(COLUMN_SENTENCES);
                int colTime = cursor.getColumnIndex(COLUMN_TIME);
                do {
                    WordHistoryItem item = new WordHistoryItem();
                    item.wordId = cursor.getInt(colWordId);
                    item.word = cursor.getString(colWord);
                    item.evo = cursor.getString(colEvo);
                    item.evoAudio = cursor.getString(colEvoAudio);
                    item.avo = cursor.getString(colAvo);
                    item.avoAudio = cursor.getString(colAvoAudio);
                    item.trans = cursor.getString(colWordTrans);
                    item.sentences = cursor.getString(colSentences);
                    // time is stored as text and parsed here. If it is null or not a number, the
                    // exception leaves the loop and the rows read so far are returned.
                    item.time = Long.parseLong(cursor.getString(colTime));
                    items.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportErrorWithKey(element.getFileName() + ":" + element.getLineNumber(), e.toString(),
                    "error_report_provider", "error_provider_key");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Reads word id and time for all rows, oldest first. When the count reaches MAX_RECORDS, it
     * takes the word ids of the first TRIM_BATCH_SIZE rows and deletes each id with its own
     * provider call, so one pass can issue up to 10,000 deletes. Because each delete matches by
     * word id, any other row sharing that id is removed too.
     */
    private static void trimOldest(Context context) {
        Cursor cursor = null;
        try {
            String[] columns = new String[]{COLUMN_WORD_ID, COLUMN_TIME};
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(DictProvider.WORD_STUDY_HISTORY_URI, columns,
                    null, null, COLUMN_TIME + " ASC");
            if (cursor != null && cursor.getCount() >= MAX_RECORDS) {
                cursor.moveToFirst();
                int colWordId = cursor.getColumnIndex(COLUMN_WORD_ID);
                List<Integer> wordIds = new LinkedList<>();
                int count = 0;
                do {
                    wordIds.add(cursor.getInt(colWordId));
                    count++;
                    // The do-while adds an id before each check, so the loop stops after exactly
                    // TRIM_BATCH_SIZE ids, rows 1 through 10,000 in time order.
                    if (count >= TRIM_BATCH_SIZE) break;
                } while (cursor.moveToNext());

                for (int wordId : wordIds) {
                    final String WHERE_HAS_WORD = COLUMN_WORD_ID + "=" + wordId;
                    resolver.delete(DictProvider.WORD_STUDY_HISTORY_URI, WHERE_HAS_WORD, null);
                }
            }
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Removes every row with this word id. Unlike the methods above, provider exceptions are not
     * caught and reach the caller.
     */
    public static void deleteByWordId(Context context, int wordId) {
        final ContentResolver resolver = context.getContentResolver();
        final String WHERE_HAS_WORD = COLUMN_WORD_ID + "=" + wordId;
        resolver.delete(DictProvider.WORD_STUDY_HISTORY_URI, WHERE_HAS_WORD, null);
    }

    public static void clearAll(Context context) {
        final ContentResolver resolver = context.getContentResolver();
        // No selection is passed, so the provider is asked to delete every history row. Exceptions
        // reach the caller.
        resolver.delete(DictProvider.WORD_STUDY_HISTORY_URI, null, null);
    }

}
