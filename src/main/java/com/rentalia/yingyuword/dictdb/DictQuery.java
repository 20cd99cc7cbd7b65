/*
 * Reads word_en through SQLite. Each entry point turns its filter into a selection with ?
 * arguments and passes it to query. query picks the columns from the flag bits, turns every row
 * into a DictWord through readRow, and reports query errors to analytics instead of throwing them.
 * A failed or empty query therefore yields an empty list, and the shared COLUMNS array ties the
 * flag bits, the fetched columns and the fields readRow fills to one order.
 */
package com.rentalia.yingyuword.dictdb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.entity.DictInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads rows from the word_en table, the English words with their phonetics and short meanings;
 * FLAG_* bits choose which columns are fetched.
 */
public class DictQuery {

  public static final long FLAG_ID = 0x0001L;
  public static final long FLAG_WORD = 0x0002L;
  public static final long FLAG_FIRST_LETTER = 0x0004L;
  public static final long FLAG_SHIYI_SIMPLE = 0x0008L;
  public static final long FLAG_EXPLAIN = 0x0010L;
  public static final long FLAG_EXAMPLE = 0x0020L;
  public static final long FLAG_EXT = 0x0040L;
  public static final long FLAG_DETAIL_TEXT = 0x0080L;
  /**
   * All 64 bits are set, so query fetches every entry of COLUMNS.
   */
  public static final long FLAG_ALL = 0xFFFFFFFFFFFFFFFFL;

  private static final String TABLE_NAME = "word_en";
  private static final String COLUMN_WORD = "word";
  private static final String COLUMN_FIRST_LETTER = "p";
  /**
   * In the order of the FLAG_* bits: id, word, first letter, short meanings ("pos\tmeaning"
   * lines), UK and US phonetics, UK and US audio URLs.
   */
  private static final String[] COLUMNS =
      {"_id", COLUMN_WORD, COLUMN_FIRST_LETTER, "sample_ext", "evo", "avo", "evo_audio", "avo_audio"};

  static DictWord queryByWord(SQLiteDatabase db, String word, long flags) {
    // On no match or error, an empty DictWord is returned, never null.
    List<DictWord> words = query(db, flags, COLUMN_WORD + "=?", new String[] {word});
    return words.isEmpty() ? new DictWord() : words.get(0);
  }

  /**
   * A null selection and null arguments read every row of the table.
   */
  static List<DictWord> queryAll(SQLiteDatabase db, long flags) {
    return query(db, flags, null, null);
  }

  /**
   * Null or empty input returns an empty list without touching the database.
   */
  static List<DictWord> queryByWords(SQLiteDatabase db, List<String> words, long flags) {
    if (words == null || words.isEmpty()) {
      return new ArrayList<>(0);
    }
    // One placeholder per word, so three words give "word IN (?,?,?)", bound in list order.
    String[] marks = new String[words.size()];
    Arrays.fill(marks, "?");
    return query(db, flags, COLUMN_WORD + " IN (" + TextUtils.join(",", marks) + ")",
        words.toArray(new String[0]));
  }

  static List<DictWord> queryByFirstLetter(SQLiteDatabase db, String firstLetter, long flags) {
    return query(db, flags, COLUMN_FIRST_LETTER + "=?", new String[] {firstLetter});
  }

  private static List<DictWord> query(SQLiteDatabase db, long flags, String selection,
      String[] args) {
    List<String> columns = new LinkedList<>();
    for (int i = 0; i < COLUMNS.length; i++) {
      // Bit i selects COLUMNS[i]. For example, FLAG_WORD | FLAG_EXPLAIN is 0x12, which sets bits 1
      // and 4 and fetches word and evo.
      if (((1L << i) & flags) != 0) {
        columns.add(COLUMNS[i]);
      }
    }

    List<DictWord> words = new ArrayList<>(0);
    Cursor cursor = null;
    try {
      cursor = db.query(TABLE_NAME, columns.toArray(new String[] {}), selection, args, null, null,
          null);
      while (cursor.moveToNext()) {
        words.add(readRow(cursor));
      }
    } catch (Exception e) {
      // The first frame of a fresh Throwable is this method, so the report key is this file's name
      // and the line of that statement.
      StackTraceElement errorMsg = new Throwable().getStackTrace()[0];
      AnalyticsHelper.reportErrorWithKey(errorMsg.getFileName() + ":" + errorMsg.getLineNumber(),
          e.toString() + " database:" + db.getPath(), "error_report_db", "error_db_key_dict");
    } finally {
      // cursor is still null when db.query itself threw.
      if (cursor != null) {
        cursor.close();
      }
    }
    return words;
  }

  private static DictWord readRow(Cursor cursor) {
    DictWord word = new DictWord();
    for (int i = 0; i < cursor.getColumnCount(); i++) {
      // SQL NULL becomes an empty string for the text fields; the id is read separately with
      // getInt.
      String text = cursor.isNull(i) ? "" : cursor.getString(i);
      // Columns are matched by name, not position, because query fetches only the flagged subset.
      // An unknown name gives -1 and is ignored.
      switch (Arrays.asList(COLUMNS).indexOf(cursor.getColumnName(i))) {
        case 0: word.mId = cursor.getInt(i); break;
        case 1: word.mWord = text; break;
        case 2: word.mFirstLetter = text; break;
        case 3: word.mShiyiSimple = text; break;
        case 4: word.mExplain = text; break;
        case 5: word.mExample = text; break;
        case 6: word.mExt = text; break;
        case 7: word.mDetailText = text; break;
        default: break;
      }
    }
    return word;
  }

  /**
   * mExplain and mExample hold the UK and US phonetics, mExt and mDetailText their audio URLs.
   */
  public static class DictWord extends DictInfo {
    public String mExplain;
    public String mExample;
    public String mExt;
    public String mDetailText;
  }
}
