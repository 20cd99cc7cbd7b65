package com.rentalia.yingyuword;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentalia.yingyuword.activity.SplashActivity;
import com.rentalia.yingyuword.user.UserManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The README's start (./start): plays the phone and its user around the app, which Robolectric
 * runs from the manifest's DictApplication. It mounts external storage, signs a QQ user in through
 * the app's API against the in-process server stand-in, starts SplashActivity as the launcher
 * does, answers permission requests with a grant, taps through the first-launch guide, agrees to
 * the privacy dialog, runs the services and activities the app starts, and prints the showing
 * activity with the texts on its screen, then taps the mine tab and prints those. Not a test:
 * surefire does not pick it up by its name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * The app's activity stack, bottom first; the last entry is the one on top.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    private Application app;

    /**
     * The request already granted, compared by identity so the same request is not answered twice.
     */
    private ShadowActivity.PermissionsRequest answered;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exits with 1 on any failure, so the caller of ./start can tell.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @BeforeClass
    public static void mountStorage() {
        // Runs before the test, so the app sees mounted external storage from its first launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        LocalServer.login(app);
        System.out.println("Server stand-in: " + System.getProperty("yingyuword.server"));
        System.out.println("Signed in: " + UserManager.getInstance(app).getCurrentLoginUserInfo().getNickname());

        activities.add(Robolectric.buildActivity(SplashActivity.class).setup());
        Activity showing = settle();
        print("Showing: ", showing);
        showing.findViewById(R.id.main_mine_button).performClick();
        print("After a tap on the mine tab: ", settle());
    }

    /**
     * Runs the phone until the splash has handed over and the showing screen's texts stay the same
     * for two seconds.
     */
    private Activity settle() throws Exception {
        String last = null;
        long stableSince = System.currentTimeMillis();
        // Wall-clock limit of 60 s; the loop also sleeps, so real time passes for background
        // threads.
        long end = stableSince + 60000;
        while (System.currentTimeMillis() < end) {
            // Each pass moves the looper's clock 100 ms so delayed tasks come due, and the sleep
            // gives background threads time to reach the server.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            Activity top = step();
            String texts = texts(top.getWindow().getDecorView(), new StringBuilder()).toString();
            // A change in the texts restarts the two-second wait, and so does SplashActivity on
            // top, so the splash never counts as settled.
            if (!texts.equals(last) || top instanceof SplashActivity) {
                last = texts;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 2000) {
                return top;
            }
        }
        throw new AssertionError("the screen did not settle in 60 s");
    }

    /** The host's and the user's part of one moment; returns the activity on top. */
    private Activity step() throws Exception {
        Intent intent;
        // Services go first. Each started service with a component is created and given one start
        // command, and intents without a component are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null) {
                // Flags 0 and start id 1, as for a first start.
                Robolectric.buildService(component(intent), intent).create().startCommand(0, 1);
            }
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                continue; // the system's permission screen, answered below, or another app
            }
            // The old top pauses before the new activity is set up, the order the system uses.
            top().pause();
            activities.add(Robolectric.buildActivity(component(intent), intent).setup());
        }
        // Loops over a copy because finished activities are removed from the list. The bottom
        // entry is kept even when finishing, so top() always has an entry.
        for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
            if (c.get().isFinishing() && activities.size() > 1) {
                boolean wasTop = c == top();
                activities.remove(c);
                (wasTop ? c.pause() : c).stop().destroy();
                if (wasTop) {
                    // The activity underneath becomes the top and is resumed.
                    top().resume();
                }
            }
        }
        Activity showing = top().get();
        ShadowActivity.PermissionsRequest request = shadowOf(showing).getLastRequestedPermission();
        // The same request object is answered once; a later request from the app is answered
        // again.
        if (request != null && request != answered) {
            answered = request;
            shadowOf(app).grantPermissions(request.requestedPermissions);
            showing.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        View guide = showing.findViewById(R.id.splash_viewpager_id);
        if (guide != null && guide.isShown()) {
            // A down event and an up event 50 ms apart at one point make one tap on the guide for
            // each step while it shows.
            long t = SystemClock.uptimeMillis();
            guide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            guide.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog with an agree button is answered; other dialogs are left alone.
        if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_agree) != null) {
            dialog.findViewById(R.id.btn_agree).performClick();
            System.out.println("(agreed to the privacy dialog)");
        }
        return showing;
    }

    private ActivityController<? extends Activity> top() {
        return activities.get(activities.size() - 1);
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> component(Intent intent) throws ClassNotFoundException {
        // Class.forName fails with ClassNotFoundException for a component that is not on the class
        // path, such as another app's.
        return (Class<T>) Class.forName(intent.getComponent().getClassName());
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // Counts only shown TextViews with non-empty text. Newlines become " | ", so each text
        // stays on one output line.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText().toString().trim().replace("\n", " | ")).append('\n');
        }
        // Hidden groups are not entered, so texts under them never count.
        if (view.isShown() && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static void print(String title, Activity activity) {
        System.out.println(title + activity.getClass().getName());
        System.out.print(texts(activity.getWindow().getDecorView(), new StringBuilder()));
    }
}
