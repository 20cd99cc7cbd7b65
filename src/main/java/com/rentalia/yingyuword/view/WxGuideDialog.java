/*
 * Builds a single title-less dialog once, in the constructor. show() does nothing while the dialog
 * is already showing. The close view's click dismisses it, and because the dialog is cancelable,
 * back or an outside tap can dismiss it too.
 */
package com.rentalia.yingyuword.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.rentalia.yingyuword.R;

/**
 * Tells the user how to follow the app's WeChat official account; the close button dismisses it.
 */
public class WxGuideDialog implements View.OnClickListener {
    private Dialog dialog;

    public WxGuideDialog(Context context) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.wx_guide_dialog);
        dialog.findViewById(R.id.wx_guide_close).setOnClickListener(this);
        dialog.setCancelable(true);
    }

    public void show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
