/*
 * Connects MineAccountActivity to its layout. The constructor looks up four TextViews by id and
 * stores them in the activity's public fields. It also attaches debouncing click listeners to four
 * views, each calling the matching onClick method. unbind reverses all of this; because target is
 * cleared first, a second call throws IllegalStateException.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;

public class MineAccountActivity_ViewBinding implements Unbinder {
  private MineAccountActivity target;

  /**
   * The clickable views are kept only so that unbind can remove their listeners.
   */
  private View viewSettingClose;

  private View viewTradeHistory;

  private View viewBindAccount;

  private View viewJibeiCoinUse;

  @UiThread
  public MineAccountActivity_ViewBinding(MineAccountActivity target) {
    // With no explicit source view, lookups search the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MineAccountActivity_ViewBinding(final MineAccountActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is absent or the view has another type, and the
    // quoted field name is included in the message.
    target.mWXAccountText = Utils.findRequiredViewAsType(source, R.id.bind_account_text, "field 'mWXAccountText'", TextView.class);
    target.mWXText = Utils.findRequiredViewAsType(source, R.id.wx_text, "field 'mWXText'", TextView.class);
    target.mBalanceText = Utils.findRequiredViewAsType(source, R.id.balance_text, "field 'mBalanceText'", TextView.class);
    target.mBalanceMoneyText = Utils.findRequiredViewAsType(source, R.id.balance_money_layout, "field 'mBalanceMoneyText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.setting_close_button_id, "method 'onClickBack'");
    viewSettingClose = view;
    // DebouncingOnClickListener suppresses rapid repeated clicks across the bound views, so a
    // double tap does not, for example, open the trade history twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_trade_history, "method 'onClickTradeHistory'");
    viewTradeHistory = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTradeHistory();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_bind_account, "method 'onClickBindThirdAccount'");
    viewBindAccount = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBindThirdAccount();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_jibei_coin_use, "method 'onClickAboutCoin'");
    viewJibeiCoinUse = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAboutCoin();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MineAccountActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields leaves the activity holding no views after unbinding; each listener is
    // removed before its view reference is dropped.
    target.mWXAccountText = null;
    target.mWXText = null;
    target.mBalanceText = null;
    target.mBalanceMoneyText = null;

    viewSettingClose.setOnClickListener(null);
    viewSettingClose = null;
    viewTradeHistory.setOnClickListener(null);
    viewTradeHistory = null;
    viewBindAccount.setOnClickListener(null);
    viewBindAccount = null;
    viewJibeiCoinUse.setOnClickListener(null);
    viewJibeiCoinUse = null;
  }
}
