/*
 * Connects MoneyWithdrawActivity to its layout; ButterKnife.bind in onCreate leads here. The
 * constructor looks up each view by id, assigns it to the activity's public fields and attaches
 * click listeners that call the activity's handlers; unbind undoes all of it. Views that carry a
 * handler are also kept in this object's own fields, so unbind can detach their listeners after
 * the activity's fields are nulled. Every lookup is required, so a layout missing any of these ids
 * fails at bind time rather than on first use.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;

public class MoneyWithdrawActivity_ViewBinding implements Unbinder {
    /**
     * unbind sets this to null, and that is how a second unbind call is detected.
     */
    private MoneyWithdrawActivity target;

    /**
     * Kept only so unbind can remove listeners; views without a click handler are not stored here.
     */
    private View viewClose;
    private View viewWithdrawRule;
    private View viewWithdrawHistory;
    private View viewWxWithdraw;
    private View viewAmountTen;
    private View viewAmountThirty;
    private View viewAmountFifty;
    private View viewAmountHundred;
    private View viewStartWithdraw;

    @UiThread
    public MoneyWithdrawActivity_ViewBinding(MoneyWithdrawActivity target) {
        // Uses the window's decor view as the lookup root, so ids anywhere in the activity's
        // content are found.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public MoneyWithdrawActivity_ViewBinding(final MoneyWithdrawActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws when the id is absent or the view has the wrong type, and
        // the quoted string names the field in that error.
        target.mBalanceText = Utils.findRequiredViewAsType(source, R.id.balance_text, "field 'mBalanceText'", TextView.class);
        target.mBalanceMoneyText = Utils.findRequiredViewAsType(source, R.id.balance_money_layout, "field 'mBalanceMoneyText'", TextView.class);
        // A view that is both a field and a click target is looked up once, then cast to the field
        // type with castView.
        view = Utils.findRequiredView(source, R.id.btn_wx_withdraw, "field 'mBtnWXWithDraw' and method 'onClickWithDrawWxSelect'");
        target.mBtnWXWithDraw = Utils.castView(view, R.id.btn_wx_withdraw, "field 'mBtnWXWithDraw'", FrameLayout.class);
        viewWxWithdraw = view;
        // DebouncingOnClickListener passes one click through and drops further clicks until it
        // re-enables on the next main-thread pass, so a fast double tap runs the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickWithDrawWxSelect();
            }
        });
        target.mWXAccountTextView = Utils.findRequiredViewAsType(source, R.id.wx_account_text, "field 'mWXAccountTextView'", TextView.class);
        view = Utils.findRequiredView(source, R.id.amount_ten_layout, "field 'mAmountTenLinearLayout' and method 'onClickItemTen'");
        target.mAmountTenLinearLayout = Utils.castView(view, R.id.amount_ten_layout, "field 'mAmountTenLinearLayout'", LinearLayout.class);
        viewAmountTen = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickItemTen();
            }
        });
        target.mAmountTenTextView = Utils.findRequiredViewAsType(source, R.id.amount_ten, "field 'mAmountTenTextView'", TextView.class);
        target.mAmountTenCoinTextView = Utils.findRequiredViewAsType(source, R.id.amount_ten_layout_coin, "field 'mAmountTenCoinTextView'", TextView.class);
        view = Utils.findRequiredView(source, R.id.amount_thirty_layout, "field 'mAmountThirtyLinearLayout' and method 'onClickThirty'");
        target.mAmountThirtyLinearLayout = Utils.castView(view, R.id.amount_thirty_layout, "field 'mAmountThirtyLinearLayout'", LinearLayout.class);
        viewAmountThirty = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickThirty();
            }
        });
        target.mAmountThirtyTextView = Utils.findRequiredViewAsType(source, R.id.amount_thirty, "field 'mAmountThirtyTextView'", TextView.class);
        target.mAmountThirtyCoinTextView = Utils.findRequiredViewAsType(source, R.id.amount_thirty_coin, "field 'mAmountThirtyCoinTextView'", TextView.class);
        view = Utils.findRequiredView(source, R.id.amount_fifty_layout, "field 'mAmountFiftyLinearLayout' and method 'onClickFifty'");
        target.mAmountFiftyLinearLayout = Utils.castView(view, R.id.amount_fifty_layout, "field 'mAmountFiftyLinearLayout'", LinearLayout.class);
        viewAmountFifty = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickFifty();
            }
        });
        target.mAmountFiftyTextView = Utils.findRequiredViewAsType(source, R.id.amount_fifty, "field 'mAmountFiftyTextView'", TextView.class);
        target.mAmountFiftyCoinTextView = Utils.findRequiredViewAsType(source, R.id.amount_fifty_coin, "field 'mAmountFiftyCoinTextView'", TextView.class);
        view = Utils.findRequiredView(source, R.id.amount_hundred_layout, "field 'mAmountHundredLinearLayout' and method 'onClickHundred'");
        target.mAmountHundredLinearLayout = Utils.castView(view, R.id.amount_hundred_layout, "field 'mAmountHundredLinearLayout'", LinearLayout.class);
        viewAmountHundred = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickHundred();
            }
        });
        target.mAmountHundredTextView = Utils.findRequiredViewAsType(source, R.id.amount_hundred, "field 'mAmountHundredTextView'", TextView.class);
        target.mAmountHundredCoinTextView = Utils.findRequiredViewAsType(source, R.id.amount_hundred_coin, "field 'mAmountHundredCoinTextView'", TextView.class);
        // Close, rule, history and start have handlers but no field in the activity, so only the
        // listener is attached.
        view = Utils.findRequiredView(source, R.id.setting_close_button_id, "method 'onClickBack'");
        viewClose = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickBack();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_withdraw_rule, "method 'onClickWithdrawRule'");
        viewWithdrawRule = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickWithdrawRule();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_get_money_history, "method 'onClickWithdrawHistory'");
        viewWithdrawHistory = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickWithdrawHistory();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_start_withdraw, "method 'onClickStartWithdraw'");
        viewStartWithdraw = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickStartWithdraw();
            }
        });
    }

    /**
     * Throws on a second call. target is cleared before any other work, so a failing repeat stops
     * before touching anything.
     */
    @Override
    @CallSuper
    public void unbind() {
        MoneyWithdrawActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this, any use of these fields by the activity hits null, so no view work may run
        // once unbind has been called.
        target.mBalanceText = null;
        target.mBalanceMoneyText = null;
        target.mBtnWXWithDraw = null;
        target.mWXAccountTextView = null;
        target.mAmountTenLinearLayout = null;
        target.mAmountTenTextView = null;
        target.mAmountTenCoinTextView = null;
        target.mAmountThirtyLinearLayout = null;
        target.mAmountThirtyTextView = null;
        target.mAmountThirtyCoinTextView = null;
        target.mAmountFiftyLinearLayout = null;
        target.mAmountFiftyTextView = null;
        target.mAmountFiftyCoinTextView = null;
        target.mAmountHundredLinearLayout = null;
        target.mAmountHundredTextView = null;
        target.mAmountHundredCoinTextView = null;

        // Each stored view's listener is removed before the reference is dropped, so the views no
        // longer reach target through their listeners.
        viewWxWithdraw.setOnClickListener(null);
        viewWxWithdraw = null;
        viewAmountTen.setOnClickListener(null);
        viewAmountTen = null;
        viewAmountThirty.setOnClickListener(null);
        viewAmountThirty = null;
        viewAmountFifty.setOnClickListener(null);
        viewAmountFifty = null;
        viewAmountHundred.setOnClickListener(null);
        viewAmountHundred = null;
        viewClose.setOnClickListener(null);
        viewClose = null;
        viewWithdrawRule.setOnClickListener(null);
        viewWithdrawRule = null;
        viewWithdrawHistory.setOnClickListener(null);
        viewWithdrawHistory = null;
        viewStartWithdraw.setOnClickListener(null);
        viewStartWithdraw = null;
    }
}
