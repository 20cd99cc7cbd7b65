/*
 * Connects MoneyRecordListActivity to its layout. The constructor finds the balance text, pager
 * and tab layout under the given root view and sets them on the activity, then attaches debouncing
 * click listeners that call onClickBack and onClickGetMoney. unbind clears those fields and
 * listeners, and throws if the bindings were already cleared.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;

public class MoneyRecordListActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; a null value means the binding is already cleared.
     */
    private MoneyRecordListActivity target;

    private View viewBack;

    private View viewGetMoney;

    @UiThread
    public MoneyRecordListActivity_ViewBinding(MoneyRecordListActivity target) {
        // Uses the activity window's decor view as the root for all lookups.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public MoneyRecordListActivity_ViewBinding(final MoneyRecordListActivity target, View source) {
        this.target = target;
        target.mBalanceText = Utils.findRequiredViewAsType(source, R.id.balance_text, "field 'mBalanceText'", TextView.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.record_viewpager, "field 'mViewPager'", ViewPager.class);
        target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.record_tab_layout, "field 'mTabLayout'", TabLayout.class);
        // A required lookup fails when the id is missing, and the description string names the
        // handler in that failure.
        View view = Utils.findRequiredView(source, R.id.setting_close_button_id, "method 'onClickBack'");
        viewBack = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickBack();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_get_money, "method 'onClickGetMoney'");
        viewGetMoney = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickGetMoney();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        MoneyRecordListActivity target = this.target;
        // Guards against a second unbind.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mBalanceText = null;
        target.mViewPager = null;
        target.mTabLayout = null;

        viewBack.setOnClickListener(null);
        viewBack = null;
        viewGetMoney.setOnClickListener(null);
        viewGetMoney = null;
    }
}
