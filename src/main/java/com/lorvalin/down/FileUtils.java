/*
 * Static file and network helpers used by the download task. They cover MD5 hex digests of bytes
 * or files, recursive delete, URL file names, random-access opening at an offset, file copy and a
 * connectivity check. Failures are reported through EventReporter and returned as null or false
 * rather than thrown, so callers must check the results.
 */
package com.lorvalin.down;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {
	/**
	 * Returns false when the service, the active network or the connection is missing, and also on
	 * any exception.
	 */
	public static boolean isNetworkConnected(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null) {
				return false;
			}
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni == null) {
				return false;
			}
			return ni.isConnected();
		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			EventReporter.onEventWithVersion(context, ste.getFileName() + ":" + ste.getLineNumber(), e.toString(), "kkdown_error", "error_key");

			return false;
		}
	}

	public static String md5Hex(Context context, byte[] data) {
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

		try {
			MessageDigest mdTemp = MessageDigest.getInstance("MD5");
			mdTemp.update(data);
			byte[] md = mdTemp.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			// MD5 always yields 16 bytes; each becomes two lowercase hex digits, high nibble
			// first. For example, byte 0xA3 (-93) gives 'a' then '3', and the & 0xf masks off the
			// sign bits spread by the shift.
			for (int i = 0; i < 16; i++) {
				byte byte0 = md[i];
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(str);
		} catch (NoSuchAlgorithmException e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			EventReporter.onEventWithVersion(context, ste.getFileName() + ":" + ste.getLineNumber(), e.toString(), "kkdown_error", "error_key");
		}

		return null;
	}

	/**
	 * Streams the file through MD5 in BUFFER_SIZE chunks and returns 32 lowercase hex digits, or
	 * null if the file cannot be read.
	 */
	public static String fileMd5(Context context, String file) {
		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

		try {
			MessageDigest messagedigest = MessageDigest.getInstance("MD5");
			FileInputStream is = null;
			byte[] buffer = new byte[BUFFER_SIZE];
			int read = 0;
			is = new FileInputStream(file);
			while ((read = is.read(buffer, 0, buffer.length)) != -1) {
				messagedigest.update(buffer, 0, read);
			}
			is.close();
			byte[] md = messagedigest.digest();
			int j = md.length;
			char str[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < 16; i++) {
				byte byte0 = md[i];
				str[k++] = hexDigits[byte0 >>> 4 & 0xf];
				str[k++] = hexDigits[byte0 & 0xf];
			}
			return new String(str);
		} catch (Exception e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			EventReporter.onEventWithVersion(context, ste.getFileName() + ":" + ste.getLineNumber(), e.toString(), "kkdown_error", "error_key");
		}

		return null;
	}

	/**
	 * Returns true for a missing path; for a directory, the result reflects only the final delete
	 * of the directory itself, not the child deletions.
	 */
	public static boolean deleteRecursive(File fileOrDirectory) {
		if(!fileOrDirectory.exists()){
			return true;
		}
		if(fileOrDirectory.isFile()){
			return fileOrDirectory.delete();
		}
		File[] files = fileOrDirectory.listFiles();
		if(files == null){
			return true;
		}
		for (int i=0; i<files.length; i++) {
			if (files[i].isDirectory()) {
				deleteRecursive(files[i]);
			} else {
                files[i].delete();
            }
		}
	    return fileOrDirectory.delete();
	}

	public static String getFileName(String url) {
		int startIndex = url.lastIndexOf("/");
		return url.substring(startIndex + 1, url.length());

	}

	public static RandomAccessFile openRandomAccessFileAt(Context c, String path, long start) {
		try {
			// Mode "rw" creates a missing file; seek puts the next write at start, and on any open
			// or seek error null is returned.
			RandomAccessFile randomafile = new RandomAccessFile(new File(path), "rw");
			randomafile.seek(start);
			return randomafile;
		} catch (FileNotFoundException e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			EventReporter.onEventWithVersion(c, ste.getFileName() + ":" + ste.getLineNumber(), e.toString(), "kkdown_error", "error_key");

		} catch (IOException e) {
			StackTraceElement ste = new Throwable().getStackTrace()[0];
			EventReporter.onEventWithVersion(c, ste.getFileName() + ":" + ste.getLineNumber(), e.toString(), "kkdown_error", "error_key");
		}
		return null;
	}
	
	/** 文件每读取一次缓存字节 */
	private static final int BUFFER_SIZE = 32 * 1024;
	/**
	 * 拷贝文件
	 * @param src 源文件
	 * @param dest 目标文件
	 */
	public static boolean copyFile(Context context, File src, File dest){
		// The result stays true unless the copy throws; on an exception it becomes false and the
		// error is reported.
		boolean result = true;
		
		try{
			FileInputStream inputStream=new FileInputStream(src);
			BufferedInputStream inBuff=new BufferedInputStream(inputStream);
			
			FileOutputStream fos = new FileOutputStream(dest);
			BufferedOutputStream outputStream = new BufferedOutputStream(fos);
			
			byte[] buff = new byte[BUFFER_SIZE];
			int len;
			
			while((len=inBuff.read(buff)) !=-1){
				outputStream.write(buff, 0, len);
			}
			
			outputStream.flush();
			
			inBuff.close();
			outputStream.close();
			fos.close();
			inputStream.close();
		}catch(Exception e){
			StackTraceElement ste = new Throwable().getStackTrace()[0];
            EventReporter.onEventWithVersion(context, ste.getFileName() + ":" + ste.getLineNumber(), e.toString(), "kkdown_error", "error_key");
            result = false;
		}
		
		return result;
	}
}
