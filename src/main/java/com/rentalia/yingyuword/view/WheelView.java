/*
 * The adapter supplies the item count, each item's text and the longest item's length, and
 * currentItem is the state every path shares. onMeasure sizes the view to five rows. onDraw paints
 * the rows around currentItem, shifted by scrollOffset. onTouchEvent turns a drag into one-item
 * steps through setCurrentItem, which tells the listeners. On release the offset returns to zero,
 * so the column snaps onto the current item with no fling.
 */
package com.rentalia.yingyuword.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器: the adapter's items in a column, the current one in the middle between two lines
 * (with the label after it). Dragging moves the column; the item nearest the middle becomes the
 * current one, and the changing listeners hear of every change.
 */
public class WheelView extends View {
    /**
     * Rows shown at rest; onDraw also paints one more row above and below, so rows sliding in
     * during a drag are already drawn.
     */
    private static final int VISIBLE_ITEMS = 5;

    /** Text size in pixels. */
    public int textSize;
    public boolean isTextBold;

    private WheelAdapter adapter;
    private int currentItem;
    private boolean isCyclic;
    private String label;
    /**
     * Listeners are called in the order they were added, once for each one-item step, so a single
     * long drag can call them several times.
     */
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Y of the previous touch event, so each move adds only the distance travelled since then.
     */
    private float lastY;
    /** Pixels the column is dragged away from the current item. */
    private float scrollOffset;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sized in scaled pixels, so it follows the user's font size; a scaledDensity of 3 gives
        // 54 px text and, through getItemHeight, 108 px rows.
        textSize = (int) (18 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * The current item is kept within the new adapter's items (e.g. day 31 becomes 30).
     */
    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        int count = getItemCount();
        if (currentItem >= count) {
            currentItem = Math.max(count - 1, 0);
        }
        // Layout has to run again because the measured width depends on the adapter's longest
        // item.
        requestLayout();
        invalidate();
    }

    public void setCurrentItem(int index) {
        int count = getItemCount();
        if (count == 0) {
            return;
        }
        // The index is clamped into the items: with 12 items, 15 becomes 11 and -2 becomes 0. The
        // listeners hear only when the clamped index differs from the current one.
        index = Math.max(0, Math.min(index, count - 1));
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            for (OnWheelChangedListener listener : changingListeners) {
                listener.onChanged(this, old, index);
            }
        }
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCyclic(boolean isCyclic) {
        this.isCyclic = isCyclic;
        invalidate();
    }

    public void setLabel(String label) {
        this.label = label;
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    private int getItemCount() {
        return adapter == null ? 0 : Math.max(adapter.getItemCount(), 0);
    }

    private int getItemHeight() {
        return textSize * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(textSize);
        // The width allows one digit width per character of the longest item plus the label, and
        // two more: a 4-character item with a 1-character label gives 7 digit widths plus padding.
        int chars = (adapter == null ? 0 : adapter.getMaxItemLength()) + (label == null ? 0 : label.length());
        int width = (int) (paint.measureText("0") * (chars + 2)) + getPaddingLeft() + getPaddingRight();
        int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getItemCount();
        int itemHeight = getItemHeight();
        float centerY = getHeight() / 2f;
        paint.setTextSize(textSize);
        paint.setFakeBoldText(isTextBold);
        paint.setTextAlign(Paint.Align.CENTER);
        // Offsets the drawing y so the text is centred vertically on each row's middle, not
        // resting on it.
        float baseline = -(paint.ascent() + paint.descent()) / 2;
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            int index = currentItem + i;
            if (isCyclic && count > 0) {
                // Wraps negative indices too: with 12 items, currentItem 0 and i = -3 give -3,
                // then ((-3 % 12) + 12) % 12 = 9.
                index = ((index % count) + count) % count;
            }
            String text = index >= 0 && index < count ? adapter.getItem(index) : null;
            if (text == null) {
                continue;
            }
            if (i == 0 && label != null) {
                text += label;
            }
            paint.setColor(i == 0 ? Color.rgb(0x33, 0x33, 0x33) : Color.rgb(0xaa, 0xaa, 0xaa));
            canvas.drawText(text, getWidth() / 2f, centerY + i * itemHeight + scrollOffset + baseline, paint);
        }
        paint.setColor(Color.rgb(0xdd, 0xdd, 0xdd));
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = getItemCount();
        if (!isEnabled() || count == 0) {
            return false;
        }
        int itemHeight = getItemHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Stops a scrolling parent from taking the drag away once it begins here.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // With 108 px rows, dragging down 70 px gives an offset of 70. That is past 54, so
                // the offset becomes -38 and the wheel steps to the previous item.
                scrollOffset += event.getY() - lastY;
                lastY = event.getY();
                // Dragging down brings the earlier items to the middle.
                while (scrollOffset > itemHeight / 2f && (isCyclic || currentItem > 0)) {
                    scrollOffset -= itemHeight;
                    setCurrentItem((currentItem - 1 + count) % count);
                }
                while (scrollOffset < -itemHeight / 2f && (isCyclic || currentItem < count - 1)) {
                    scrollOffset += itemHeight;
                    setCurrentItem((currentItem + 1) % count);
                }
                // At a non-cyclic end the while loops stop stepping, so this clamp limits how far
                // the column can be pulled past the first or last item: half a row.
                scrollOffset = Math.max(-itemHeight / 2f, Math.min(scrollOffset, itemHeight / 2f));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Release drops the drag offset, which snaps the column onto whatever item is
                // current.
                scrollOffset = 0;
                invalidate();
                break;
            default:
                break;
        }
        // Every event is consumed, so the MOVE and UP events that follow a DOWN keep arriving
        // here.
        return true;
    }

    public interface OnWheelChangedListener {
        void onChanged(WheelView wheel, int oldValue, int newValue);
    }
}
