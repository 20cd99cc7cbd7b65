/*
 * Shows the user's coin balance and lets them cash out a fixed amount to a linked wx account.
 * onCreate takes the balance and the account from intent extras when they are present, and
 * otherwise fetches them through YingyuApi; bindUntilEvent ties each request to the activity's
 * lifetime. balance, wxOpenId, wxNickname and withdrawAmount are shared state: the amount tiles
 * rewrite withdrawAmount, and the start button checks wxOpenId and balance before calling
 * withdraw. An unbound account goes through a confirm dialog, then the login listener, then
 * bindWxAccount. Successful server replies replace balance and refresh the converted money line
 * through updateBalanceView.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.BalanceResp;
import com.rentalia.yingyuword.net.bean.WxAccountResp;
import com.rentalia.yingyuword.user.AbstractThirdPartyLogin;
import com.rentalia.yingyuword.user.WXInstance;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.rentalia.yingyuword.view.DictAlertDialog;
import com.rentalia.yingyuword.webview.MasterWebActivity;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class MoneyWithdrawActivity extends BaseActivity {

    @BindView(R.id.balance_text)
    public TextView mBalanceText;

    @BindView(R.id.balance_money_layout)
    public TextView mBalanceMoneyText;

    @BindView(R.id.btn_wx_withdraw)
    public FrameLayout mBtnWXWithDraw;

    @BindView(R.id.wx_account_text)
    public TextView mWXAccountTextView;

    @BindView(R.id.amount_ten_layout)
    public LinearLayout mAmountTenLinearLayout;

    @BindView(R.id.amount_ten)
    public TextView mAmountTenTextView;

    @BindView(R.id.amount_ten_layout_coin)
    public TextView mAmountTenCoinTextView;

    @BindView(R.id.amount_thirty_layout)
    public LinearLayout mAmountThirtyLinearLayout;

    @BindView(R.id.amount_thirty)
    public TextView mAmountThirtyTextView;

    @BindView(R.id.amount_thirty_coin)
    public TextView mAmountThirtyCoinTextView;

    @BindView(R.id.amount_fifty_layout)
    public LinearLayout mAmountFiftyLinearLayout;

    @BindView(R.id.amount_fifty)
    public TextView mAmountFiftyTextView;

    @BindView(R.id.amount_fifty_coin)
    public TextView mAmountFiftyCoinTextView;

    @BindView(R.id.amount_hundred_layout)
    public LinearLayout mAmountHundredLinearLayout;

    @BindView(R.id.amount_hundred)
    public TextView mAmountHundredTextView;

    @BindView(R.id.amount_hundred_coin)
    public TextView mAmountHundredCoinTextView;

    /**
     * Empty or null means no account is bound, and both onClickStartWithdraw and
     * onClickWithDrawWxSelect branch on that.
     */
    private String wxOpenId;
    /**
     * Preferred for display; when it is empty, every display path falls back to a 16-character
     * openid prefix.
     */
    private String wxNickname;

    /**
     * Coin balance. If the intent extra is missing it holds -1 until loadBalance succeeds, so a
     * failed load keeps every balance >= coinCost check false.
     */
    private float balance;

    /**
     * Created in onCreate on the main thread, so runnables posted to it by the login listener run
     * on the main thread.
     */
    private WithdrawHandler handler;
    /**
     * Single instance for the current tile choice; the selectAmount methods mutate its fields in
     * place rather than replacing it.
     */
    private WithdrawAmount withdrawAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_withdraw);
        ButterKnife.bind(this);

        handler = new WithdrawHandler(this);

        // A default of -1 marks a missing extra. Any value of 0 or above, including 0, is shown as
        // is and skips the network fetch.
        balance = getIntent().getFloatExtra("param_balance", -1);
        if (balance >= 0) {
            mBalanceText.setText(String.valueOf(balance));
            updateBalanceView();
        } else {
            loadBalance();
        }

        // The account is fetched only when both extras are empty. A nickname alone is enough to
        // display the account, but wxOpenId then stays empty and the start button still opens the
        // bind dialog.
        wxOpenId = getIntent().getStringExtra("param_wx_openid");
        wxNickname = getIntent().getStringExtra("param_wx_nickname");
        if (TextUtils.isEmpty(wxOpenId) && TextUtils.isEmpty(wxNickname)) {
            loadWxAccount();
        } else {
            if (!TextUtils.isEmpty(wxNickname)) {
                mWXAccountTextView.setText(wxNickname);
            } else {
                // Without a nickname, the first 16 characters of the openid are shown followed by
                // "...".
                mWXAccountTextView.setText(wxOpenId.substring(0, 16) + "...");
            }
            // The selected background is how the screen marks the account as bound; the same
            // drawable marks a chosen amount tile.
            mBtnWXWithDraw.setBackgroundResource(R.drawable.ic_third_account_select);
        }

        // Initial selection before any tile is tapped: amount 1 for 10 coins, the same ten-to-one
        // ratio the tiles use. The first tile tap overwrites both values.
        withdrawAmount = new WithdrawAmount(1, 10);
    }

    /**
     * Fetches the balance. Only status 200 updates state; any other status or an error leaves
     * balance unchanged and shows no message.
     */
    private void loadBalance() {
        ApiClient.getInstance(this)
                .getService(YingyuApi.class)
                .getBalance()
                .compose(RxSchedulers.<BalanceResp>getSingleTransformer())
                .compose(this.<BalanceResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<BalanceResp>() {
                    @Override
                    public void accept(BalanceResp resp) throws Exception {
                        if (resp.getStatus() == 200) {
                            balance = resp.getData().getBlance();
                            mBalanceText.setText(String.valueOf(balance));
                            updateBalanceView();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    /**
     * Fetches the already bound account. A 200 with data fills both fields and marks the button;
     * anything else leaves the account unbound without a message.
     */
    private void loadWxAccount() {
        ApiClient.getInstance(this)
                .getService(YingyuApi.class)
                .getWeixinOpenid()
                .compose(RxSchedulers.<WxAccountResp>getSingleTransformer())
                .compose(this.<WxAccountResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<WxAccountResp>() {
                    @Override
                    public void accept(WxAccountResp resp) throws Exception {
                        if (resp.getStatus() == 200 && resp.getData() != null) {
                            wxOpenId = resp.getData().getOpenid();
                            wxNickname = resp.getData().getNickname();
                            if (!TextUtils.isEmpty(wxNickname)) {
                                mWXAccountTextView.setText(wxNickname);
                            } else {
                                mWXAccountTextView.setText(wxOpenId.substring(0, 16) + "...");
                            }
                            mBtnWXWithDraw.setBackgroundResource(R.drawable.ic_third_account_select);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    /**
     * Requests a cash-out of the selected amount, sent multiplied by 100, so the 30 tile sends
     * 3000. The reply carries the new balance, which replaces the local one; coinCost is never
     * subtracted locally.
     */
    private void withdraw() {
        ApiClient.getInstance(this)
                .getService(YingyuApi.class)
                .withdraw(withdrawAmount.amount * 100)
                .compose(RxSchedulers.<BalanceResp>getSingleTransformer())
                .compose(this.<BalanceResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<BalanceResp>() {
                    @Override
                    public void accept(BalanceResp resp) throws Exception {
                        if (resp.getStatus() == 200) {
                            ToastUtils.showLongToastResId(MoneyWithdrawActivity.this, R.string.jibei_coin_withdraw_ok);
                            balance = resp.getData().getBlance();
                            mBalanceText.setText(String.valueOf(balance));
                            updateBalanceView();
                        } else {
                            if (!TextUtils.isEmpty(resp.getMessage())) {
                                ToastUtils.showLongToast(MoneyWithdrawActivity.this, resp.getMessage());
                            } else {
                                // The fallback text appends the raw status; for example, status
                                // 500 gives the fail string followed by "code:500".
                                ToastUtils.showLongToast(MoneyWithdrawActivity.this, getString(R.string.jibei_coin_withdraw_fail) + "code:" + resp.getStatus());
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any thrown error, network or otherwise, ends up as the same network
                        // toast.
                        ToastUtils.showShortToastResId(MoneyWithdrawActivity.this, R.string.network_disabled);
                    }
                });
    }

    /**
     * Hides the money line when balance is 0 or below. Otherwise it shows 约 + balance/10 + 元; for
     * example, 1234 coins gives 约123.40元.
     */
    private void updateBalanceView() {
        if (balance <= 0) {
            mBalanceMoneyText.setVisibility(View.GONE);
        } else {
            mBalanceMoneyText.setVisibility(View.VISIBLE);
            mBalanceMoneyText.setText("约" + formatBalance(balance, 10) + "元");
        }
    }

    /**
     * Divides by ratio and always prints two decimals; for example, balance 57 with ratio 10 gives
     * "5.70". DecimalFormat rounds half-even by default. The method is static, so it needs no
     * activity state.
     */
    public static String formatBalance(float balance, float ratio) {
        float money = balance / ratio;
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(money);
    }

    /**
     * The listener is registered before the login starts so the result has somewhere to go; the
     * application context is passed, not the activity.
     */
    private void startWxLogin() {
        WXInstance.getInstance().setOnLoginStateListener(wxLoginListener);
        WXInstance.getInstance().doLogin(getApplicationContext());
    }

    /**
     * Links the openid from a successful login to the user on the server. On 200, wxOpenId is
     * taken from the argument, while the nickname comes from the response and can differ from what
     * login returned. With no data in the response, the openid prefix is shown.
     */
    private void bindWxAccount(final String openId, final String nickname) {
        ApiClient.getInstance(this)
                .getService(YingyuApi.class)
                .bindWeixinOpenid(openId, nickname)
                .compose(RxSchedulers.<WxAccountResp>getSingleTransformer())
                .compose(this.<WxAccountResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<WxAccountResp>() {
                    @Override
                    public void accept(WxAccountResp resp) throws Exception {
                        if (resp.getStatus() == 200) {
                            ToastUtils.showLongToast(MoneyWithdrawActivity.this, getString(R.string.bind_wx_account_ok));
                            wxOpenId = openId;
                            if (resp.getData() != null) {
                                wxNickname = resp.getData().getNickname();
                                if (!TextUtils.isEmpty(wxNickname)) {
                                    mWXAccountTextView.setText(wxNickname);
                                } else {
                                    mWXAccountTextView.setText(wxOpenId.substring(0, 16) + "...");
                                }
                            } else {
                                mWXAccountTextView.setText(wxOpenId.substring(0, 16) + "...");
                            }
                            mBtnWXWithDraw.setBackgroundResource(R.drawable.ic_third_account_select);
                        } else {
                            if (!TextUtils.isEmpty(resp.getMessage())) {
                                ToastUtils.showLongToast(MoneyWithdrawActivity.this, resp.getMessage());
                            } else {
                                // The fallback text puts the status in parentheses; for example,
                                // status 403 gives the fail string followed by " (403)".
                                ToastUtils.showLongToast(MoneyWithdrawActivity.this, getString(R.string.bind_wx_account_fail) + " (" + resp.getStatus() + ")");
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.showShortToastResId(MoneyWithdrawActivity.this, R.string.network_disabled);
                    }
                });
    }

    /**
     * Each callback posts its work to handler, so toasts and bindWxAccount run on the main thread
     * whatever thread reports the result.
     */
    private AbstractThirdPartyLogin.onThirdPartyLoginStateListener wxLoginListener = new AbstractThirdPartyLogin.onThirdPartyLoginStateListener() {

        @Override
        public void loginSuccess(String platform, final String openId, final String nickname) {
            // Both openid and nickname are required. If either is empty, it is reported like a
            // login error and nothing is bound.
            if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(nickname)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showLongToastResId(MoneyWithdrawActivity.this, R.string.get_wx_account_fail);
                    }
                });
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    bindWxAccount(openId, nickname);
                }
            });
        }

        @Override
        public void loginError(String platform) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showLongToastResId(MoneyWithdrawActivity.this, R.string.get_wx_account_fail);
                }
            });
        }

        @Override
        public void loginCancel(String platform) {
            // do nothing
        }
    };

    // Used to run login callbacks on the main thread
    private static class WithdrawHandler extends Handler {
        private final WeakReference<MoneyWithdrawActivity> activityRef;

        public WithdrawHandler(MoneyWithdrawActivity activity) {
            activityRef = new WeakReference<MoneyWithdrawActivity>(activity);
        }
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the activity. Both fields are
     * public and are written directly by the tile handlers.
     */
    public class WithdrawAmount {
        // amount in yuan, coinCost in coins
        public int amount;
        public int coinCost;

        public WithdrawAmount(int amount, int coinCost) {
            this.amount = amount;
            this.coinCost = coinCost;
        }
    }

    /**
     * OK starts the login and then closes the dialog; no cancel listener is set here.
     */
    private void showBindWxDialog() {
        final DictAlertDialog dialog = new DictAlertDialog(this);
        dialog.setTitle(R.string.bind_wx_account_confirm);
        dialog.setOkButtonText(R.string.yes);
        dialog.setCancelButtonText(R.string.no);
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWxLogin();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @OnClick(R.id.setting_close_button_id)
    public void onClickBack() {
        finish();
    }

    @OnClick(R.id.btn_withdraw_rule)
    public void onClickWithdrawRule() {
        Intent intent = new Intent(this, MasterWebActivity.class);
        intent.putExtra("master_tv_web_title", getString(R.string.jibei_coin_withdraw_rule));
        intent.putExtra("url", "https://static.example/app/help/withdraw.html");
        startActivity(intent);
    }

    @OnClick(R.id.btn_get_money_history)
    public void onClickWithdrawHistory() {
        Intent intent = new Intent(MoneyWithdrawActivity.this, MoneyWithdrawListActivity.class);
        startActivity(intent);
    }

    /**
     * Does nothing once an openid is known, so a bound account cannot be replaced from this
     * button.
     */
    @OnClick(R.id.btn_wx_withdraw)
    public void onClickWithDrawWxSelect() {
        if (!TextUtils.isEmpty(wxOpenId)) {
            return;
        }

        showBindWxDialog();
    }

    /**
     * Each tile handler clears all four tiles before highlighting its own, so exactly one tile
     * looks selected at a time.
     */
    @OnClick(R.id.amount_ten_layout)
    public void onClickItemTen() {
        resetAmountSelection();

        selectAmountTen();
    }

    @OnClick(R.id.amount_thirty_layout)
    public void onClickThirty() {
        resetAmountSelection();

        selectAmountThirty();
    }

    @OnClick(R.id.amount_fifty_layout)
    public void onClickFifty() {
        resetAmountSelection();

        selectAmountFifty();
    }

    @OnClick(R.id.amount_hundred_layout)
    public void onClickHundred() {
        resetAmountSelection();

        selectAmountHundred();
    }

    /**
     * Withdraws only with a bound openid and enough coins. For example, 250 coins with the 30 tile
     * (300 coins) shows the not-enough toast. Without an openid the bind dialog opens instead,
     * even if a nickname is displayed.
     */
    @OnClick(R.id.btn_start_withdraw)
    public void onClickStartWithdraw() {
        if (!TextUtils.isEmpty(wxOpenId)) {
            if (balance >= withdrawAmount.coinCost) {
                withdraw();
            } else {
                ToastUtils.showShortToastResId(this, R.string.jibei_coin_withdraw_not_enough);
            }
            return;
        }

        showBindWxDialog();
    }

    /**
     * Every tile costs ten coins per unit of amount, the same ratio updateBalanceView passes to
     * formatBalance.
     */
    private void selectAmountTen() {
        withdrawAmount.amount = 10;
        withdrawAmount.coinCost = 100;

        mAmountTenLinearLayout.setBackgroundResource(R.drawable.ic_third_account_select);
        mAmountTenTextView.setTextColor(getResources().getColor(R.color.app_main_text_color));
        mAmountTenCoinTextView.setTextColor(getResources().getColor(R.color.app_main_text_color));
    }

    private void selectAmountThirty() {
        withdrawAmount.amount = 30;
        withdrawAmount.coinCost = 300;

        mAmountThirtyLinearLayout.setBackgroundResource(R.drawable.ic_third_account_select);
        mAmountThirtyTextView.setTextColor(getResources().getColor(R.color.app_main_text_color));
        mAmountThirtyCoinTextView.setTextColor(getResources().getColor(R.color.app_main_text_color));
    }

    private void selectAmountFifty() {
        withdrawAmount.amount = 50;
        withdrawAmount.coinCost = 500;

        mAmountFiftyLinearLayout.setBackgroundResource(R.drawable.ic_third_account_select);
        mAmountFiftyTextView.setTextColor(getResources().getColor(R.color.app_main_text_color));
        mAmountFiftyCoinTextView.setTextColor(getResources().getColor(R.color.app_main_text_color));
    }

    private void selectAmountHundred() {
        withdrawAmount.amount = 100;
        withdrawAmount.coinCost = 1000;

        mAmountHundredLinearLayout.setBackgroundResource(R.drawable.ic_third_account_select);
        mAmountHundredTextView.setTextColor(getResources().getColor(R.color.app_main_text_color));
        mAmountHundredCoinTextView.setTextColor(getResources().getColor(R.color.app_main_text_color));
    }

    /**
     * Only the coin label turns gray when a tile is unselected; the amount label keeps the main
     * color in both states.
     */
    private void resetAmountSelection() {
        mAmountTenLinearLayout.setBackgroundResource(R.drawable.ic_third_account_unselect);
        mAmountTenTextView.setTextColor(getResources().getColor(R.color.app_main_text_color));
        mAmountTenCoinTextView.setTextColor(getResources().getColor(R.color.text_gray_999999));

        mAmountThirtyLinearLayout.setBackgroundResource(R.drawable.ic_third_account_unselect);
        mAmountThirtyTextView.setTextColor(getResources().getColor(R.color.app_main_text_color));
        mAmountThirtyCoinTextView.setTextColor(getResources().getColor(R.color.text_gray_999999));

        mAmountFiftyLinearLayout.setBackgroundResource(R.drawable.ic_third_account_unselect);
        mAmountFiftyTextView.setTextColor(getResources().getColor(R.color.app_main_text_color));
        mAmountFiftyCoinTextView.setTextColor(getResources().getColor(R.color.text_gray_999999));

        mAmountHundredLinearLayout.setBackgroundResource(R.drawable.ic_third_account_unselect);
        mAmountHundredTextView.setTextColor(getResources().getColor(R.color.app_main_text_color));
        mAmountHundredCoinTextView.setTextColor(getResources().getColor(R.color.text_gray_999999));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Calls quit on the shared login instance once the activity is being destroyed.
        WXInstance.getInstance().quit();
    }
}
