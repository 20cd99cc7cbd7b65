/*
 * Replaces the application with DebugBuild and ActivityManager with a shadow that reports a fixed
 * memory use, so a crash report has known contents. DebugBuild installs its own default exception
 * handler before the app's onCreate runs, so whatever handler the app sets up finds it as the
 * previous one. The test calls the current default handler directly. It then checks that the
 * throwable reached the earlier handler and that exactly one crash file, listing package, memory,
 * version and both exception messages, was written under the cache directory.
 */
package com.rentalia.yingyuword.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.os.Environment;

import com.rentalia.yingyuword.DictApplication;
import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.utils.AppGlobals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = CrashHandlerTest.DebugBuild.class, shadows = CrashHandlerTest.PhoneActivityManager.class)
public class CrashHandlerTest {

    /**
     * Static because the lambda in DebugBuild writes it and the test reads it; it holds the
     * throwable the earlier handler received.
     */
    static Throwable reachedPrevious;

    /** The app as a debug build starts it, on a phone whose storage is mounted. */
    public static class DebugBuild extends DictApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate so the app sees a debuggable build from its first line.
            getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(this).grantPermissions(Manifest.permission.READ_PHONE_STATE);
            // The handler that was in place before the app started.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reachedPrevious = e);
            super.onCreate();
        }
    }

    /** A phone reports each process's memory; this one uses 3 GB, past what an int of bytes holds. */
    @Implements(ActivityManager.class)
    public static class PhoneActivityManager extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            // PSS fields are in kB: 2097152 + 1048576 = 3145728 kB, times 1024 is 3221225472
            // bytes, above Integer.MAX_VALUE (2147483647), so the report line checked below holds
            // only if the byte total is kept in a long.
            info.dalvikPss = 2 * 1024 * 1024;
            info.nativePss = 1024 * 1024;
            return new Debug.MemoryInfo[] {info};
        }
    }

    @BeforeClass
    public static void server() {
        LocalServer.get();
    }

    @Test
    public void uncaughtExceptionWritesCrashFileAndReachesPreviousHandler() throws Exception {
        File dir = new File(AppGlobals.getCacheDirPath() + "crash/");
        RuntimeException crash = new IllegalStateException("word list broke", new ArithmeticException("by zero"));

        // Calling the handler directly, rather than throwing, keeps the test thread alive to
        // inspect the results.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, reachedPrevious);
        File[] files = dir.listFiles();
        // Exactly one file, so a single crash must produce a single report.
        assertEquals(1, files.length);
        String report = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("PackageName: com.rentalia.yingyuword"));
        assertTrue(report, report.contains("AppMemory: 3221225472 Bytes"));
        assertTrue(report, report.contains("App Version: 1.3.4(R1304)"));
        assertTrue(report, report.contains("IllegalStateException: word list broke"));
        // The cause's message must appear too, so the report includes the cause chain and not only
        // the top exception.
        assertTrue(report, report.contains("ArithmeticException: by zero"));
    }
}
