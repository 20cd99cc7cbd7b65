/*
 * Linear layout manager whose smooth scrolls run at an adjustable speed. slowDownScroll and
 * restoreScrollSpeed switch a factor that each new scroller reads when it works out the time per
 * pixel.
 */
package com.rentalia.yingyuword.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

/**
 *自定义滑动布局管理器
 */
public class SmoothScrollLayoutManager extends LinearLayoutManager {

    //默认滑动速度
    private float smoothScrollFactor=25f;

    public SmoothScrollLayoutManager(Context context) {
        super(context);
    }

    public SmoothScrollLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // A fresh scroller is made for each call, so a changed factor applies from the next smooth
        // scroll on.
        LinearSmoothScroller smoothScroller =
                new LinearSmoothScroller(recyclerView.getContext()) {

                    /**
                     * 滑动单位像素所需的时间
                     */
                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // The factor divided by screen dpi gives milliseconds per pixel. At 320
                        // dpi, 25 gives about 0.078 ms, so 1000 px takes about 78 ms; 100 gives
                        // 0.3125 ms, about 313 ms.
                        return smoothScrollFactor / displayMetrics.densityDpi;
                    }
                };

        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    public void slowDownScroll(){
        smoothScrollFactor=100f;
    }

    public void restoreScrollSpeed(){
        smoothScrollFactor=25f;
    }
}
