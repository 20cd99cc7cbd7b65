/*
 * Shows toasts through three static Toast objects: short, long and centred. Each is created on
 * first use and then reused by setting new text and calling show again, so a new message replaces
 * the one on screen instead of waiting for it. Methods that take a Context build the toast from
 * its application context, and those without one use AppGlobals.application, but both kinds share
 * the same fields. The make methods only set up and return the centred toast for the caller to
 * show. Screen-size and dp, sp and dimension conversions are separate helpers.
 */
package com.rentalia.yingyuword.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

/**
 * 复用同一个Toast实例, 多次调用时只更新文字, 不会排队等待上一次弹框展示完
 */

public class ToastUtils {

    private static Toast shortToast = null;
    private static Toast longToast = null;
    private static Toast centeredToast = null;


    public static String getString2(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    public static void showShortToast(Context context, String content) {
        // The application context keeps the cached toast from holding an Activity. The duration is
        // fixed when the toast is created, and later calls change only the text.
        if (shortToast == null)
            shortToast = Toast.makeText(context.getApplicationContext(), content, Toast.LENGTH_SHORT);
        else
            shortToast.setText(content);
        shortToast.show();
    }

    public static void showShortToastMessage(String content) {
        if (shortToast == null)
            shortToast = Toast.makeText(AppGlobals.application, content, Toast.LENGTH_SHORT);
        else
            shortToast.setText(content);
        shortToast.show();
    }

    public static int getColor2(Context context, int colorId) {
        return context.getResources().getColor(colorId);
    }

    public static void showLongToastResId(Context context, int resId) {
        if (longToast == null)
            longToast = Toast.makeText(context.getApplicationContext(), getString2(context, resId), Toast.LENGTH_LONG);
        else
            longToast.setText(resId);
        longToast.show();
    }

    public static void showShortToastResId(Context context, int resId) {
        if (shortToast == null)
            shortToast = Toast.makeText(context.getApplicationContext(), getString2(context, resId), Toast.LENGTH_SHORT);
        else
            shortToast.setText(getString2(context, resId));
        shortToast.show();
    }

    public static void showShortToastResIdDefault(int resId) {
        if (shortToast == null)
            shortToast = Toast.makeText(AppGlobals.application, getString2(AppGlobals.application, resId), Toast.LENGTH_SHORT);
        else
            shortToast.setText(getString2(AppGlobals.application, resId));
        shortToast.show();
    }


    public static void showLongToast(Context context, String content) {
        if (longToast == null)
            longToast = Toast.makeText(context.getApplicationContext(), content, Toast.LENGTH_LONG);
        else
            longToast.setText(content);
        longToast.show();
    }

    public static void showLongToastMessage(String content) {
        if (longToast == null)
            longToast = Toast.makeText(AppGlobals.application, content, Toast.LENGTH_LONG);
        else
            longToast.setText(content);
        longToast.show();
    }

    public static void showCenteredToastResId(Context context, int resId) {
        if (centeredToast == null)
            centeredToast = Toast.makeText(context.getApplicationContext(), getString2(context, resId), Toast.LENGTH_SHORT);
        else
            centeredToast.setText(getString2(context, resId));
        // Gravity is set on every call, so the shared toast is centred whichever method first
        // created it.
        centeredToast.setGravity(Gravity.CENTER, 0, 0);
        centeredToast.show();

    }

    public static void showCenteredToast(Context context, CharSequence text) {
        if (centeredToast == null)
            centeredToast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        else
            centeredToast.setText(text);
        centeredToast.setGravity(Gravity.CENTER, 0, 0);
        centeredToast.show();
    }

    /**
     * make a centered toast
     * @param context context
     * @param resId resId
     * @param duration duration
     */
    public static Toast makeCenteredToastResId(Context context, int resId, int duration) {
        // The duration given on first creation stays with the shared toast. Later calls ignore
        // duration and change only the text, so a toast first made with LENGTH_SHORT stays short.
        if (centeredToast == null)
            centeredToast = Toast.makeText(context.getApplicationContext(), resId, duration);
        else
            centeredToast.setText(getString2(context, resId));
        centeredToast.setGravity(Gravity.CENTER, 0, 0);
        return centeredToast;
    }

    /**
     * make a centered toast
     * @param context context
     * @param text text
     * @param duration duration
     * @return 居中的toast, 尚未展示
     */
    public static Toast makeCenteredToast(Context context, CharSequence text, int duration) {
        if (centeredToast == null)
            centeredToast = Toast.makeText(context.getApplicationContext(), text, duration);
        else
            centeredToast.setText(text);
        centeredToast.setGravity(Gravity.CENTER, 0, 0);
        return centeredToast;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }


    public static int dpToPx(Context context, int dp) {
        // For example, 16 dp at density 2.0 gives 32.0 px. The cast truncates, so 1.5 px becomes
        // 1.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        return px;
    }


    public static int getDimensionPixelSize(Context context, int resId) {
        return (int) context.getResources().getDimension(resId);
    }

    public static int spToPx(Context context, int sp) {
        // sp also scales by the user's font scale. For example, 14 sp at density 2.0 and font
        // scale 1.15 gives 32.2, which is returned as 32.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
        return px;
    }
}
