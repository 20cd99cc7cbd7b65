/*
 * Drives the splash screen through a first launch (guide pages, dictionary install, then the main
 * screen and WorkService), a second launch that shows only the splash, refusal of the phone-state
 * permission, and a guide run without external storage. The splash and guide move on after delays
 * posted to the main looper, so runUntil advances the looper's clock in steps until a condition
 * holds. tap sends a raw down-and-up touch to the view pager, and three taps, each followed by
 * idling, take the guide to its end. assertMainStarted waits for the splash to finish and checks
 * that the main screen was started.
 */
package com.rentalia.yingyuword.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.Ui;
import com.rentalia.yingyuword.dictdb.DictDatabase;
import com.rentalia.yingyuword.service.WorkService;
import com.rentalia.yingyuword.utils.FileCrcUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @BeforeClass
    public static void server() {
        LocalServer.get();
    }

    /** Lets the app's clock run (splash and guide delays) until the condition holds. */
    private static void runUntil(Callable<Boolean> condition) {
        Ui.waitFor(() -> {
            // Each check advances the main looper by 100 ms, so delayed posts come due while
            // waiting.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, form a single tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private static void assertMainStarted(Activity splash) {
        runUntil(splash::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstLaunchGuidesAndInstallsDictionarySecondGoesThroughSplash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is mounted and the permission granted, so the first launch gets past the
        // permission request and can install the dictionary.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        File db = new File(DictDatabase.getInstance().getDictDir() + DictDatabase.DB_FILE_NAME);
        db.delete(); // the app's static paths outlive a test: a fresh install has no dictionary
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        runUntil(() -> first.findViewById(R.id.relative_navigation) != null
                && first.findViewById(R.id.relative_navigation).getVisibility() == View.VISIBLE);
        // The dictionary is installed while the guide is showing; the test waits for the file
        // before leaving the guide.
        runUntil(db::exists);
        for (int page = 0; page < 3; page++) {
            tap(first.findViewById(R.id.splash_viewpager_id));
            ShadowLooper.idleMainLooper();
        }
        assertMainStarted(first);
        try (InputStream in = app.getAssets().open("dictionary.info")) {
            // The installed file's CRC must equal the first number in the dictionary.info asset.
            assertEquals(new Scanner(in).nextLong(), FileCrcUtils.computeFileCrc(db.getPath()));
        }
        // Leaving the guide also starts WorkService.
        assertEquals(WorkService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Saves the file's time so the test can show that the second launch leaves the dictionary
        // untouched.
        long installed = db.lastModified();
        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // 300 ms into the second launch, the splash layout is shown and the guide is not.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertNotNull(second.findViewById(R.id.splash_line));
        assertNull(second.findViewById(R.id.relative_navigation));
        assertMainStarted(second);
        assertEquals(installed, db.lastModified());
    }

    @Test
    public void refusingThePhonePermissionClosesTheSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Denying the permission shows the rationale toast and closes the splash.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(splash.getString(R.string.rationale_permissions_read_phone_state_deny), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void askedPermissionLeadsOnAndWithoutStorageTheGuideEndsOnTheFailureBackLeaves() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        // Removes the permission screen's intent, so the assertNull below only sees intents
        // started after it.
        shadowOf(splash).getNextStartedActivity(); // the system's permission screen
        // Back is ignored while the permission is still being asked for.
        splash.onBackPressed();
        assertFalse(splash.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // An int array of zeros means PERMISSION_GRANTED for the one requested permission.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[1]);
        runUntil(() -> splash.findViewById(R.id.splash_viewpager_id) != null
                && splash.findViewById(R.id.splash_viewpager_id).isShown());
        for (int page = 0; page < 3; page++) {
            tap(splash.findViewById(R.id.splash_viewpager_id));
            ShadowLooper.idleMainLooper();
        }
        // This test never mounts storage, so the guide ends on the storage-not-found failure
        // instead of the main screen.
        TextView reason = splash.findViewById(R.id.text_update_failed_reason);
        assertTrue(reason.isShown());
        assertEquals(splash.getString(R.string.splash_sdcard_notfound), reason.getText().toString());
        // Two seconds later nothing has been started; the failure page stays until back is
        // pressed.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
    }
}
