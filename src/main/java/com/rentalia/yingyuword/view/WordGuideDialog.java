/*
 * Shows a full-screen guide image in a cancelable dialog that closes when the image is tapped. The
 * constructor uses a bare View with the guide drawable as its background as the whole content
 * view. show applies the full-screen window layout before showing. Both show and dismiss check
 * whether the dialog is currently showing, so repeated calls do nothing.
 */
package com.rentalia.yingyuword.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.rentalia.yingyuword.R;

public class WordGuideDialog implements View.OnClickListener {
    private Dialog dialog;
    private Context context;

    public WordGuideDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context, R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = new View(context);
        view.setBackgroundResource(R.drawable.ic_word_guide_slide_ltr);
        view.setOnClickListener(this);
        dialog.setContentView(view);
        dialog.setCancelable(true);
    }

    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            applyWindowLayout();
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void applyWindowLayout() {
        Window window = dialog.getWindow();
        // Removing the decor padding and using MATCH_PARENT for both sides lets the guide image
        // cover the whole window.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(wl);
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
