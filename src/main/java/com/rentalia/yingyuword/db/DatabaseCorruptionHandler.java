/*
 * Reports SQLite corruption to analytics and does nothing to the file itself. onCorruption starts
 * a CorruptionReporter thread, which computes a CRC32 of the database file when it exists. It then
 * logs one event whose key joins the path, checksum and device model.
 */
package com.rentalia.yingyuword.db;

import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.utils.AppGlobals;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.CRC32;

/**
 * @brief 数据库出错处理回调
 */
public class DatabaseCorruptionHandler
    implements DatabaseErrorHandler {

  @Override public void onCorruption(SQLiteDatabase dbObj) {
    String path = dbObj.getPath();
    // Hashing the whole file runs on a new thread, so onCorruption returns without waiting for the
    // read.
    CorruptionReporter reporter = new CorruptionReporter(path);
    reporter.start();
  }

  private class CorruptionReporter extends Thread {

    private String path;

    public CorruptionReporter(String path) {
      this.path = path;
    }

    @Override public void run() {
      super.run();

      // Stays -1 when the file is missing. computeCrc32 gives 0 on a read error, which is also the
      // CRC32 of an empty file. Example key: "/x/a.db(CRC32: -1)(model)".
      long crc32 = -1;
      File file = new File(path);
      if (file.exists()) {
        crc32 = computeCrc32(path);
      }

      String corruptionKey = path + "(CRC32: " + crc32 + ")(" + Build.MODEL + ")";

      AnalyticsHelper.logEventWithParam(AppGlobals.application, "database_corruption3",
          "database_corruption_key", corruptionKey);
    }

    public long computeCrc32(String path) {
      CRC32 crc = new CRC32();
      try {
        // Reads in 32 KiB chunks and feeds CRC32 only the len bytes each read returned.
        byte data[] = new byte[32 * 1024];
        FileInputStream fis;
        fis = new FileInputStream(path);
        int len;
        while ((len = fis.read(data, 0, data.length)) != -1) {
          crc.update(data, 0, len);
        }
        fis.close();
      } catch (Exception e) {
        // Frame [0] is computeCrc32 itself, so the report names this file and line.
        StackTraceElement msgToLog = new Throwable().getStackTrace()[0];
        AnalyticsHelper.reportError(msgToLog.getFileName() + ":" + msgToLog.getLineNumber(),
            e.toString());
        return 0L;
      }
      return crc.getValue();
    }
  }
}
