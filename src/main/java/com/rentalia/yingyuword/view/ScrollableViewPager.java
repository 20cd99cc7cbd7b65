/*
 * ViewPager subclass whose touch methods keep the parent behaviour: interception and touch
 * handling each log a line under the tag kkunion and then return what ViewPager returns, and
 * dispatch passes the parent's result straight through.
 */
package com.rentalia.yingyuword.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * 可滚动的ViewPager
 */
public class ScrollableViewPager extends ViewPager {

    private float downX;
    private float downY;
    private float touchSlop;

    public ScrollableViewPager(Context context) {
        super(context);
    }

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean b = super.dispatchTouchEvent(ev);

        return b;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Runs for every event offered for interception, so one gesture logs a line per event.
        Log.d("kkunion","----------------------------------onInterceptTouchEvent");
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.d("kkunion","----------------------------------onTouchEvent");
        return super.onTouchEvent(ev);
    }
}
