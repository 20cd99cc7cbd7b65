/*
 * Lazily created singleton giving read-only access to the dictionary SQLite file in dict/ under
 * the cache directory. Each query first calls open(), which opens the file once and caches the
 * handle and its version. If the file is missing or opening fails, queries return an empty
 * DictWord, WordInfo or list instead of throwing. close() clears that state so the next query
 * reopens the file. The actual SQL work goes to DictQuery and ZhWordQuery with the shared handle.
 */
package com.rentalia.yingyuword.dictdb;

import android.annotation.SuppressLint;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.db.DatabaseCorruptionHandler;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.FileCrcUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DictDatabase {

  public static final String DB_FILE_NAME = "dictionary_basics.db";

  private SQLiteDatabase database;

  private static DictDatabase instance;

  private boolean opened;

  private int version;

  private DictDatabase() {
  }

  /**
   * The first call also creates the dict/ directory under the cache dir if it is absent; later
   * calls return the same instance.
   */
  public static DictDatabase getInstance() {
    if (instance == null) {
      instance = new DictDatabase();


      String filePath = AppGlobals.getCacheDirPath();

      filePath += "dict/";
      File file = new File(filePath);
      if(!file.exists()){
        file.mkdirs();
      }
    }
    return instance;
  }

  public String getDictDir(){
    return AppGlobals.getCacheDirPath() + "dict/";
  }

  /**
   * Checks presence only; it neither opens nor validates the file.
   */
  public boolean databaseFileExists() {
    String filePath = getDictDir();
    filePath += DB_FILE_NAME;
    File file = new File(filePath);
    return file.exists();
  }

  public void close() {
    if (database != null) {
      database.close();
      database = null;
    }
    opened = false;
  }

  /**
   * 0 when the file is missing or cannot be opened; otherwise the SQLite user_version read in
   * open().
   */
  public int getDbVersion(){
    if(!open())
      return 0;

    return version;
  }

  /**
   * Works from the file bytes via FileCrcUtils and does not open the database.
   */
  public long getDbChecksum(){
    return FileCrcUtils.computeFileCrc(getDictDir() + DB_FILE_NAME);
  }
  /**
   * Returns true at once after a successful open. A failed open is not remembered, so each later
   * query checks the file and tries again.
   */
  @SuppressLint("NewApi") private boolean open() {
    if (opened) {
      return true;
    }

    String filePath = getDictDir();
    filePath += DB_FILE_NAME;

    File file = new File(filePath);
    if(!file.exists())
      return false;

    try {
      // On SDK 15 and below the database opens without DatabaseCorruptionHandler, so corruption
      // there is not reported through it.
      if (Build.VERSION.SDK_INT <= 15) {
        database = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY);
      } else {
        database = SQLiteDatabase.openDatabase(filePath, null, SQLiteDatabase.OPEN_READONLY,
            new DatabaseCorruptionHandler());
      }
      version = database.getVersion();
    } catch (Exception e1) {
      // Frame [0] is open() itself, so the error report names this file and line.
      StackTraceElement errorMsg = new Throwable().getStackTrace()[0];
      AnalyticsHelper.reportErrorWithKey(errorMsg.getFileName() + ":" + errorMsg.getLineNumber(),
          e1.toString(), "error_report_db", "error_db_key_dict");
      return false;
    }

    // Set only after openDatabase and getVersion both succeed.
    opened = true;
    return opened;
  }

  /**
   * Returns an empty DictWord rather than null when the database can't be opened.
   */
  public DictQuery.DictWord queryBasicWord(String word, long flags) {
    if (!open()) {
      return new DictQuery.DictWord();
    }

    return DictQuery.queryByWord(database, word, flags);
  }

  public ZhWordQuery.WordInfo queryWordInfo(String word, long flags) {
    if (!open()) {
      return new ZhWordQuery.WordInfo();
    }

    return ZhWordQuery.findWord(database, word, flags);
  }

  /**
   * This and the list queries below return an empty list when the database can't be opened.
   */
  public List<DictQuery.DictWord> listBasicWords(long flags) {
    if (!open()) {
      return new ArrayList<>(0);
    }

    return DictQuery.queryAll(database, flags);
  }

  public List<DictQuery.DictWord> listBasicWordsFiltered(List<String> paramsFilters, long flags) {
    if (!open()) {
      return new ArrayList<>(0);
    }

    return DictQuery.queryByWords(database, paramsFilters, flags);
  }

  public List<DictQuery.DictWord> listBasicWordsByFirstLetter(String firstLetter, long flags) {
    if (!open()) {
      return new ArrayList<>(0);
    }

    return DictQuery.queryByFirstLetter(database, firstLetter, flags);
  }

  public List<ZhWordQuery.WordInfo> listWordInfosByFirstLetter(String firstLetter, long flags) {
    if (!open()) {
      return new ArrayList<>(0);
    }

    return ZhWordQuery.findWordsByFirstLetter(database, firstLetter, flags);
  }

  public String getDbFileName() {
    return DB_FILE_NAME;
  }
}
