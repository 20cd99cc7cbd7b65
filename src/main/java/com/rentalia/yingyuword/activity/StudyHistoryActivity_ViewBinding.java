/*
 * Connects StudyHistoryActivity's view fields and back button to its inflated layout, in the form
 * ButterKnife.bind uses for that activity. The constructor looks up views under a root view and
 * keeps the click view, so unbind can later detach the listener and null every reference it set.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.UiThread;
import android.support.annotation.CallSuper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;

public class StudyHistoryActivity_ViewBinding implements Unbinder {
    private StudyHistoryActivity target;
    private View backView;

    @UiThread
    public StudyHistoryActivity_ViewBinding(StudyHistoryActivity target) {
        // Uses the window's decor view as the search root, so lookups cover the whole activity
        // layout.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public StudyHistoryActivity_ViewBinding(final StudyHistoryActivity target, View source) {
        this.target = target;

        // Throws IllegalStateException naming the field if the id is missing or the view is not of
        // the given type.
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.study_history_viewpager, "field 'mViewPager'", ViewPager.class);
        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.study_history_tab_layout, "field 'mTabLayout'", TabLayout.class);

        backView  = Utils.findRequiredView(source, R.id.btn_back, "method 'onClickBack'");
        // The debouncing listener drops a click that arrives before the previous one has been
        // handled, so a quick double tap calls onClickBack once.
        backView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onClickBack();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        StudyHistoryActivity target = this.target;
        // target doubles as the bound flag, so a second unbind call throws instead of clearing
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.mViewPager = null;
        target.mTabLayout = null;

        backView.setOnClickListener(null);
        backView = null;
    }
}
