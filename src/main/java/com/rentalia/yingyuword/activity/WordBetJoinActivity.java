/*
 * Shows the word-bet activity screen: on create it binds views, sets up a WebView, registers a
 * local pay-result receiver and fetches the current activity, which decides the page loaded and
 * whether the bottom menu offers join options or shows the joined, check-in state. A tap on a join
 * option checks login, the running flag and that WeChat is installed, then registers for the
 * activity and chains a prepay request whose result starts a WeChat payment. The payment outcome
 * comes back as a local broadcast; success or error starts a poll of the registration status
 * through a weak-reference Handler, repeated every 3 seconds up to a retry count, and a confirmed
 * registration reloads the activity info. The fields activityId, registered and running are shared
 * across these steps, and onDestroy cancels pending messages, the poll and the receiver.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.RespException;
import com.rentalia.yingyuword.net.bean.WordBetActivityInfo;
import com.rentalia.yingyuword.net.bean.WordBetJoinInfo;
import com.rentalia.yingyuword.net.bean.WordBetPayInfo;
import com.rentalia.yingyuword.pay.WeChatPayManager;
import com.rentalia.yingyuword.user.UserManager;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.DebugUtils;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.rentalia.yingyuword.view.DictAlertDialog;
import com.rentalia.yingyuword.view.LoadingDialog;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 背词赢课程介绍页面
 */

public class WordBetJoinActivity extends BaseActivity {

    /**
     * Handler message codes: MSG_RETRY_QUERY carries the remaining attempt count in arg1, and
     * MSG_SHOW_QUERY_AGAIN opens the ask-again dialog.
     */
    private static final int MSG_RETRY_QUERY = 1;
    private static final int MSG_SHOW_QUERY_AGAIN = 2;

    /**
     * Rebuilt on every activity load with either one row per join option or the single joined
     * view.
     */
    @BindView(R.id.bottom_menu)
    public LinearLayout mBottomMenu;
    @BindView(R.id.web_content)
    public WebView mWebView;
    @BindView(R.id.webview_progressbar)
    public ProgressBar mProgressBar;
    /**
     * Shown in place of the bottom menu while the activity is not running.
     */
    @BindView(R.id.empty_view)
    public TextView mEmptyView;

