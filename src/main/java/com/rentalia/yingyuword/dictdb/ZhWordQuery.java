/*
 * Reads rows of the word_zh table from an open dictionary database into WordInfo objects. Callers
 * pass a flag bitmask; columnsFor turns it into a column list that always includes the id. Only
 * those columns are queried, and readRow fills only the matching fields. The ext column holds a
 * JSON array of senses, decoded into Sense objects. Query errors are reported to AnalyticsHelper
 * and yield an empty WordInfo or the list built so far instead of throwing.
 */
package com.rentalia.yingyuword.dictdb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.entity.DictInfo;
import com.rentalia.yingyuword.utils.DebugUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZhWordQuery {

  /**
   * Bits that select columns. FLAG_ALL sets every bit, so all four columns are read.
   */
  public static final long FLAG_ID = 0x0001L;
  public static final long FLAG_WORD = 0x0002L;
  public static final long FLAG_FIRST_LETTER = 0x0004L;
  public static final long FLAG_EXT = 0x0008L;
  public static final long FLAG_ALL = 0xFFFFFFFFFFFFFFFFL;

  private static final String TABLE_NAME = "word_zh";
  private static final String COLUMN_ID = "_id";
  private static final String COLUMN_WORD = "word";
  /**
   * findWordsByFirstLetter matches its argument against this column.
   */
  private static final String COLUMN_FIRST_LETTER = "p";
  private static final String COLUMN_EXT = "ext";

  /**
   * Exact match on the word column. With no row or on error, the WordInfo keeps its default
   * fields; when several rows match, only the first is read.
   */
  static WordInfo findWord(SQLiteDatabase db, String word, long flags) {
    // The word is inlined into a SQL string literal, so single quotes are doubled: o'clock becomes
    // 'o''clock'.
    if (word.contains("'")) {
      word = word.replace("'", "''");
    }

    // FLAG_ID is always ORed in: FLAG_EXT (0x8) becomes 0x9, giving columns [_id, ext].
    List<String> columns = columnsFor(flags | FLAG_ID);
    String selection = COLUMN_WORD + "='" + word + "'";

    WordInfo wordInfo = new WordInfo();

    Cursor cursor = null;
    try {
      cursor =
          db.query(TABLE_NAME, columns.toArray(new String[] {}), selection, null, null, null, null);

      if (cursor != null && cursor.getCount() > 0) {
        cursor.moveToFirst();
        wordInfo = readRow(columns, cursor);
      }
    } catch (Exception e) {
      StackTraceElement errorMsg = new Throwable().getStackTrace()[0];
      AnalyticsHelper.reportErrorWithKey(errorMsg.getFileName() + ":" + errorMsg.getLineNumber(),
          e.toString() + " database:" + db.getPath(), "error_report_db", "error_db_key_dict");
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return wordInfo;
  }

  static List<WordInfo> findWordsByFirstLetter(SQLiteDatabase db, String firstLetter, long flags) {
    List<String> columns = columnsFor(flags | FLAG_ID);
    // The letter is bound as a ? argument, so it needs no quote escaping.
    String selection = COLUMN_FIRST_LETTER + "=?";

    List<WordInfo> wordInfos = new ArrayList<>(0);

    Cursor cursor = null;
    try {
      cursor =
          db.query(TABLE_NAME, columns.toArray(new String[] {}), selection,
              new String[] {firstLetter}, null, null, null);

      if (cursor != null && cursor.getCount() > 0) {
        cursor.moveToFirst();
        // Sized to the row count. do/while is used because moveToFirst already positioned the
        // cursor on row 0.
        wordInfos = new ArrayList<>(cursor.getCount());
        do {
          WordInfo wordInfo = readRow(columns, cursor);
          wordInfos.add(wordInfo);
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      // An exception mid-loop still returns the rows added before it, since wordInfos was assigned
      // before the loop.
      StackTraceElement errorMsg = new Throwable().getStackTrace()[0];
      AnalyticsHelper.reportErrorWithKey(errorMsg.getFileName() + ":" + errorMsg.getLineNumber(),
          e.toString() + " database:" + db.getPath(), "error_report_db", "error_db_key_dict");
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return wordInfos;
  }

  /**
   * Fills only fields whose column was selected, stores null text as "", and leaves senses null
   * when ext was not selected.
   */
  private static ZhWordQuery.WordInfo readRow(List<String> columns, Cursor cursor) {
    ZhWordQuery.WordInfo wordInfo = new ZhWordQuery.WordInfo();
    if (columns.contains(ZhWordQuery.COLUMN_ID)) {
      wordInfo.mId = cursor.getInt(cursor.getColumnIndex(ZhWordQuery.COLUMN_ID));
    }
    if (columns.contains(ZhWordQuery.COLUMN_WORD)) {
      wordInfo.mWord = cursor.getString(cursor.getColumnIndex(ZhWordQuery.COLUMN_WORD));
      if (wordInfo.mWord == null) {
        wordInfo.mWord = "";
      }
    }
    if (columns.contains(ZhWordQuery.COLUMN_FIRST_LETTER)) {
      wordInfo.mFirstLetter =
          cursor.getString(cursor.getColumnIndex(ZhWordQuery.COLUMN_FIRST_LETTER));
      if (wordInfo.mFirstLetter == null) {
        wordInfo.mFirstLetter = "";
      }
    }
    if (columns.contains(ZhWordQuery.COLUMN_EXT)) {
      wordInfo.senses = new ArrayList<>();
      int columnIndex = cursor.getColumnIndex(ZhWordQuery.COLUMN_EXT);
      try {
        // Expected ext shape: [{"p":"n.","is":["a","b"]}] gives one Sense with partOfSpeech "n."
        // and meanings [a, b].
        JSONArray array = new JSONArray(cursor.getString(columnIndex));
        int ANum = array.length();
        for (int i = 0; i < ANum; i++) {
          Sense sense = new Sense();
          JSONObject obm = array.getJSONObject(i);
          sense.partOfSpeech = obm.getString("p");
          sense.meanings = new ArrayList<>();
          // An object without "is" is skipped after the debug assertion and adds no Sense.
          if (!obm.has("is")) {
            DebugUtils.assertUnreachableWithMessage("json error : no \"is\" 。 id=" + wordInfo.mId
                + "  word:" + wordInfo.mWord);
            continue;
          }
          JSONArray obj = obm.getJSONArray("is");
          int meanNum = obj.length();
          for (int k = 0; k < meanNum; k++) {
            String meaning = obj.getString(k);
            sense.meanings.add(meaning);
          }
          wordInfo.senses.add(sense);
        }
      } catch (Exception e) {
        StackTraceElement msgToLog2 = new Throwable().getStackTrace()[0];
        String logFileLoc = msgToLog2.getFileName() + ":" + msgToLog2.getLineNumber();
        String errorMsg =
            e.toString();
        DebugUtils.assertUnreachableWithMessage(errorMsg + " word:" + wordInfo.mWord);
        AnalyticsHelper.reportErrorWithKey(logFileLoc, errorMsg, "error_report_db",
            "error_db_key_dict");
        // Any parse error empties the whole list, including senses decoded earlier.
        wordInfo.senses.clear();
      }
    }
    return wordInfo;
  }

  /**
   * Column order is always _id, word, p, ext, whatever bits are set; flags of 0 give an empty
   * list.
   */
  private static List<String> columnsFor(long flags) {
    List<String> result = new LinkedList<>();

    if ((FLAG_ID & flags) != 0) {
      result.add(COLUMN_ID);
    }

    if ((FLAG_WORD & flags) != 0) {
      result.add(COLUMN_WORD);
    }

    if ((FLAG_FIRST_LETTER & flags) != 0) {
      result.add(COLUMN_FIRST_LETTER);
    }

    if ((FLAG_EXT & flags) != 0) {
      result.add(COLUMN_EXT);
    }

    return result;
  }

  public static class Sense {
    public String partOfSpeech;
    public List<String> meanings;
  }

  /**
   * mId, mWord and mFirstLetter, set in readRow, come from DictInfo; senses is added here.
   */
  public static class WordInfo extends DictInfo {
    public List<Sense> senses;
  }
}
