/*
 * Text view that can draw a short horizontal line near its bottom edge; showUnderline and
 * hideUnderline set a flag and invalidate, and onDraw paints the line after the text.
 */
package com.rentalia.yingyuword.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class BottomTextView extends AppCompatTextView {

    private Paint underlinePaint;
    private boolean underlineVisible;

    public BottomTextView(Context context) {
        this(context, null);
    }

    public BottomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        underlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        underlinePaint.setStrokeWidth(3);
        underlinePaint.setColor(Color.parseColor("#f4b121"));
    }

    public void showUnderline() {
        underlineVisible = true;
        invalidate();
    }

    public void hideUnderline() {
        underlineVisible = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (underlineVisible) {
            // The line covers the middle half of the width, 16 px above the bottom: a view 200 px
            // wide and 60 px tall gets a line from (50, 44) to (150, 44).
            canvas.drawLine(getWidth() / 4f, getHeight() - 16, 3 * getWidth() / 4f, getHeight() - 16, underlinePaint);
        }
    }
}
