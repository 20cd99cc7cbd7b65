/*
 * Fades the top and bottom edges of a RecyclerView by masking its drawing with a vertical alpha
 * gradient. onDraw opens an offscreen layer before the items are drawn and keeps its id in
 * layerId. onDrawOver then draws the gradient over that layer in DST_IN mode, so each pixel keeps
 * the items' colour scaled by the gradient's alpha, and it restores the layer onto the canvas. The
 * two calls must pair up in that order each frame, which RecyclerView provides by calling onDraw
 * before its children and onDrawOver after them.
 */
package com.rentalia.yingyuword.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.support.v7.widget.RecyclerView;

/**
 * 滑动控件设置渐变边界
 */
public class FadingEdgeDecoration extends RecyclerView.ItemDecoration{
    private static final float DEFAULT_FADE_LENGTH = 100;
    private PorterDuffXfermode xfermode;
    private LinearGradient gradient;

    private Paint paint;
    private int layerId;

    private float fadeLength;

    public FadingEdgeDecoration() {
        this(DEFAULT_FADE_LENGTH);
    }

    public FadingEdgeDecoration(float fadeLength) {
        this.fadeLength = fadeLength;
        paint = new Paint();
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        String fromColor = "#cc000000";//将要渐变的边框颜色
        int formColor = Color.parseColor(fromColor);
        // The gradient runs from y=0 to fadeLength: with the default 100, alpha rises from 0 over
        // 0–20 px, holds from 20 to 80 px and falls to 0 at 100 px. CLAMP repeats the transparent
        // end colour past fadeLength, so DST_IN clears everything below it.
        gradient = new LinearGradient(0, 0, 0, this.fadeLength,
                new int[]{0, formColor, formColor, formColor,formColor, 0},
                new float[]{0f, 0.2f, 0.2f, 0.8f,0.8f, 1f},
                Shader.TileMode.CLAMP);
    }

    /**
     * Rebuilds the gradient only when the length changes; the new one is used from the next
     * onDrawOver.
     */
    public void setFadeLength(float l){
        if(fadeLength != l){
            fadeLength = l;
            String fromColor = "#cc000000";
            int formColor = Color.parseColor(fromColor);
            gradient = new LinearGradient(0, 0, 0, this.fadeLength,
                    new int[]{0, formColor, formColor, formColor,formColor, 0},
                    new float[]{0f, 0.2f, 0.2f, 0.8f,0.8f, 1f},
                    Shader.TileMode.CLAMP);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
        layerId = c.saveLayer(0,0,parent.getWidth(),parent.getHeight(),null,Canvas.ALL_SAVE_FLAG);
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        paint.setXfermode(xfermode);
        paint.setShader(gradient);
        c.drawRect(0, 0, parent.getRight(), parent.getBottom(), paint);
        // The xfermode is cleared after drawing so that the shared paint does not carry DST_IN
        // beyond this rect.
        paint.setXfermode(null);
        c.restoreToCount(layerId);
    }
}
