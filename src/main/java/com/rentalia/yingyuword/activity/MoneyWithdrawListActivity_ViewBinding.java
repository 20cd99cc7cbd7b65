/*
 * Connects MoneyWithdrawListActivity's annotated members to its layout. It fills the recycler view
 * field and routes clicks on the close button to onClickBack; unbind undoes both, and it may be
 * called only once.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;

public class MoneyWithdrawListActivity_ViewBinding implements Unbinder {
    private MoneyWithdrawListActivity target;

    private View closeButton;

    @UiThread
    public MoneyWithdrawListActivity_ViewBinding(MoneyWithdrawListActivity target) {
        // Uses the window's decor view as the root for every id lookup.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public MoneyWithdrawListActivity_ViewBinding(final MoneyWithdrawListActivity target, View source) {
        this.target = target;
        // Throws if the id is absent or the view is not a RecyclerView; the quoted text names the
        // field in that error.
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.money_withdraw_recyclerview, "field 'mRecyclerView'", RecyclerView.class);
        View view;
        view = Utils.findRequiredView(source, R.id.setting_close_button_id, "method 'onClickBack'");
        this.closeButton = view;
        // DebouncingOnClickListener collapses rapid repeated taps, so a double tap calls finish
        // only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickBack();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        MoneyWithdrawListActivity target = this.target;
        // A second unbind throws, because the first one nulls target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.mRecyclerView = null;
        // Clearing the listener drops the anonymous listener's reference to the activity.
        this.closeButton.setOnClickListener(null);
        this.closeButton = null;
    }
}
