package com.rentalia.yingyuword;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Lets the main looper run while the app's background calls (Rx io, threads) reach the server. */
public final class Ui {

    private Ui() {
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (true) {
                // Runs only the tasks that are due now; work that background threads post later is
                // picked up on a later pass.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in 30 s");
                }
                // The short pause lets background threads make progress between passes.
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
