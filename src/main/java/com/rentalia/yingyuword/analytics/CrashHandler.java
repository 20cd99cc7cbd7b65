/*
 * Saves a crash report when an uncaught exception reaches this handler, then lets the previous
 * handler finish the crash. uncaughtException joins the output of buildDeviceInfo (system,
 * hardware, app, memory and storage figures) with formatStackTrace. saveToFile writes the result
 * into a crash folder under AppGlobals.getCacheDirPath(), using the name from createLogFileName.
 * Nothing is written when DeviceUtils.hasExternalStorage() is false. The handler being replaced is
 * passed to the constructor, so the usual crash handling still runs after the report is written.
 */
package com.rentalia.yingyuword.analytics;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.DeviceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候, 由该类来接管程序,并将错误报告保存到文件.
 */

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * The handler this one replaced. It may be null, and in that case uncaughtException kills the
	 * process itself.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	private static final String NEWLINE = "\n";
	private static final String FILE_EXTENSION = ".txt";
	/**
	 * Supplies the package name, display metrics and system services while the report is built.
	 */
	private Context context;

	public CrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
        this.context = context;
        this.defaultHandler = defaultHandler;
    }
    
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();

		// Failures while writing the report, including OutOfMemoryError, are caught and printed so
		// they cannot stop the hand-off to defaultHandler below.
		try {
			if(DeviceUtils.hasExternalStorage()) {
				String sb = (buildDeviceInfo(context) +
						formatStackTrace(ex));
				// The folder name is added directly to the cache path, and the folder is created
				// with any missing parents before the file is opened.
				String path = AppGlobals.getCacheDirPath() + "crash/";
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				saveToFile(sb, path + createLogFileName());
			}
		}catch (Exception e2) {
			e2.printStackTrace();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

        // Delegation comes last so the report is on disk before the default handler ends the
        // process. When there is no default handler, the process is killed, with exit called after
        // it as a fallback.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            Process.killProcess(Process.myPid());
            System.exit(0);
        }
	}

	private String formatStackTrace(Throwable ex) {
		PrintWriter printWriter = null;
		try{
			StringWriter writer = new StringWriter();
			printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
			// After the main trace, a newline separates it from the trace of each cause. Each
			// cause's trace is printed in turn by walking getCause() until it returns null.
			Throwable cause = ex.getCause();
			if(cause != null) {
				printWriter.append(NEWLINE);
			}
			while (cause != null) {
				cause.printStackTrace(printWriter);
				cause = cause.getCause();
			}
			String result = writer.toString();
			return result;
		}catch (Exception e) {
			e.printStackTrace();
		}catch (OutOfMemoryError error) {
			error.printStackTrace();
		}finally {
			if(printWriter != null) {
				printWriter.close();
			}
		}
		// Reached only when formatting throws, so the report then holds the device section with an
		// empty trace.
		return "";
	}

	private String buildDeviceInfo(Context context) {
		StringBuffer sb = new StringBuffer();
		long timestamp = System.currentTimeMillis();
		// The header holds the raw millisecond timestamp and, in parentheses, the local time that
		// getCurrentTimeString reads a moment later.
		sb.append("# " + timestamp
				+ "("
				+ getCurrentTimeString()
				+ ")"
		);
		sb.append(NEWLINE);
		sb.append("SystemInfo:"); sb.append(NEWLINE);
		sb.append("Android Version: " + android.os.Build.VERSION.RELEASE
				+ "(R" + android.os.Build.VERSION.SDK_INT + ")");
		sb.append(NEWLINE);
		sb.append("Display: " + android.os.Build.DISPLAY);
		sb.append(NEWLINE);
		sb.append("FingerPrint: " + android.os.Build.FINGERPRINT);
		sb.append(NEWLINE);
		sb.append("Type: " + android.os.Build.TYPE);
		sb.append(NEWLINE);
		sb.append("BuildTime: " + android.os.Build.TIME
				+ "(" + formatTime(android.os.Build.TIME) + ")");
		sb.append(NEWLINE); sb.append(NEWLINE);

		sb.append("MachineInfo: "); sb.append(NEWLINE);
		sb.append("Model: " + android.os.Build.MODEL);
		sb.append(NEWLINE);
		sb.append("Manufacturer: " + android.os.Build.MANUFACTURER);
		sb.append(NEWLINE);
		// getDeviceId can return null, and the concatenation then prints "DeviceId: null".
		sb.append("DeviceId: " + getDeviceId(context));
		sb.append(NEWLINE);
		sb.append("Board: " + android.os.Build.BOARD);
		sb.append(NEWLINE);
		sb.append("Device: " + android.os.Build.DEVICE);
		sb.append(NEWLINE);
		sb.append("CPU ABI: " + android.os.Build.CPU_ABI);
		sb.append(NEWLINE);
		sb.append("Hardware: " + android.os.Build.HARDWARE);
		sb.append(NEWLINE);
		sb.append("Product: " + android.os.Build.PRODUCT);
		sb.append(NEWLINE);
		sb.append("Resolution: " + getResolution(context));
		sb.append(NEWLINE); sb.append(NEWLINE);

		sb.append("AppInfo: "); sb.append(NEWLINE);
		sb.append("PackageName: " + context.getPackageName());
		sb.append(NEWLINE);
		sb.append("App Version: " + getAppVersion());
		sb.append(NEWLINE); sb.append(NEWLINE);

		// maxMemory is this VM's heap limit, not its current use. All figures are in bytes, and
		// each is also shown through DeviceUtils.formatSize, with 0 as the second argument for the
		// heap and 2 for the rest.
		long heapSize = Runtime.getRuntime().maxMemory();
		long memory = getAppMemory(context);
		long availMem = getSystemAvailMemory(context);
		long totalMem = getSystemTotalMemory();
		long innerAvail = DeviceUtils.getInnerAvailableBytes();
		long innerTotal = DeviceUtils.getInnerTotalBytes();
		long externalAvail = DeviceUtils.getExternalAvailableBytes(context);
		long externalTotal = DeviceUtils.getExternalTotalBytes();
		sb.append("StatusInfo: "); sb.append(NEWLINE);
		sb.append("HeapSize: " + heapSize + " Bytes"
				+ "(" + DeviceUtils.formatSize(heapSize, 0) + ")");
		sb.append(NEWLINE);
		sb.append("AppMemory: " + memory + " Bytes"
				+ "(" + DeviceUtils.formatSize(memory, 2) + ")");
		sb.append(NEWLINE);
		sb.append("SystemAvailMemory: " + availMem + " Bytes"
				+ "(" + DeviceUtils.formatSize(availMem, 2) + ")");
		sb.append(NEWLINE);
		sb.append("SystemTotalMemory: " + totalMem + " Bytes"
				+ "(" + DeviceUtils.formatSize(totalMem, 2) + ")");
		sb.append(NEWLINE);

		sb.append("InnerPartitionAvail: " + innerAvail + " Bytes"
				+ "(" + DeviceUtils.formatSize(innerAvail, 2) + ")");
		sb.append(NEWLINE);
		sb.append("InnerPartitionTotal: " + innerTotal + " Bytes"
				+ "(" + DeviceUtils.formatSize(innerTotal, 2) + ")");
		sb.append(NEWLINE);
		sb.append("ExternalPartitionAvail: " + externalAvail + " Bytes"
				+ "(" + DeviceUtils.formatSize(externalAvail, 2) + ")");
		sb.append(NEWLINE);
		sb.append("ExternalPartitionTotal: " + externalTotal + " Bytes"
				+ "(" + DeviceUtils.formatSize(externalTotal, 2) + ")");
		sb.append(NEWLINE);
		sb.append(NEWLINE);

		return sb.toString();
	}

	private String getCurrentTimeString() {
		Calendar c = Calendar.getInstance();
		// The single S prints milliseconds without padding, so 5 ms appears as ".5" and 123 ms as
		// ".123". A new formatter is made on each call.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		return f.format(c.getTime());
	}
	
	private String formatTime(long timestamp) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		// Build.TIME is in milliseconds since the epoch, which SimpleDateFormat.format accepts as
		// a Number.
		return f.format(Long.valueOf(timestamp));
	}

    private String getDeviceId(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        try {
            // Without the phone-state permission this call throws SecurityException, which is
            // turned into null here.
            return tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    private String getResolution(Context context) {
    	int width = context.getResources().getDisplayMetrics().widthPixels;
    	int height = context.getResources().getDisplayMetrics().heightPixels;
    	// The longer side always comes first, so a portrait 1080 by 1920 screen and its landscape
    	// form both give "1920*1080".
    	if(width >= height) {
    		return String.valueOf(width) + "*" + String.valueOf(height);
    	}else {
    		return String.valueOf(height) + "*" + String.valueOf(width);
    	}
    }

    private String getAppVersion() {
    	return AppGlobals.appName + "(R" + AppGlobals.pageSize + ")";
    }

    private long getAppMemory(Context context) {
        long size = 0;
        ActivityManager activityManager = (ActivityManager)context.getSystemService(
        		Context.ACTIVITY_SERVICE);
        int pids[] = new int[1];
        pids[0] = Process.myPid();
        int sizeKb = 0;
        Debug.MemoryInfo[] memInfos = activityManager.getProcessMemoryInfo(pids);
        // PSS values are in kilobytes and are summed as an int. Multiplying by 1024L gives bytes
        // as a long, so 40000 KB becomes 40960000. Only index 0 is read because just one pid is
        // queried.
        sizeKb = memInfos[0].dalvikPss +
        		memInfos[0].nativePss +
        		memInfos[0].otherPss;
        size = sizeKb * 1024L;
        return size;
    }

    private long getSystemAvailMemory(Context context) {
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager)context.getSystemService(
        		Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memInfo);
		// availMem is the memory the system reports as available, already in bytes.
		long availMem = memInfo.availMem;
		return availMem;
    }

    private long getSystemTotalMemory() {
    	long size = 0L;
    	try {
    		FileReader fr = new FileReader("/proc/meminfo");
			BufferedReader localBufferedReader = new BufferedReader(
					fr, 8192);
			// The first line of /proc/meminfo looks like "MemTotal:  3882464 kB". Splitting on
			// whitespace puts the number at index 1, which is then scaled from kB to bytes. An
			// IOException leaves the result at 0.
			String totalMemString= localBufferedReader.readLine();
			// 第二列为总内存, 单位kb
			size = Long.valueOf(totalMemString.split("\\s+")[1]) * 1024;
			localBufferedReader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return size;
    }

	private void saveToFile(String content, String file) {
		try {
			File fileName = new File( file );
			// FileOutputStream replaces any existing file with this name, and the writer uses the
			// platform default charset. An IOException is printed and dropped.
			FileOutputStream outStream = new FileOutputStream(fileName);
			OutputStreamWriter writer = new OutputStreamWriter(outStream);
			writer.write(content);
			writer.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String createLogFileName() {
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyyMMddHHmmss_SSS");
		Date date = new Date();
		return format.format(date) + FILE_EXTENSION;
	}
	
}
