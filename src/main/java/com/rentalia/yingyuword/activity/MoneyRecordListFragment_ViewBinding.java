/*
 * Finds the fragment's RecyclerView under the given root view and assigns it to mRecyclerView;
 * unbind sets that field back to null and throws if the binding was already cleared.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;

public class MoneyRecordListFragment_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind; a null value means the binding is already cleared.
     */
    private MoneyRecordListFragment target;

    @UiThread
    public MoneyRecordListFragment_ViewBinding(MoneyRecordListFragment target, View source) {
        this.target = target;
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.money_list_recyclerview, "field 'mRecyclerView'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        MoneyRecordListFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRecyclerView = null;
    }
}
