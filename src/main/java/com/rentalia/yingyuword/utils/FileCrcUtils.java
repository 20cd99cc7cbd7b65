/*
 * Reads the whole file through a CheckedInputStream in 32 KB chunks, so the CRC32 is updated as
 * the bytes pass, and returns the final value. Any exception is printed and reported, and 0 is
 * returned. A caller can't tell that apart from a real checksum of 0, which is also what an empty
 * file gives.
 */
package com.rentalia.yingyuword.utils;

import com.rentalia.yingyuword.analytics.AnalyticsHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class FileCrcUtils {

    /**
     * 获取文件的CRC校验
     * @param path 文件路径
     * @return CRC32值, 出错时为0
     */
    public static long computeFileCrc(String path) {
        long value = 0L;
        CRC32 crc = new CRC32();
        try {
            FileInputStream fi = new FileInputStream(new File(path));
            CheckedInputStream checksum = new CheckedInputStream(fi, crc);
            byte[] buf = new byte[32768];
            while (checksum.read(buf) != -1) {
            }
            value = checksum.getChecksum().getValue();
            checksum.close();
            fi.close();
        } catch (Exception e) {
            e.printStackTrace();
            StackTraceElement element = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportErrorWithKey(element.getFileName()+":"+element.getLineNumber(), e.toString(),"error_report_other", "error_other_utils");
        }
        return value;
    }

}
