/*
 * Connects the back button in the given view tree to WordInfoActivity.onClickBack and disconnects
 * it on unbind; the one-argument constructor uses the activity's decor view as that tree.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;

public class WordInfoActivity_ViewBinding implements Unbinder {
    private WordInfoActivity target;

    private View backButton;

    @UiThread
    public WordInfoActivity_ViewBinding(WordInfoActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public WordInfoActivity_ViewBinding(final WordInfoActivity target, View source) {
        this.target = target;

        // Throws if the tree has no btn_back view, so a layout without it fails at binding time.
        backButton = Utils.findRequiredView(source, R.id.btn_back, "method 'onClickBack'");
        // The debouncing listener drops rapid repeat clicks.
        backButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickBack();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // target is cleared by the first unbind, so a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;


        backButton.setOnClickListener(null);
        backButton = null;

    }
}
