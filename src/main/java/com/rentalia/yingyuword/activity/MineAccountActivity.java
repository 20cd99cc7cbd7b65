/*
 * Runs the account screen: it fetches the bound WeChat account once on creation and refetches the
 * coin balance on every resume. Both results go into views and into the fields openId, nickname
 * and balance, which the trade-history button passes on as extras. Binding is a chain: the bind
 * button checks the network and shows a yes/no dialog, then starts a WeChat login through the
 * shared WXInstance. The login listener posts back through the handler so bindWxAccount can send
 * openId and token to the server. Every network call is an RxJava single bound to this activity's
 * destroy event, and onDestroy calls quit on WXInstance.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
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
import com.rentalia.yingyuword.utils.NetworkUtils;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.rentalia.yingyuword.view.DictAlertDialog;
import com.rentalia.yingyuword.webview.MasterWebActivity;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class MineAccountActivity extends BaseActivity {

    public @BindView(R.id.bind_account_text)
    TextView mWXAccountText;
    public @BindView(R.id.wx_text)
    TextView mWXText;
    public @BindView(R.id.balance_text)
    TextView mBalanceText;
    public @BindView(R.id.balance_money_layout)
    TextView mBalanceMoneyText;
    /**
     * Created in onCreate, before any login can start; every login callback posts its UI work
     * through it.
     */
    private ActivityHandler handler;

    /**
     * Last known WeChat account, filled by loadWxAccount or a successful bind; null until one of
     * those succeeds.
     */
    private String openId, nickname;
    /**
     * Coin balance from the server; stays 0 until the first successful response and decides
     * whether the money estimate is shown.
     */
    private float balance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mine_account);
        ButterKnife.bind(this);
        handler = new ActivityHandler(this);

        // The account is fetched once per creation, while the balance is fetched in onResume so
        // that returning from another screen shows a fresh value.
        loadWxAccount();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadBalance();
    }

    private void loadBalance() {
        ApiClient.getInstance(this)
                .getService(YingyuApi.class)
                .getBalance()
                .compose(RxSchedulers.<BalanceResp>getSingleTransformer()) // 网络请求的线程切换
                .compose(this.<BalanceResp>bindUntilEvent(ActivityEvent.DESTROY)) // 管理RxJava 生命周期
                .subscribe(new Consumer<BalanceResp>() {
                    @Override
                    public void accept(BalanceResp resp) throws Exception {
                        // Non-200 responses and thrown errors change nothing, so the previous
                        // balance and text stay on screen.
                        if (resp.getStatus() == 200){
                            balance = resp.getData().getBlance();
                            mBalanceText.setText(String.valueOf(balance));
                            refreshBalanceView();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });

    }

    private void loadWxAccount() {

        ApiClient.getInstance(this).getService(YingyuApi.class)
                .getWeixinOpenid()
                .compose(RxSchedulers.<WxAccountResp>getSingleTransformer()) // 网络请求的线程切换
                .compose(this.<WxAccountResp>bindUntilEvent(ActivityEvent.DESTROY)) // 管理RxJava 生命周期
                .subscribe(new Consumer<WxAccountResp>() {
                    @Override
                    public void accept(WxAccountResp resp) throws Exception {
                        // Only a 200 response with data updates the screen; otherwise the account
                        // text and the wx_text visibility keep their layout defaults.
                        if (resp.getStatus() == 200){
                            if (resp.getData() != null) {
                                openId = resp.getData().getOpenid();
                                nickname = resp.getData().getNickname();
                                // The nickname is preferred and the openId is the fallback; for
                                // example, a 28-character openId shows its first 10 characters
                                // followed by "...".
                                if(!TextUtils.isEmpty(nickname)){
                                    mWXAccountText.setText(nickname);
                                }
                                else {
                                    // Only an openId of at least 10 characters is shortened.
                                    mWXAccountText.setText(openId != null && openId.length() >= 10 ? openId.substring(0, 10) + "..." : openId);
                                }
                                mWXText.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    private void refreshBalanceView() {
        // A zero or negative balance hides the estimate; for example, a balance of 125 shows
        // formatMoney(125, 10) = "12.50" wrapped in 约…元.
        if(balance <= 0){
            mBalanceMoneyText.setVisibility(View.GONE);
        }
        else {
            mBalanceMoneyText.setVisibility(View.VISIBLE);
            mBalanceMoneyText.setText("约" + formatMoney(balance, 10) + "元");
        }
    }

    /**
     * Divides the balance by the rate and formats the result with exactly two decimals using the
     * pattern "0.00"; for example, 3 / 10 gives "0.30".
     */
    public static String formatMoney(float balance, float rate) {
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(balance / rate);
    }

    @OnClick(R.id.setting_close_button_id)
    public void onClickBack() {
        finish();
    }

    @OnClick(R.id.btn_trade_history)
    public void onClickTradeHistory() {
        Intent intent = new Intent(this, MoneyRecordListActivity.class);
        // Passes the current field values: openId and nickname are null if no account has loaded
        // yet, and balance is 0 before the first balance response.
        intent.putExtra("param_balance", balance);
        intent.putExtra("param_wx_openid", openId);
        intent.putExtra("param_wx_nickname", nickname);
        startActivity(intent);
    }

    @OnClick(R.id.btn_bind_account)
    public void onClickBindThirdAccount() {
        // With no network the confirm dialog is never shown, and a short toast is displayed
        // instead.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showShortToastResId(this, R.string.common_network_error);
            return;
        }
        showBindConfirmDialog();
    }

    /**
     * 打开币的使用说明网页
     */
    @OnClick(R.id.btn_jibei_coin_use)
    public void onClickAboutCoin() {
        // Opens the coin help page in the in-app web screen, with a localized title.
        Intent intent = new Intent(this, MasterWebActivity.class);
        intent.putExtra("master_tv_web_title", getString(R.string.user_jibei_coin_use));
        intent.putExtra("url", "https://static.example/app/help/jcoin.html");
        startActivity(intent);
    }

    private void showBindConfirmDialog() {
        final DictAlertDialog dialog = new DictAlertDialog(this);
        dialog.setTitle(R.string.bind_wx_account_confirm);
        dialog.setOkButtonText(R.string.yes);
        dialog.setCancelButtonText(R.string.no);
        // Only the yes button gets a listener here; the login starts before the dialog is
        // dismissed, and its result arrives later through thirdPartyLoginListener.
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWxLogin();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void startWxLogin() {
        // The listener is set on the shared instance before doLogin, so the login result is
        // delivered to this activity; the application context is passed instead of the activity.
        WXInstance.getInstance().setOnLoginStateListener(thirdPartyLoginListener);
        WXInstance.getInstance().doLogin(getApplicationContext());
    }

    /**
     * A success with an empty openId or token is shown the same way as an error; cancel does
     * nothing. Each path that touches the UI runs through handler.
     */
    private AbstractThirdPartyLogin.onThirdPartyLoginStateListener thirdPartyLoginListener = new AbstractThirdPartyLogin.onThirdPartyLoginStateListener() {
        @Override
        public void loginSuccess(String sessionId, final String openId, final String loginToken) {
            if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(loginToken)) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showLongToastResId(MineAccountActivity.this, R.string.get_wx_account_fail);
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bindWxAccount(openId, loginToken);
                    }
                });
            }
        }

        @Override
        public void loginError(String message) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showLongToastResId(MineAccountActivity.this, R.string.get_wx_account_fail);
                }
            });
        }

        @Override
        public void loginCancel(String message) {

        }
    };

    /**
     * The openId parameter shadows the field, which is why the success path assigns it through
     * MineAccountActivity.this.
     */
    private void bindWxAccount(final String openId, String loginToken) {

        ApiClient.getInstance(this).getService(YingyuApi.class)
                .bindWeixinOpenid(openId, loginToken)
                .compose(RxSchedulers.<WxAccountResp>getSingleTransformer()) // 网络请求的线程切换
                .compose(this.<WxAccountResp>bindUntilEvent(ActivityEvent.DESTROY)) // 管理RxJava 生命周期
                .subscribe(new Consumer<WxAccountResp>() {
                    @Override
                    public void accept(WxAccountResp resp) throws Exception {
                        // A non-200 response shows the server message if there is one, or else a
                        // generic failure with the status appended, such as "(500)"; a thrown
                        // error shows a short network toast.
                        if (resp.getStatus() == 200){
                            ToastUtils.showLongToast(MineAccountActivity.this, getString(R.string.bind_wx_account_ok));
                            MineAccountActivity.this.openId = openId;
                            // The display follows loadWxAccount: the nickname if it is not empty,
                            // otherwise the first 10 characters of openId followed by "...".
                            if(resp.getData() != null) {
                                nickname = resp.getData().getNickname();
                                if (!TextUtils.isEmpty(nickname)) {
                                    mWXAccountText.setText(nickname);
                                } else {
                                    mWXAccountText.setText(openId.substring(0, 10) + "...");
                                }
                            }
                            else{
                                mWXAccountText.setText(openId.substring(0, 10) + "...");
                            }
                            mWXText.setVisibility(View.VISIBLE);

                        }
                        else if (!TextUtils.isEmpty(resp.getMessage())) {
                            ToastUtils.showLongToast(MineAccountActivity.this, resp.getMessage());
                        } else {
                            ToastUtils.showLongToast(MineAccountActivity.this, getString(R.string.bind_wx_account_fail) + " (" + resp.getStatus() + ")");
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.showShortToastResId(MineAccountActivity.this, R.string.network_disabled);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calls quit on the same shared instance that startWxLogin registered the listener with.
        WXInstance.getInstance().quit();
    }

    /**
     * The no-argument Handler constructor takes the looper of the constructing thread, and
     * onCreate builds this on the main thread; the activity is held only weakly.
     */
    private static class ActivityHandler extends Handler {
        private final WeakReference<MineAccountActivity> activityRef;

        public ActivityHandler(MineAccountActivity activity) {
            super();
            activityRef = new WeakReference<MineAccountActivity>(activity);
        }

    }
}