    /**
     * Set from the server response and used for the page query parameter, the join request and the
     * prepay request; stays 0 until a load succeeds.
     */
    private int activityId;
    /**
     * True when regStatus is 1; written by both loadActivityInfo and queryJoinStatus.
     */
    private boolean registered;
    /**
     * True when the activity flag is 1; the join listener refuses to continue while it is false.
     */
    private boolean running;
    /**
     * Created lazily on the first join tap that passes the login and running checks, and released
     * in onDestroy; the pay call in joinActivity relies on it having been created there.
     */
    private WeChatPayManager payHelper;
    /**
     * Created in onCreate before the receiver is registered, so any status poll can already
     * schedule messages on it.
     */
    private ActivityHandler handler;
    /**
     * Attempt budget after a successful payment or a "yes" in the ask-again dialog;
     * initialQueryCount gives a pay error exactly one query, because 1 - 1 leaves no retries.
     */
    private final int retryQueryCount = 5;
    private final int initialQueryCount = 1;
    /**
     * Holds the one status poll in flight; queryJoinStatus disposes the previous poll before
     * starting another, and onDestroy disposes it because it is not bound to the lifecycle.
     */
    private Disposable queryDisposable;
    /**
     * Replaced on every showLoading, so it always refers to the most recently shown dialog.
     */
    private LoadingDialog loadingDialog;
    private PayResultReceiver payReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_bet_join);
        ButterKnife.bind(this);
        handler = new ActivityHandler(this);
        initWebView();
        registerPayReceiver();
        loadActivityInfo();
    }

    @OnClick(R.id.button_back)
    public void onClickBack() {
        finish();
    }

    /**
     * Enables JavaScript, DOM storage and databases for the page, turns caching off and clears the
     * existing cache at the end so each load fetches fresh content.
     */
    private void initWebView() {
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.getSettings().setAllowFileAccessFromFileURLs(true);
        }
        // Remote WebView debugging is switched on only for debuggable builds on API 19 or later.
        if (DebugUtils.isDebuggable() && Build.VERSION.SDK_INT >= 19) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Removes these JavaScript interface names from the WebView, so page script cannot reach
        // objects registered under them.
        mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
        mWebView.removeJavascriptInterface("accessibility");
        mWebView.removeJavascriptInterface("accessibilityTraversal");

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar is visible only strictly between 0 and 100; for example 100, reported
                // when the page finishes, hides it, and so does 0.
                if (newProgress > 0 && newProgress < 100) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);
                } else {
                    mProgressBar.setVisibility(View.GONE);
                }
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                final DictAlertDialog dialog = new DictAlertDialog(WordBetJoinActivity.this);
                dialog.setTitle(message);
                dialog.setShowCancelButton(false);
                dialog.setOkButtonText(R.string.ok);
                dialog.setOkClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.confirm();
                        dialog.dismiss();
                    }
                });
                // Cancelling the dialog, for example with the back key, still resolves the
                // JsResult, so the page is not left waiting.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                dialog.show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                final DictAlertDialog dialog = new DictAlertDialog(WordBetJoinActivity.this);
                dialog.setTitle(message);
                dialog.setCancelButtonText(R.string.cancel);
                dialog.setOkButtonText(R.string.ok);
                dialog.setCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.cancel();
                        dialog.dismiss();
                    }
                });
                dialog.setOkClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.confirm();
                        dialog.dismiss();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                dialog.show();
                return true;
            }

        });

        // Runs after the settings above, so content cached from earlier sessions is dropped before
        // the first load.
        mWebView.clearCache(true);
    }

    /**
     * Fetches the current activity and rebuilds the page and bottom menu from it; called from
     * onCreate and again once a registration is confirmed. The subscription ends at DESTROY and is
     * also tracked by the base class.
     */
    private void loadActivityInfo() {
        Disposable disposable = ApiClient.getInstance(this).getService(YingyuApi.class)
                .getActivity()
                .compose(RxSchedulers.<WordBetActivityInfo>getSingleTransformer())
                .compose(this.<WordBetActivityInfo>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<WordBetActivityInfo>() {
                    @Override
                    public void accept(WordBetActivityInfo info) throws Exception {
                        // State is updated only for status 200 with non-null data; any other
                        // response hides the menu and keeps the previous activityId, registered
                        // and running values.
                        if (info.getStatus() == 200) {
                            WordBetActivityInfo.WordActivity activity = info.getData();
                            if (activity != null) {
                                activityId = activity.getActivityId();
                                registered = activity.getRegStatus() == 1;
                                running = activity.getFlag() == 1;
                                // Loads the activity page with activityId as its id query
                                // parameter.
                                mWebView.loadUrl("https://static.wordbet.example/yingyuword/activity/index.html?id=" + activityId);
                                // Running shows the menu and hides the empty view, otherwise the
                                // reverse; the menu is still rebuilt below even while hidden.
                                if (running) {
                                    mEmptyView.setVisibility(View.GONE);
                                    mBottomMenu.setVisibility(View.VISIBLE);
                                    mBottomMenu.setBackgroundColor(getResources().getColor(R.color.red_fc5c60));
                                } else {
                                    mBottomMenu.setVisibility(View.GONE);
                                    mEmptyView.setVisibility(View.VISIBLE);
                                }
                                // Clears rows from an earlier load so a reload after registration
                                // does not duplicate them.
                                mBottomMenu.removeAllViews();
                                if (registered) {
                                    // 显示活动中的介绍信息（包含打卡状态信息）
                                    showJoinedView(activity, activity.getCheckinStatus() == 1 ? true : false);
                                } else {
                                    // 显示活动报名方式
                                    showNotes(activity.getNotes());
                                }

                                // Shared static AppGlobals fields; queryJoinStatus sets pageIndex
                                // and enabled in the same way when it confirms a registration.
                                AppGlobals.minItems = activityId;
                                AppGlobals.pageIndex = activity.getRegMode();
                                AppGlobals.enabled = registered;
                            } else {
                                mBottomMenu.setVisibility(View.GONE);
                            }

                        } else {
                            mBottomMenu.setVisibility(View.GONE);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mBottomMenu.setVisibility(View.GONE);
                        ToastUtils.showShortToastResId(WordBetJoinActivity.this, R.string.common_network_error);
                    }
                });
        addDisposable(disposable);
    }

    /**
     * Any visible dialog is dismissed before a new one replaces the reference, so the old one
     * cannot be left on screen unreachable; being cancelable lets the user close it while the
     * request carries on.
     */
    private void showLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new LoadingDialog(this, true);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private boolean isLoggedIn() {
        UserManager userMgr = UserManager.getInstance(this);
        return userMgr.isLogined();
    }

    /**
     * Adds one row per note, with its join button tagged with the note for joinClickListener, and
     * a 0.5dp divider between rows but not after the last; three notes give three rows and two
     * dividers, and an empty list adds nothing.
     */
    private void showNotes(List<WordBetActivityInfo.Note> notes) {
        for (int i = 0; i < notes.size(); i++) {
            WordBetActivityInfo.Note note = notes.get(i);
            View view = getLayoutInflater().inflate(R.layout.menu_activity_mode, null);
            TextView name = (TextView) view.findViewById(R.id.word_bet_activity_name);
            TextView detail = (TextView) view.findViewById(R.id.word_bet_activity_detail);
            TextView buttonJoin = (TextView) view.findViewById(R.id.btn_join);
            buttonJoin.setTag(note);
            buttonJoin.setOnClickListener(joinClickListener);
            name.setText(note.getTitle());
            detail.setText(note.getDetail());

            // 设置选中状态，实现文字跑马灯效果
            name.setSelected(true);
            detail.setSelected(true);
            mBottomMenu.addView(view);
            if (i != notes.size() - 1) {
                View line = new View(this);
                line.setBackgroundColor(getResources().getColor(R.color.gray_line));
                mBottomMenu.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) DeviceUtils.dpToPx(this, 0.5f)));
            }
        }
    }

    /**
     * Builds the joined view: regMode 1 is check-in mode and 2 exam mode, and any other value
     * leaves the mode text empty and the description unset. When ok is true the start button is
     * disabled and reads as checked in today; otherwise a tap opens the screen for the mode and
     * finishes this one.
     */
    private void showJoinedView(final WordBetActivityInfo.WordActivity activity, boolean ok) {
        View view = getLayoutInflater().inflate(R.layout.menu_activity_joined, null);
        TextView textView = (TextView) view.findViewById(R.id.word_bet_join);
        TextView desc = (TextView) view.findViewById(R.id.word_bet_desc);
        String regTime = DeviceUtils.formatDate(activity.getRegTime());

        // 设置背词方式
        String mode = "";
        if (activity.getRegMode() == 1) {
            mode = getString(R.string.user_join_word_bet_mode_checkin);
            desc.setText(R.string.user_join_word_bet_mode_checkin_desc);
        } else if (activity.getRegMode() == 2) {
            mode = getString(R.string.user_join_word_bet_mode_exam);
            desc.setText(R.string.user_join_word_bet_mode_exam_desc);
        }
        // The format string takes the formatted registration time first, then the mode name.
        textView.setText(String.format(getString(R.string.user_join_word_bet_time), regTime, mode));

        TextView buttonStart = (TextView) view.findViewById(R.id.btn_start);
        if (ok) {
            buttonStart.setEnabled(false);
            buttonStart.setBackgroundColor(getResources().getColor(R.color.color_FED230));
            buttonStart.setTextColor(getResources().getColor(R.color.text_gray_666666));
            buttonStart.setText(R.string.checkin_ok_today);
        } else {
            buttonStart.setBackgroundColor(getResources().getColor(R.color.red_ff3b30));
            buttonStart.setTextColor(getResources().getColor(R.color.color_FED230));
            buttonStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // For a regMode other than 1 or 2 no screen is started and the tap only
                    // finishes this one.
                    if (activity.getRegMode() == 1) {
                        // 打卡模式
                        Intent intent = new Intent(WordBetJoinActivity.this, StudyWordDetailActivity.class);
                        startActivity(intent);
                    } else if (activity.getRegMode() == 2) {
                        // 考试模式
                        Intent intent = new Intent(WordBetJoinActivity.this, WordBetExamRankActivity.class);
                        startActivity(intent);
                    }
                    finish();
                }
            });
        }
        mBottomMenu.addView(view);
    }

    /**
     * Checks run in order, each ending the tap: not logged in opens LoginActivity, not running
     * shows a toast, WeChat missing shows a toast. A view without a Note tag is then ignored, with
     * no loading dialog shown.
     */
    private View.OnClickListener joinClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!isLoggedIn()) {
                Intent intent = new Intent(WordBetJoinActivity.this, LoginActivity.class);
                startActivity(intent);
                return;
            }
            if (!running) {
                ToastUtils.showShortToastResId(WordBetJoinActivity.this, R.string.user_join_word_bet_not_running);
                return;
            }

            if (payHelper == null) {
                payHelper = new WeChatPayManager(WordBetJoinActivity.this);
            }
            if (!payHelper.isWxAppInstalled()) {
                Toast.makeText(WordBetJoinActivity.this, R.string.wx_no_install_to_pay, Toast.LENGTH_SHORT).show();
                return;
            }
            Object tag = v.getTag();
            if (tag instanceof WordBetActivityInfo.Note) {
                WordBetActivityInfo.Note note = (WordBetActivityInfo.Note) tag;
                // 启动界面到订单支付流程
                showLoading();
                // The loading dialog stays up until a subscriber in joinActivity hides it.
                joinActivity(activityId, note.getMode());
            }
        }
    };

    /**
     * Registers for the activity, then chains the prepay request. doOnNext turns a non-200
     * registration into a RespException, which skips the flatMap and lands in the error consumer.
     * The registration's data is passed as the time argument of requestPrepay.
     */
    private void joinActivity(final int id, int mode) {
        Disposable disposable = ApiClient.getInstance(this).getService(YingyuApi.class)
                .regActivity(id, mode)
                .doOnNext(new Consumer<WordBetJoinInfo>() {
                    @Override
                    public void accept(WordBetJoinInfo info) throws Exception {
                        if (info.getStatus() != 200) {
                            throw new RespException(info.getStatus(), info.getMessage());
                        }
                    }
                })
                .flatMap(new Function<WordBetJoinInfo, ObservableSource<WordBetPayInfo>>() {
                    @Override
                    public ObservableSource<WordBetPayInfo> apply(WordBetJoinInfo info) throws Exception {
                        // 发起服务器预支付请求
                        return requestPrepay(id, info.getData());
                    }
                })
                .compose(RxSchedulers.<WordBetPayInfo>getSingleTransformer())
                .compose(this.<WordBetPayInfo>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<WordBetPayInfo>() {
                    @Override
                    public void accept(WordBetPayInfo info) throws Exception {
                        hideLoading();
                        if (info.getStatus() == 200) {
                            // 报名成功并生成了微信预支付订单，继续发起微信支付
                            WordBetPayInfo.PayInfo payInfo = info.getData();
                            // payHelper is non-null here because the join listener creates it
                            // before calling joinActivity.
                            payHelper.pay(WordBetJoinActivity.this, payInfo.getPrepayId(), payInfo.getNonceStr(),
                                    payInfo.getTimeStamp(), payInfo.getPaySign());
                        } else {
                            // With an empty message the fallback adds the status, for example
                            // status 500 shows the pay-fail text followed by " code:500".
                            if (!TextUtils.isEmpty(info.getMessage())) {
                                ToastUtils.showLongToast(WordBetJoinActivity.this, info.getMessage());
                            } else {
                                ToastUtils.showLongToast(WordBetJoinActivity.this,
                                        getString(R.string.user_join_word_bet_pay_fail) + " code:" + info.getStatus());
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        hideLoading();
                        // RespException comes from the registration check above, and its code and
                        // message come from that response; any other throwable is reported as a
                        // network error.
                        if (throwable instanceof RespException) {
                            RespException exception = (RespException) throwable;
                            int code = exception.getErrorCode();
                            String message = exception.getMessage();
                            if (!TextUtils.isEmpty(message)) {
                                ToastUtils.showShortToast(WordBetJoinActivity.this, message);
                            } else {
                                ToastUtils.showShortToast(WordBetJoinActivity.this,
                                        getString(R.string.user_join_word_bet_fail) + " code:" + code);
                            }
                        } else {
                            // 网络异常
                            ToastUtils.showShortToastResId(WordBetJoinActivity.this, R.string.common_network_error);
                        }

                    }
                });
        addDisposable(disposable);
    }

    /**
     * Asks the server for a WeChat prepay order with the payment channel "weixin"; the returned
     * Observable is not subscribed here but inside joinActivity's flatMap, so it runs under that
     * chain's schedulers.
     */
    private Observable<WordBetPayInfo> requestPrepay(int activityId, int time) {
        // 获取订单信息
        return ApiClient.getInstance(this).getService(YingyuApi.class)
                .payActivity(activityId, time, "weixin");
    }

    /**
     * Polls registration status. With retryCount 5 and no registration yet, remaining counts 4, 3,
     * 2 and 1 are each scheduled 3 seconds apart; the call made with 1 computes 0 and stops, so
     * there are at most 5 requests over about 12 seconds, followed by a timeout toast and the
     * ask-again dialog 2 seconds later.
     */
    private void queryJoinStatus(final int retryCount) {
        if (queryDisposable != null && !queryDisposable.isDisposed()) {
            queryDisposable.dispose();
        }
        // Not bound to the lifecycle with bindUntilEvent; onDestroy disposes it and removes
        // pending messages instead.
        queryDisposable = ApiClient.getInstance(this).getService(YingyuApi.class)
                .getActivity()
                .compose(RxSchedulers.<WordBetActivityInfo>getSingleTransformer())
                .subscribe(new Consumer<WordBetActivityInfo>() {
                    @Override
                    public void accept(WordBetActivityInfo info) throws Exception {
                        if (info.getStatus() == 200) {
                            registered = info.getData().getRegStatus() == 1;
                            if (registered) {
                                // 已报名成功，显示成功，并重新加载最新Web主页
                                hideLoading();
                                ToastUtils.showLongToastResId(WordBetJoinActivity.this, R.string.user_join_word_bet_success);
                                AppGlobals.pageIndex = info.getData().getRegMode();
                                AppGlobals.enabled = registered;
                                // The reload rebuilds the bottom menu as the joined view and
                                // reloads the page.
                                loadActivityInfo();
                            } else {
                                int remainCount = retryCount - 1;
                                if (remainCount > 0) {
                                    // 继续查询报名状态，每间隔3秒进行一次尝试，最多尝试次数retryCount次
                                    Message message = handler.obtainMessage(MSG_RETRY_QUERY, remainCount, -1);
                                    handler.sendMessageDelayed(message, 3000);
                                } else {
                                    // 尝试查询报名状态失败
                                    hideLoading();
                                    if (!TextUtils.isEmpty(info.getMessage())) {
                                        ToastUtils.showLongToast(WordBetJoinActivity.this, info.getMessage());
                                    } else {
                                        ToastUtils.showLongToast(WordBetJoinActivity.this, getString(R.string.user_join_word_bet_query_timeout));
                                    }

                                    // After giving up, the ask-again dialog appears 2 seconds
                                    // later, and a "yes" there restarts a full retryQueryCount
                                    // cycle.
                                    handler.sendEmptyMessageDelayed(MSG_SHOW_QUERY_AGAIN, 2000);
                                }
                            }
                        } else {
                            // 服务器返回数据异常
                            hideLoading();
                            if (!TextUtils.isEmpty(info.getMessage())) {
                                ToastUtils.showLongToast(WordBetJoinActivity.this, info.getMessage());
                            } else {
                                ToastUtils.showLongToast(WordBetJoinActivity.this,
                                        getString(R.string.user_join_word_bet_query_fail) + " code:" + info.getStatus());
                            }
                            // A non-200 response stops polling at once, without using the
                            // remaining attempts, and offers the ask-again dialog.
                            handler.sendEmptyMessageDelayed(MSG_SHOW_QUERY_AGAIN, 2000);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A network error ends polling without scheduling any message, so no
                        // ask-again dialog follows.
                        hideLoading();
                        // 网络异常
                        ToastUtils.showShortToastResId(WordBetJoinActivity.this, R.string.common_network_error);
                    }
                });
    }

    /**
     * Static, holding only a weak reference, so queued delayed messages do not keep the activity
     * reachable; a message arriving after the activity has been collected is dropped.
     */
    private static class ActivityHandler extends Handler {

        private WeakReference<WordBetJoinActivity> activityRef;

        public ActivityHandler(WordBetJoinActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            WordBetJoinActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_RETRY_QUERY:
                    activity.queryJoinStatus(msg.arg1);
                    break;
                case MSG_SHOW_QUERY_AGAIN:
                    activity.showQueryAgainDialog();
                    break;
            }
        }
    }

    /**
     * Inner receiver, registered in onCreate and unregistered in onDestroy. A success broadcast
     * starts a full poll, a user cancel only shows a toast, and any other action, which under this
     * filter is the error action, still runs one status query.
     */
    private class PayResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.kk.poem.action.broadcast_word_bet_pay_ok".equals(action)) {
                // 微信支付成功，开始查询报名情况
                showLoading();
                queryJoinStatus(retryQueryCount);
            } else if ("com.kk.poem.action.broadcast_word_bet_pay_user_cancel".equals(action)) {
                // 用户取消支付
                ToastUtils.showLongToastResId(WordBetJoinActivity.this, R.string.user_join_word_bet_cancel);
            } else {
                // 微信支付异常，先尝试查询报名情况
                showLoading();
                queryJoinStatus(initialQueryCount);
            }
        }
    }

    /**
     * Registered through LocalBroadcastManager, so it receives only broadcasts sent in-process
     * through that manager, for the three actions listed.
     */
    private void registerPayReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kk.poem.action.broadcast_word_bet_pay_ok");
        filter.addAction("com.kk.poem.action.broadcast_word_bet_pay_user_cancel");
        filter.addAction("com.kk.poem.action.broadcast_word_bet_pay_error");
        payReceiver = new PayResultReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(payReceiver, filter);
    }

    /**
     * Offers to check again; "yes" shows loading and restarts the poll with retryQueryCount before
     * closing the dialog.
     */
    private void showQueryAgainDialog() {
        final DictAlertDialog dialog = new DictAlertDialog(this);
        dialog.setTitle(R.string.user_join_word_bet_query_again);
        dialog.setOkButtonText(R.string.yes);
        dialog.setCancelButtonText(R.string.no);
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                queryJoinStatus(retryQueryCount);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            mWebView.destroy();
        }
        if (payHelper != null) {
            payHelper.release();
        }
        handler.removeMessages(MSG_RETRY_QUERY);
        handler.removeMessages(MSG_SHOW_QUERY_AGAIN);
        if (queryDisposable != null && !queryDisposable.isDisposed()) {
            queryDisposable.dispose();
        }
        hideLoading();

        if (payReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(payReceiver);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
