package com.rentalia.yingyuword.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base of every screen: lifecycle-bound subscriptions, the status bar, and analytics of resume
 * and pause. Subclasses set their own content view and bind their own views.
 */
public class BaseActivity extends RxAppCompatActivity {
    /**
     * Owned by this screen and disposed in onDestroy, so every subscription added through
     * addDisposable ends with the screen.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A white status bar with dark icons; screens that draw under the status bar opt out.
        if (useDefaultStatusBar() && Build.VERSION.SDK_INT >= 23) {
            getWindow().setStatusBarColor(Color.WHITE);
            setStatusBarStyle(true, this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.trackActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AnalyticsHelper.trackActivityPause(this);
    }

    @Override
    protected void onDestroy() {
        // Subscriptions are cut before the framework's teardown, so no callback reaches a screen
        // that is being destroyed.
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * After onDestroy the composite is already disposed, so a disposable added then is disposed at
     * once rather than kept.
     */
    protected void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * Dark status-bar icons (for a light background) when lightStatusBar is true, light icons
     * otherwise. Android 6.0 and later only.
     */
    public void setStatusBarStyle(boolean lightStatusBar, Activity activity) {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        // Only the light-status-bar bit changes; the other system UI flags already set on the
        // decor view are kept.
        int flags = decor.getSystemUiVisibility();
        if (lightStatusBar) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    /**
     * Returning false skips both the white colour and the dark icons in onCreate.
     */
    protected boolean useDefaultStatusBar() {
        return true;
    }

    /**
     * MainActivity answers false; the base does not act on it, so it never sends a screen to the
     * login.
     */
    protected boolean requiresLogin() {
        return true;
    }
}
