/*
 * Runs the sign-in screen. A privacy checkbox gates the QQ, Weixin, Weibo and phone login buttons.
 * A third-party SDK success callback passes its openId and access token to loginByThird on the
 * app's API. The server token becomes a kkauth cookie, and getUserInfo then fetches and stores the
 * profile before the screen either broadcasts success to a live MainActivity or starts one. SDK
 * outcomes and progress reach the UI as LoginHandler messages, and each message ends by releasing
 * the QQ and Weixin sessions. onActivityResult relays SDK results to the Weibo SSO handler and the
 * QQ login object.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.PhoneLoginToken;
import com.rentalia.yingyuword.net.bean.UserInfoDetailResp;
import com.rentalia.yingyuword.user.AbstractThirdPartyLogin;
import com.rentalia.yingyuword.user.QQLogin;
import com.rentalia.yingyuword.user.UserManager;
import com.rentalia.yingyuword.user.WXInstance;
import com.rentalia.yingyuword.user.WeiboLogin;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.GuideStateUtils;
import com.rentalia.yingyuword.utils.NetworkUtils;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.rentalia.yingyuword.view.PrivacyPolicyDialogFragment;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created for each QQ login tap, and created again in onActivityResult if it is null there.
     * Keeping it in a field lets the result and the later logout reach the same instance.
     */
    private QQLogin qqLogin;

    /**
     * Message codes handled by LoginHandler. Each maps to one UI action, mostly a toast, so all of
     * them must stay distinct.
     */
    private static final int MSG_SHOW_PROGRESS = 99;
    private static final int MSG_LOGIN_SUCCESS_TOAST = 100;
    private static final int MSG_LOGIN_FAIL = 101;
    private static final int MSG_QQ_FAIL = 102;
    private static final int MSG_WEIBO_FAIL = 103;
    private static final int MSG_WEIXIN_FAIL = 104;

    private static final int MSG_QQ_CANCEL = 105;
    private static final int MSG_WEIBO_CANCEL = 106;
    private static final int MSG_WEIXIN_CANCEL = 107;

    /**
     * Carries the server status code in Message.obj so the toast can append it to the failure
     * text.
     */
    private static final int MSG_BBS_FAIL = 108;

    /**
     * Progress indicator. MSG_SHOW_PROGRESS shows it when the server login starts, and each server
     * result or error path hides it again.
     */
    private View requestingImage;
    private ImageButton backButton;
    private TextView qqLoginView;
    private TextView weixinLoginView;
    private TextView weiboLoginView;
    private TextView phoneLoginView;
    private CheckBox privacyCheckBox;
    private TextView userPrivacyProtocolView;
    private TextView userProtocolView;

    /**
     * Built in onCreate after the listeners are attached. Callbacks post to it instead of touching
     * views directly, and it holds the activity only weakly.
     */
    private LoginHandler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initViews();
        initListeners();
        handler = new LoginHandler(this);
        // Without a stored agreement the dialog asks for it. Otherwise the box is checked, which
        // also fires the change listener from initListeners and writes the agreed flag again.
        if (!GuideStateUtils.isPrivacyAgreed(this)) {
            showPrivacyDialog();
        } else {
            privacyCheckBox.setChecked(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.logEvent(this, "login_resume");
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.image_back);
        qqLoginView = (TextView) findViewById(R.id.login_qq);
        weixinLoginView  = (TextView) findViewById(R.id.login_weixin);
        weiboLoginView  = (TextView) findViewById(R.id.login_sina_weibo);
        phoneLoginView = (TextView) findViewById(R.id.login_phone);
        privacyCheckBox = (CheckBox) findViewById(R.id.privacy_checkbox_id);
        userPrivacyProtocolView = (TextView) findViewById(R.id.text_user_privacy_protocol);
        userProtocolView = (TextView) findViewById(R.id.text_user_protocol);
        requestingImage = findViewById(R.id.requesting_image);
    }

    private void initListeners() {
        backButton.setOnClickListener(this);
        qqLoginView.setOnClickListener(this);
        weixinLoginView.setOnClickListener(this);
        weiboLoginView.setOnClickListener(this);
        phoneLoginView.setOnClickListener(this);
        // Only checking the box stores agreement. Unchecking leaves the stored flag unchanged, but
        // isPrivacyAccepted reads the box itself, so logins are still blocked.
        privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    GuideStateUtils.setPrivacyAgreed(LoginActivity.this, true);
                }
            }
        });
        userPrivacyProtocolView.setOnClickListener(this);
        userProtocolView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view identity. The four login buttons require the privacy box; the back
        // button and the two protocol links do not.
        if (view.equals(backButton)) {
            finish();
        } else if (view.equals(qqLoginView)) {
            if (isPrivacyAccepted()) {
                loginWithQq();
            }
        } else if (view.equals(weixinLoginView)) {
            if (isPrivacyAccepted()) {
                loginWithWeixin();
            }
        } else if (view.equals(weiboLoginView)) {
            if (isPrivacyAccepted()) {
                loginWithWeibo();
            }
        } else if (view.equals(phoneLoginView)) {
            if (isPrivacyAccepted()) {
                Intent intent = new Intent(LoginActivity.this, PhoneLoginActivity.class);
                startActivity(intent);
                // Phone login continues on its own screen and this one finishes, so leaving that
                // screen does not return here.
                finish();
            }
        } else if (view.equals(userPrivacyProtocolView)) {
            Intent intent = new Intent(LoginActivity.this, UserProtocolActivity.class);
            // The protocol screen picks its page from param_url_type: 11 for the privacy protocol
            // link, 10 for the user protocol link below.
            intent.putExtra("param_url_type", 11);
            startActivity(intent);
        } else if (view.equals(userProtocolView)) {
            Intent intent = new Intent(LoginActivity.this, UserProtocolActivity.class);
            intent.putExtra("param_url_type", 10);
            startActivity(intent);
        }
    }

    /**
     * Reads the checkbox, not the stored flag. When the box is unchecked it shows the protocol
     * toast itself, so callers only need to skip the login.
     */
    private boolean isPrivacyAccepted() {
        if (privacyCheckBox.isChecked()) {
            return true;
        }
        ToastUtils.showLongToastResId(this, R.string.login_auth_user_protocol);
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // request code of the QQ login
        if (requestCode == 11101) {
            // If the field is null when a QQ result arrives, a new object is built with the
            // application context and attached to the listener before the result is forwarded
            // below.
            if (qqLogin == null) {
                qqLogin = new QQLogin(getApplicationContext());
            }
            qqLogin.setOnLoginStateListener(thirdPartyLoginListener);
        }
        super.onActivityResult(requestCode, resultCode, data);
        // mSsoHandler is a static field on WeiboLogin that onDestroy sets to null; the check skips
        // forwarding whenever it is null.
        if (WeiboLogin.mSsoHandler != null) {
            WeiboLogin.mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        if (qqLogin != null) {
            qqLogin.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void loginWithQq() {
        // Each of the three SDK logins checks connectivity first; when offline it shows a short
        // toast and makes no SDK call.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
            return;
        }
        // Each attempt creates a new QQLogin that replaces any earlier one. It is built with the
        // application context, while doLogin receives the activity.
        qqLogin = new QQLogin(AppGlobals.application);
        qqLogin.setOnLoginStateListener(thirdPartyLoginListener);
        qqLogin.doLogin(this);
    }

    private void loginWithWeibo() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
            return;
        }
        // 新浪微博在这里处理
        WeiboLogin mWeiboLogin = new WeiboLogin();
        // This object is not kept in a field; only the listener links it back to this screen.
        mWeiboLogin.setOnLoginStateListener(thirdPartyLoginListener);
        mWeiboLogin.doLogin(this);
    }

    private void loginWithWeixin() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
            return;
        }
        // WXInstance is a shared singleton, so this listener replaces any earlier one;
        // releaseLoginSessions later calls quit on it.
        WXInstance.getInstance().setOnLoginStateListener(thirdPartyLoginListener);
        WXInstance.getInstance().doLogin(getApplicationContext());
    }

    /**
     * Receives SDK outcomes tagged by thirdType: "qq", "sina" or "weixin". Any other tag posts no
     * message. A success reaches the server only when both openId and accessToken are non-empty;
     * otherwise it is reported as that SDK's failure.
     */
    private AbstractThirdPartyLogin.onThirdPartyLoginStateListener thirdPartyLoginListener = new AbstractThirdPartyLogin.onThirdPartyLoginStateListener() {
        @Override
        public void loginSuccess(String thirdType, String openId, String accessToken) {
            if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(accessToken)) {
                showThirdPartyError(thirdType);
            } else {
                loginWithThirdParty(thirdType, accessToken, openId);
            }
        }

        @Override
        public void loginCancel(String thirdType) {
            showThirdPartyCancel(thirdType);
        }

        @Override
        public void loginError(String thirdType) {
            if ("qq".equals(thirdType)) {
                handler.sendEmptyMessage(MSG_QQ_FAIL);
            } else if ("sina".equals(thirdType)) {
                handler.sendEmptyMessage(MSG_WEIBO_FAIL);
            } else if ("weixin".equals(thirdType)) {
                handler.sendEmptyMessage(MSG_WEIXIN_FAIL);
            }
        }
    };

    private void showThirdPartyError(String thirdType) {
        if ("qq".equals(thirdType)) {
            handler.sendEmptyMessage(MSG_QQ_FAIL);
        } else if ("sina".equals(thirdType)) {
            handler.sendEmptyMessage(MSG_WEIBO_FAIL);
        } else if ("weixin".equals(thirdType)) {
            handler.sendEmptyMessage(MSG_WEIXIN_FAIL);
        }
    }

    private void showThirdPartyCancel(String thirdType) {
        if ("qq".equals(thirdType)) {
            handler.sendEmptyMessage(MSG_QQ_CANCEL);
        } else if ("sina".equals(thirdType)) {
            handler.sendEmptyMessage(MSG_WEIBO_CANCEL);
        } else if ("weixin".equals(thirdType)) {
            handler.sendEmptyMessage(MSG_WEIXIN_CANCEL);
        }
    }

    private void loginWithThirdParty(String thirdType, String accessToken, String openId) {
        // Posting MSG_SHOW_PROGRESS also makes the handler release the QQ and Weixin sessions
        // before the request goes out. bindUntilEvent(DESTROY) drops the result if the screen is
        // destroyed first.
        handler.sendEmptyMessage(MSG_SHOW_PROGRESS);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("thirdType", thirdType);
        // The SDK's openId is sent as thirdUserId, together with its access token and the fixed
        // app name.
        paramsMap.put("thirdUserId", openId);
        paramsMap.put("accessToken", accessToken);
        paramsMap.put("app", "yingyuword");
        ApiClient api = ApiClient.getInstance(this);
        api.getService(YingyuApi.class)
                .loginByThird(paramsMap)
                .compose(RxSchedulers.getSingleTransformer())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<PhoneLoginToken>() {
                    @Override
                    public void accept(PhoneLoginToken phoneLoginToken) throws Exception {
                        // Status 200 is success. Any other status hides the progress and shows the
                        // server message with its code, or posts MSG_BBS_FAIL when the message is
                        // empty; then it logs out.
                        if (phoneLoginToken.getStatus() == 200) {
                            // An existing cookie is kept. Only when none is stored is the token
                            // wrapped, e.g. token abc becomes kkauth=abc.
                            if (TextUtils.isEmpty(UserManager.getInstance(AppGlobals.application).getCurrentCookie())) {
                                String cookie = "kkauth=" + phoneLoginToken.getData().token;
                                UserManager.getInstance(AppGlobals.application).setCurrentCookie(cookie);
                            }
                            onTokenReady();
                        } else {
                            requestingImage.setVisibility(View.GONE);
                            if (!TextUtils.isEmpty(phoneLoginToken.getMessage())) {
                                Toast.makeText(LoginActivity.this,phoneLoginToken.getMessage() + " code:" + phoneLoginToken.getStatus(), Toast.LENGTH_LONG).show();
                            } else {
                                Message msg = handler.obtainMessage(MSG_BBS_FAIL, phoneLoginToken.getStatus());
                                handler.sendMessage(msg);
                            }
                            UserManager.getInstance(AppGlobals.application).logout();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A transport error also ends in logout, so a failed attempt does not
                        // leave the user signed in locally.
                        requestingImage.setVisibility(View.GONE);
                        Toast.makeText(LoginActivity.this, R.string.common_network_error, Toast.LENGTH_SHORT).show();
                        UserManager.getInstance(AppGlobals.application).logout();
                    }
                });
    }

    /**
     * Runs after the cookie step of a 200 login reply, and only starts the profile fetch.
     */
    public void onTokenReady() {
        fetchUserInfo();
    }

    private void fetchUserInfo() {
        ApiClient api = ApiClient.getInstance(LoginActivity.this);
        api.getService(YingyuApi.class)
                .getUserInfo()
                .doOnNext(new Consumer<UserInfoDetailResp>() {
                    @Override
                    public void accept(UserInfoDetailResp resp) throws Exception {
                        if (resp.getStatus() == 200) {
                            UserManager.getInstance(AppGlobals.application)
                                    .setCurrentLoginUserInfo(resp.getData());
                        }
                    }
                })
                .compose(RxSchedulers.<UserInfoDetailResp>getSingleTransformer())
                .compose(LoginActivity.this.<UserInfoDetailResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<UserInfoDetailResp>() {
                    @Override
                    public void accept(UserInfoDetailResp resp) throws Exception {
                        requestingImage.setVisibility(View.GONE);
                        if (resp.getStatus() == 200) {
                            // If MainActivity is alive, it is told by local broadcast, a success
                            // toast and event follow, and this screen finishes. Otherwise
                            // MainActivity is started with CLEAR_TOP; that path shows no toast and
                            // logs no event.
                            if (MainActivity.isForeground) {
                               Intent intent = new Intent("com.rentalia.yingyuword.action_param_login_success_getuserinfo");
                               LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(intent);
                               handler.sendEmptyMessage(MSG_LOGIN_SUCCESS_TOAST);
                               AnalyticsHelper.logEvent(LoginActivity.this, "login_login_success_count");
                               LoginActivity.this.finish();
                            } else {
                               Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                               intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                               LoginActivity.this.startActivity(intent);
                            }
                        } else {
                            // A non-200 profile reply shows the server text, or the status code
                            // through MSG_BBS_FAIL, then logs out, undoing the login.
                            if (!resp.getMessage().isEmpty()) {
                               ToastUtils.showShortToast(LoginActivity.this, resp.getMessage());
                            } else {
                               Message msg = handler.obtainMessage(MSG_BBS_FAIL, resp.getStatus());
                               handler.sendMessage(msg);
                            }
                            UserManager.getInstance(AppGlobals.application).logout();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        requestingImage.setVisibility(View.GONE);
                        ToastUtils.showShortToastResId(LoginActivity.this, R.string.common_network_error);
                        UserManager.getInstance(AppGlobals.application).logout();
                    }
                });
    }

    /**
     * Logs out of QQ only if a QQLogin exists, and always quits the WXInstance singleton. Called
     * from onDestroy and after every handler message.
     */
    private void releaseLoginSessions() {
        if (qqLogin != null) {
            qqLogin.doLogout();
        }
        WXInstance.getInstance().quit();
    }

    /**
     * Unlike MainActivity's dialog, refusing here only stores the refusal and unchecks the box;
     * the screen stays open.
     */
    private void showPrivacyDialog() {
        PrivacyPolicyDialogFragment dialog = new PrivacyPolicyDialogFragment();
        dialog.setAgreeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuideStateUtils.setPrivacyAgreed(LoginActivity.this, true);
                privacyCheckBox.setChecked(true);
            }
        });
        dialog.setRefuseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuideStateUtils.setPrivacyAgreed(LoginActivity.this, false);
                privacyCheckBox.setChecked(false);
            }
        });
        dialog.show(getSupportFragmentManager(), "privacy_dialog");
    }

    /**
     * Static, so queued messages hold no strong reference to the activity. A message that arrives
     * after the activity has been collected is ignored.
     */
    private static class LoginHandler extends Handler {

        private final WeakReference<LoginActivity> activityRef;

        public LoginHandler(LoginActivity activity) {
            this.activityRef = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final LoginActivity activity = this.activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    case MSG_SHOW_PROGRESS: {
                        activity.requestingImage.setVisibility(View.VISIBLE);
                        break;
                    }
                    case MSG_LOGIN_SUCCESS_TOAST: {
                        ToastUtils.showShortToastResId(activity, R.string.login_success);
                        break;
                    }
                    case MSG_LOGIN_FAIL: {
                        ToastUtils.showShortToastResId(activity, R.string.login_fail);
                        break;
                    }
                    case MSG_QQ_FAIL: {
                        ToastUtils.showShortToastResId(activity, R.string.login_qq_fail);
                        break;
                    }
                    case MSG_WEIBO_FAIL: {
                        ToastUtils.showShortToastResId(activity, R.string.login_weibo_fail);
                        break;
                    }
                    case MSG_WEIXIN_FAIL: {
                        ToastUtils.showShortToastResId(activity, R.string.login_weixin_fail);
                        break;
                    }
                    case MSG_QQ_CANCEL: {
                        ToastUtils.showShortToastResId(activity, R.string.login_qq_cancle);
                        break;
                    }
                    case MSG_WEIBO_CANCEL: {
                        ToastUtils.showShortToastResId(activity, R.string.login_weibo_cancle);
                        break;
                    }
                    case MSG_WEIXIN_CANCEL: {
                        ToastUtils.showShortToastResId(activity, R.string.login_weixin_cancle);
                        break;
                    }
                    case MSG_BBS_FAIL: {
                        // the status code is carried in obj
                        ToastUtils.showLongToast(activity,  activity.getString(R.string.login_bbs_fail) + " code:" + msg.obj);
                        break;
                    }
                }
                // Runs after each message, progress included, so each outcome handled here is
                // followed by releasing the QQ and Weixin sessions.
                activity.releaseLoginSessions();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static Weibo handler stops onActivityResult from forwarding later results
        // to it.
        WeiboLogin.mSsoHandler = null;
        releaseLoginSessions();
    }
}
