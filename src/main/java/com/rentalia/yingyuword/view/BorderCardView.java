/*
 * Draws an optional rounded stroke border over the card's content, inside its padding. showBorder
 * and hideBorder flip a flag and invalidate, so the next onDraw paints the border or leaves it
 * out.
 */
package com.rentalia.yingyuword.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

import com.rentalia.yingyuword.utils.DeviceUtils;

public class BorderCardView extends CardView {

    private Paint borderPaint;
    private boolean borderVisible;
    private float borderWidth;
    private RectF borderRect;
    private float cornerRadius;

    public BorderCardView(@NonNull Context context) {
        this(context, null);
    }

    public BorderCardView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The paint, rect and radius are built once here so onDraw allocates nothing per frame;
        // the one-argument constructor also reaches this code through this(context, null).
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderWidth = DeviceUtils.dpToPx(context, 1.0F);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(Color.parseColor("#00A89D"));
        borderRect = new RectF();
        cornerRadius = DeviceUtils.dpToPx(context, 8.0F);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (borderVisible && cornerRadius > 0) {
            // The rect is recomputed on every draw, so size or padding changes are followed; the
            // stroke is centred on this edge, so half its width falls into the padding.
            borderRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
        }
    }

    public void showBorder() {
        borderVisible = true;
        invalidate();
    }

    public void hideBorder() {
        borderVisible = false;
        invalidate();
    }


}
