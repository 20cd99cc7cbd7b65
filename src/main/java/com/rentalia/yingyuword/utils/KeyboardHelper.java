/*
 * Binds the given KeyboardView to the layout in R.xml.key_en_26. The constructor wires in the
 * caller's key listener and turns on key previews; show and hide only switch the view between
 * VISIBLE and GONE.
 */
package com.rentalia.yingyuword.utils;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.View;

import com.rentalia.yingyuword.R;

public class KeyboardHelper {
    private KeyboardView keyboardView;

    private Keyboard keyboard;

    public KeyboardHelper(Context context, KeyboardView keyboardView, KeyboardView.OnKeyboardActionListener listener) {
        this.keyboardView = keyboardView;
        keyboard = new Keyboard(context, R.xml.key_en_26);
        this.keyboardView.setOnKeyboardActionListener(listener);
        this.keyboardView.setKeyboard(keyboard);
        this.keyboardView.setEnabled(true);
        this.keyboardView.setPreviewEnabled(true);
    }

    public void show() {
        keyboardView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE, unlike INVISIBLE, also gives up the keyboard's space in the layout.
        keyboardView.setVisibility(View.GONE);
    }
}
