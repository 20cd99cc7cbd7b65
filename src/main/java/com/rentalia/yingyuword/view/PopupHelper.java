package com.rentalia.yingyuword.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Guide tooltip: shows the content view in a popup below its anchor (above it when there is no
 * room below). A tap closes it; the helper set through setParentHelper is then shown, and the
 * dismiss listener runs after the last one of the chain.
 */
public class PopupHelper {
    private View anchor;
    private View content;
    private int position; // 引导步骤的序号
    private View.OnClickListener dismissListener;
    private PopupHelper parentHelper;
    private PopupWindow popupWindow;

    public PopupHelper(Context context, View anchor, View content) {
        this.anchor = anchor;
        this.content = content;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setDismissListener(View.OnClickListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * The next popup of the guide, shown when this one is dismissed.
     */
    public void setParentHelper(PopupHelper parentHelper) {
        this.parentHelper = parentHelper;
    }

    public void show() {
        // Focusable, so the back key and outside taps close it. The transparent background is what
        // lets an outside tap dismiss it on older platform versions.
        popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The next helper takes precedence, so a dismiss listener only runs when set on
                // the last helper of the chain.
                if (parentHelper != null) {
                    parentHelper.show();
                } else if (dismissListener != null) {
                    dismissListener.onClick(content);
                }
            }
        });
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing fires onDismiss, which moves the guide on to the next step.
                popupWindow.dismiss();
            }
        });
        popupWindow.showAsDropDown(anchor);
    }
}
