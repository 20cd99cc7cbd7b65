/*
 * Handles the last step of phone registration or password reset. It reads the phone number, option
 * and SMS code from the launching intent, checks that two password entries match, and sends a
 * signed request to the phone-auth API. On success, the token returned by the server feeds
 * loginWithToken, which chains a third-party login and then a user-info fetch. That chain stores a
 * cookie if none is set, saves the user info, broadcasts a login-success action and asks
 * ActivityStack to finish all activities. Each network chain goes through RxSchedulers'
 * transformer and is disposed at the activity's DESTROY event, and the inputs are made unclickable
 * while a register or reset request is in flight.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.net.bean.PhoneInfoResp;
import com.rentalia.yingyuword.net.bean.PhoneLoginToken;
import com.rentalia.yingyuword.net.bean.RespException;
import com.rentalia.yingyuword.net.bean.UserInfoDetailResp;
import com.rentalia.yingyuword.net.PhoneAuthApi;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.user.UserManager;
import com.rentalia.yingyuword.utils.ActivityStack;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.DebugUtils;
import com.rentalia.yingyuword.utils.SignatureUtil;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.umeng.message.PushAgent;

import retrofit2.HttpException;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SetPasswordActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Message codes understood by MessageHandler. MSG_UNKNOWN_FAILED has no case there, so it
     * falls to the default branch and does nothing.
     */
    private static final int MSG_LOGIN_SUCCESS = 100;
    private static final int MSG_LOGIN_FAILED = 101;
    private static final int MSG_RESET_FAILED = 102;
    private static final int MSG_UNKNOWN_FAILED = 103;
    private static final String LOGIN_BY_THIRD_PATH = "api/profile/loginByThird.do";
    private static final String MY_INFO_PATH = "api/profile/myInfo.do";
    private static final String SET_UMENG_TOKEN_PATH = "api/profile/setUmengToken.do";

    /**
     * Copied from intent extras in onCreate, which closes the screen when any of them is empty, so
     * later methods can call methods on these values.
     */
    private String phoneNumber;
    private String phoneOption;
    private String messageCode;

    private View backImage;
    private TextView titleText;
    private EditText passwordInput;
    private EditText secondPasswordInput;
    private View passwordClearButton;
    private View secondPasswordClearButton;
    private Button loginButton;
    private View loadingView;

    private MessageHandler handler;
    /**
     * Shows the first field's clear button only while the field holds text. For example, typing
     * one character makes it VISIBLE, and deleting that character sets it back to GONE.
     */
    private final TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int length = s.length();
            if (length > 0) {
                passwordClearButton.setVisibility(View.VISIBLE);
            }else {
                passwordClearButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Same rule as passwordWatcher, applied to the confirmation field and its own clear button.
     */
    private final TextWatcher secondPasswordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int length = s.length();
            if (length > 0) {
                secondPasswordClearButton.setVisibility(View.VISIBLE);
            }else {
                secondPasswordClearButton.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        phoneNumber = getIntent().getStringExtra("param_phone_number");
        phoneOption = getIntent().getStringExtra("param_phone_option");
        messageCode = getIntent().getStringExtra("param_phone_message_code");
        // The return is required: without it, initTitle would call equals on a null phoneOption,
        // and the views would be set up for a screen that is already finishing.
        if (TextUtils.isEmpty(phoneNumber)||TextUtils.isEmpty(phoneOption)||TextUtils.isEmpty(messageCode)){
            finish();
            return;
        }
        handler = new MessageHandler(this);
        initViews();
        bindListeners();
        initTitle();
    }

    private void initViews(){
        backImage = findViewById(R.id.image_back);
        titleText = (TextView) findViewById(R.id.setpwd_title_text);
        passwordInput = (EditText) findViewById(R.id.et_password);
        secondPasswordInput = (EditText) findViewById(R.id.et_second_password);
        passwordClearButton = findViewById(R.id.btn_password_cancel);
        secondPasswordClearButton = findViewById(R.id.btn_second_password_cancel);
        loginButton = (Button) findViewById(R.id.btn_login);
        loadingView = findViewById(R.id.requesting_image);
    }

    private void bindListeners(){
        backImage.setOnClickListener(this);
        passwordInput.addTextChangedListener(passwordWatcher);
        secondPasswordInput.addTextChangedListener(secondPasswordWatcher);
        passwordClearButton.setOnClickListener(this);
        secondPasswordClearButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
    }

    private void initTitle(){
        // Any option other than exactly "register" is treated as a password reset, here and in
        // submitPassword alike.
        if (phoneOption.equals("register")){
            titleText.setText(R.string.set_pwd_auth);
        }else {
            titleText.setText(R.string.reset_pwd);
        }
    }

    @Override
    public void onClick(View v) {
        // The back check sits outside the else-if chain. Because back matches none of the later
        // branches, only finish runs for it.
        if (v.equals(backImage)){
            finish();
        }
        if (v.equals(passwordClearButton)){
            passwordInput.setText("");
        }else if (v.equals(secondPasswordClearButton)){
            secondPasswordInput.setText("");
        }else if (v.equals(loginButton)){
            submitPassword();
        }
    }

    private void showLoading(){
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Clickability and focusability are switched together so the fields cannot be edited or
     * submitted while a request runs. It is called with false before each register or reset
     * request and with true on every completion path of both.
     */
    private void setInputsEnabled(boolean enabled) {
        loginButton.setClickable(enabled);
        passwordClearButton.setClickable(enabled);
        passwordInput.setClickable(enabled);
        secondPasswordInput.setClickable(enabled);
        passwordInput.setFocusable(enabled);
        secondPasswordInput.setFocusable(enabled);
    }

    private void submitPassword(){
        String passWord = passwordInput.getText().toString();
        String secondPwd = secondPasswordInput.getText().toString();
        // validatePassword shows its own toast when it fails, so this just returns.
        if (!validatePassword(passWord,secondPwd)){
            return;
        }
        if (phoneOption.equals("register")){
            registerByPhone(passWord);
        }else {
            resetPassword(passWord);
        }

    }

    private void registerByPhone(String passwd){
        // The push registration id is read once, so the value sent as umengtoken is the same one
        // that goes into the signature.
        String umengToken = PushAgent.getInstance(this).getRegistrationId();

        // request signature: digest of salt, app key, phone, sms code, password and push token
        String tokenStr = "YOUR_SIGN_SALT" + "YOUR_APP_KEY" + phoneNumber + messageCode + passwd + umengToken;
        // The string is encoded with the platform default charset, then md5Hex turns the bytes
        // into the token parameter.
        byte[] tokenByte = tokenStr.getBytes();
        String encodeToken = SignatureUtil.md5Hex(tokenByte);

        // The token parameter is derived from the same phone, code, password and push id that are
        // placed in this map.
        Map<String,String> params = new HashMap<>();
        params.put("phone",phoneNumber);
        params.put("passwd",passwd);
        params.put("umengtoken",umengToken);
        params.put("token",encodeToken);
        params.put("auth",messageCode);
        params.put("appKey", "YOUR_APP_KEY");
        // Disabled before the request starts so a second tap cannot send a second request. Both
        // consumers below re-enable the inputs.
        setInputsEnabled(false);
        showLoading();
        // The request is disposed at DESTROY, so neither consumer touches the views of a destroyed
        // activity.
        ApiClient.getInstance(this)
                .getService(PhoneAuthApi.class)
                .regPhone(params)
                .compose(RxSchedulers.<PhoneInfoResp>getObservableTransformer())
                .compose(this.<PhoneInfoResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<PhoneInfoResp>(){
                    @Override
                    public void accept(PhoneInfoResp response) throws Exception {
                        hideLoading();
                        int status = response.getStatus();
                        // Only status 200 with a non-empty data string continues to login. In that
                        // case the data string is used as the access token for loginWithToken.
                        if (status == 200){
                            String token = response.getData();
                            if (!TextUtils.isEmpty(token)){
                                loginWithToken(token);
                            }else{
                                Toast.makeText(SetPasswordActivity.this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
                                DebugUtils.assertUnreachableWithMessage("response.getStatus():" + response.getStatus());
                            }
                        }else if (status == -200||status == -400||status == -401||status == -305||status == -404){
                            if(!TextUtils.isEmpty(response.getMessage())){
                               Toast.makeText(SetPasswordActivity.this,response.getMessage(),Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(SetPasswordActivity.this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
                            }
                        }else if (status == -801){
                            Toast.makeText(SetPasswordActivity.this,response.getMessage(),Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(SetPasswordActivity.this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
                            DebugUtils.assertUnreachableWithMessage("response.getStatus():" + response.getStatus());
                        }
                        // Runs on every branch, including right after loginWithToken has
                        // subscribed, so the inputs are usable again while the login chain is
                        // still running.
                        setInputsEnabled(true);
                    }
                }, new Consumer<Throwable>(){
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Transport or parsing failure: loading is undone, the inputs are restored
                        // and a generic network toast is shown.
                        hideLoading();
                        setInputsEnabled(true);
                        Toast.makeText(SetPasswordActivity.this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Builds the same signature and parameters as registerByPhone but calls alterPassword. It
     * differs in that it makes no DebugUtils assertions and clears phoneNumber on status -801.
     */
    private void resetPassword(String passwd){
        String umengToken = PushAgent.getInstance(this).getRegistrationId();
        // request signature: digest of salt, app key, phone, sms code, password and push token
        String tokenStr = "YOUR_SIGN_SALT" + "YOUR_APP_KEY" + phoneNumber+ messageCode + passwd + umengToken;
        byte[] tokenByte = tokenStr.getBytes();
        String encodeToken = SignatureUtil.md5Hex(tokenByte);

        Map<String ,String> params = new HashMap<>();
        params.put("phone",phoneNumber);
        params.put("passwd",passwd);
        params.put("umengtoken",umengToken);
        params.put("appKey", "YOUR_APP_KEY");
        params.put("token",encodeToken);
        params.put("auth",messageCode);
        setInputsEnabled(false);
        showLoading();
        ApiClient.getInstance(this)
                .getService(PhoneAuthApi.class)
                .alterPassword(params)
                .compose(RxSchedulers.<PhoneInfoResp>getObservableTransformer())
                .compose(this.<PhoneInfoResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<PhoneInfoResp>(){
                    @Override
                    public void accept(PhoneInfoResp response) throws Exception {
                        hideLoading();
                        int status = response.getStatus();
                        if (status == 200){
                            String token = response.getData();
                            if (!TextUtils.isEmpty(token)){
                                loginWithToken(token);
                            }else{
                                Toast.makeText(SetPasswordActivity.this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
                            }
                        }else if (status == -200||status == -400||status == -401||status == -305||status == -404){
                            if(!TextUtils.isEmpty(response.getMessage())){
                                Toast.makeText(SetPasswordActivity.this,response.getMessage(),Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(SetPasswordActivity.this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
                            }
                        }else if (status == -801){
                            Toast.makeText(SetPasswordActivity.this,response.getMessage(),Toast.LENGTH_SHORT).show();
                            phoneNumber = "";
                        }else {
                            Toast.makeText(SetPasswordActivity.this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
                        }
                        setInputsEnabled(true);
                    }
                }, new Consumer<Throwable>(){
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        hideLoading();
                        setInputsEnabled(true);
                        Toast.makeText(SetPasswordActivity.this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    //用手机号登陆
    public void loginWithToken(String token) {
        // Shown again because the caller hid it just before calling. This chain never changes
        // whether the inputs are enabled.
        showLoading();

        // Two requests run in order: loginByThird, then getUserInfo. A non-200 status from either
        // one is turned into a RespException inside doOnNext, which ends the chain and routes to
        // the error consumer.
        buildThirdLoginRequest(token)
                .doOnNext(new Consumer<PhoneLoginToken>() {
                    @Override
                    public void accept(PhoneLoginToken response) throws Exception {
                        int status = response.getStatus();
                        if (status != 200) {
                            throw new RespException(response.getStatus(), response.getMessage());
                        }

                        // An existing cookie is kept. Only when none is stored does the new token
                        // become a cookie; for example, token abc gives "kkauth=abc".
                        String token = UserManager.getInstance(AppGlobals.application).getCurrentCookie();
                        if (TextUtils.isEmpty(token)){
                            String cookie = "kkauth=" + response.getData().token;
                            UserManager.getInstance(AppGlobals.application).setCurrentCookie(cookie);
                        }

                    }
                })
                .flatMap(new Function<PhoneLoginToken, ObservableSource<UserInfoDetailResp>>() {
                    @Override
                    public ObservableSource<UserInfoDetailResp> apply(PhoneLoginToken response) throws Exception {
                        // The login response is not passed on. Only its side effect, the stored
                        // cookie, carries into this step.
                        return fetchUserInfo();
                    }
                })
                .doOnNext(new Consumer<UserInfoDetailResp>() {
                    @Override
                    public void accept(UserInfoDetailResp response) throws Exception {
                        int status = response.getStatus();
                        if (status != 200) {
                            throw new RespException(response.getStatus(), response.getMessage());
                        }
                    }
                })
                .compose(RxSchedulers.<UserInfoDetailResp>getObservableTransformer())
                .compose(this.<UserInfoDetailResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<UserInfoDetailResp>() {
                    @Override
                    public void accept(UserInfoDetailResp response) throws Exception {
                        hideLoading();
                        int status = response.getStatus();
                        if (status == 200) {
                            // User info is saved before the broadcast, so receivers of the
                            // login-success action can already read it from UserManager.
                            UserManager.getInstance(AppGlobals.application).setCurrentLoginUserInfo(response.getData());
                            Intent loginSuccessIntent = new Intent("com.rentalia.yingyuword.action_param_login_success_getuserinfo");
                            LocalBroadcastManager.getInstance(SetPasswordActivity.this).sendBroadcast(loginSuccessIntent);

                            AnalyticsHelper.logEvent(SetPasswordActivity.this, "login_login_success_count");
                            onLoginSuccess();
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        hideLoading();
                        // Server-side failures show the message, or login_bbs_fail if there is
                        // none, with the status appended. For example, message "bad" with code -1
                        // gives "bad code:-1".
                        if (throwable instanceof RespException) {
                            RespException respException = (RespException)throwable;
                            int errorCode = respException.getErrorCode();
                            String message = respException.getMessage();
                            if (!TextUtils.isEmpty(message)) {
                                ToastUtils.showShortToast(SetPasswordActivity.this, message + " code:" + errorCode);
                            } else {
                                ToastUtils.showShortToast(SetPasswordActivity.this, getString(R.string.login_bbs_fail) + " code:" + errorCode);
                            }
                        } else if (throwable != null) {
                            // -99 marks an error with no HTTP status. An HttpException replaces it
                            // with the HTTP response code, for example 500.
                            int errorCode = -99;
                            if (throwable instanceof HttpException) {
                                HttpException httpException = (HttpException) throwable;
                                errorCode = httpException.code();
                            }
                            String message = throwable.getMessage();
                            if (!TextUtils.isEmpty(message)) {
                                ToastUtils.showShortToast(SetPasswordActivity.this, message + " code:" + errorCode);
                            } else {
                                ToastUtils.showShortToast(SetPasswordActivity.this,getString(R.string.common_network_error) + " code:" + errorCode);
                            }
                        } else {
                            ToastUtils.showShortToastResId(SetPasswordActivity.this, R.string.common_network_error);
                        }

                    }
                });
    }

    /**
     * Exchanges the phone-auth token for a session through the third-party login endpoint, with
     * fixed thirdType and app values.
     */
    private Observable<PhoneLoginToken> buildThirdLoginRequest(String accessToken){
        Map<String, String> map = new HashMap<>();
        map.put("thirdType", "kk");
        map.put("accessToken", accessToken);
        map.put("app", "yingyuword");
        return ApiClient.getInstance(this)
                .getService(YingyuApi.class)
                .loginByThird(map);
    }

    /**
     * User-info request with no parameters. It is only subscribed inside loginWithToken's flatMap,
     * after the cookie step.
     */
    private Observable<UserInfoDetailResp> fetchUserInfo() {
        return ApiClient.getInstance(this)
                .getService(YingyuApi.class)
                .getUserInfo();
    }

    /**
     * Length is checked on the first entry only, and must be 6 to 18 characters inclusive. For
     * example, "abc12" (5 characters) fails with the short-password toast, while "abc123" passes
     * on to the match check, which compares the two entries exactly, case included.
     */
    private boolean validatePassword(String passWord,String secondPwd){
        if (TextUtils.isEmpty(passWord)||passWord.length()<6||passWord.length()>18){
            Toast.makeText(this,R.string.pwd_input_short_prompt_text,Toast.LENGTH_SHORT).show();
            return false;
        }
        if (TextUtils.isEmpty(secondPwd)||!secondPwd.equals(passWord)){
            Toast.makeText(this,R.string.pwd_input_execption_prompt_text,Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Asks ActivityStack to finish all activities, runs the onLoginComplete hook, then finishes
     * this activity itself.
     */
    private void onLoginSuccess(){
        ActivityStack.getInstance().finishAll();
        onLoginComplete();
        finish();
    }
    private void onLoginComplete() {
    }

    /**
     * Static, holding only a weak reference, so a queued message does not keep the activity alive.
     * handleMessage returns early once the activity has been collected. Both failure codes hide
     * loading, re-enable the inputs and show login_fail; the success code only shows a toast.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<SetPasswordActivity> activityRef;

        public MessageHandler(SetPasswordActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SetPasswordActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case MSG_LOGIN_SUCCESS:
                    ToastUtils.showShortToastResId(activity, R.string.login_success);
                    break;
                case MSG_LOGIN_FAILED:
                    activity.hideLoading();
                    activity.setInputsEnabled(true);
                    ToastUtils.showShortToastResId(activity, R.string.login_fail);
                    break;
                case MSG_RESET_FAILED:
                    activity.hideLoading();
                    activity.setInputsEnabled(true);
                    ToastUtils.showShortToastResId(activity, R.string.login_fail);
                    break;
                default:
                    break;
            }
        }
    }
}
