/*
 * Logs a user in with a phone number and password through a chain of three requests. A tap on the
 * login button validates the input, checks connectivity and hides the keyboard. loginWithPhone
 * then sends a signed phone login, passes the returned data to a second login whose token is
 * stored as a cookie, and finally fetches the user profile into UserManager. Each step throws
 * RespException on a non-200 status, which skips the remaining steps and reaches a single error
 * handler that logs the user out and shows a toast with a code. The text watchers and
 * editor-action listeners only manage the clear buttons, focus and the keyboard.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.PhoneAuthApi;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.PhoneInfoResp;
import com.rentalia.yingyuword.net.bean.PhoneLoginToken;
import com.rentalia.yingyuword.net.bean.RespException;
import com.rentalia.yingyuword.net.bean.UserInfoDetailResp;
import com.rentalia.yingyuword.user.UserManager;
import com.rentalia.yingyuword.utils.ActivityStack;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.SignatureUtil;
import com.rentalia.yingyuword.utils.NetworkUtils;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.trello.rxlifecycle2.android.ActivityEvent;
import com.umeng.message.PushAgent;

import retrofit2.HttpException;

import java.util.HashMap;
import java.util.Map;

/**
 * 手机号登陆
 */
public class PhoneLoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";
    private static final int REQUEST_CODE_REGISTER = 1;

    private EditText nameEdit;
    private EditText passwordEdit;
    private TextView registerButton;
    private TextView forgetPasswordButton;
    private TextView loginButton;
    private TextView nameCleanButton;
    private TextView passwordCleanButton;
    private ImageButton backButton;
    private View loadingView;

    /**
     * Shows the name field's clear button only while the field holds at least one character and
     * hides it again when it is emptied.
     */
    private TextWatcher nameTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                nameCleanButton.setVisibility(View.VISIBLE);
            } else {
                nameCleanButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Same rule as the name watcher, applied to the password field's clear button.
     */
    private TextWatcher passwordTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                passwordCleanButton.setVisibility(View.VISIBLE);
            } else {
                passwordCleanButton.setVisibility(View.GONE);
            }
        }
    };

    private TextView.OnEditorActionListener nameEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // The IME "next" action moves focus to the password field. Returning true consumes the
            // action, so the default focus search does not run as well; other actions fall
            // through.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                passwordEdit.requestFocus();
                passwordEdit.requestFocusFromTouch();
                return true;
            }
            return false;
        }
    };

    private TextView.OnEditorActionListener passwordEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // On the password field the "next" action hides the keyboard instead of moving focus.
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                toggleKeyboard(false);
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_login);
        nameEdit = (EditText) findViewById(R.id.login_name_edittext);
        passwordEdit = (EditText) findViewById(R.id.login_password_edittext);
        registerButton = (TextView) findViewById(R.id.login_register_button);
        forgetPasswordButton = (TextView) findViewById(R.id.login_forget_password);
        loginButton = (TextView) findViewById(R.id.login_button);
        nameCleanButton = (TextView) findViewById(R.id.login_name_clean_button);
        passwordCleanButton = (TextView) findViewById(R.id.login_password_clean_button);
        backButton = (ImageButton) findViewById(R.id.login_back_button);
        loadingView = findViewById(R.id.requesting_image);

        registerButton.setOnClickListener(this);
        forgetPasswordButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        nameCleanButton.setOnClickListener(this);
        passwordCleanButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        nameEdit.addTextChangedListener(nameTextWatcher);
        nameEdit.setOnEditorActionListener(nameEditorActionListener);
        passwordEdit.addTextChangedListener(passwordTextWatcher);
        passwordEdit.setOnEditorActionListener(passwordEditorActionListener);
        // Registered with ActivityStack here and removed in onDestroy, so the two calls must stay
        // paired.
        ActivityStack.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.logEvent(this, "login_resume");
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view identity among the six views that share this listener.
        if (v.equals(registerButton)) {
            startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_CODE_REGISTER);
        } else if (v.equals(forgetPasswordButton)) {
            startActivity(new Intent(this, ResetPasswordActivity.class));
        } else if (v.equals(loginButton)) {
            // Validation runs before the network check. Each failure shows its own toast and
            // returns before the keyboard is hidden or the loading view appears.
            if (!validateInput()) return;
            if (!checkNetwork()) return;
            toggleKeyboard(false);
            // Raw, untrimmed text is sent, so spaces count toward the length rules in
            // validateInput.
            loginWithPhone(nameEdit.getText().toString(), passwordEdit.getText().toString());
        } else if (v.equals(nameCleanButton)) {
            nameEdit.setText("");
        } else if (v.equals(passwordCleanButton)) {
            passwordEdit.setText("");
        } else if (v.equals(backButton)) {
            finish();
        }
    }

    //请求登录手机号
    private Observable<PhoneInfoResp> requestPhoneLogin(String username, String password) {
        // The push registration id is both sent as umengtoken and included in the signed text, so
        // the two must stay the same value.
        String umengToken = PushAgent.getInstance(this).getRegistrationId();
        String appKey = "YOUR_APP_KEY";
        String masterSecret = "YOUR_MASTER_SECRET";
        // The signed text is the secret, phone, password and push id joined with no separators in
        // this order. Its MD5 hex digest goes out as the "token" parameter, so changing the order
        // or adding a value changes the digest.
        String text = masterSecret + username + password + umengToken;
        String sign = SignatureUtil.md5Hex(text.getBytes());
        Map<String, String> parameters = new HashMap<>();
        parameters.put("phone", username);
        parameters.put("passwd", password);
        parameters.put("umengtoken", umengToken);
        parameters.put("token", sign);
        parameters.put("appKey", appKey);
        PhoneAuthApi authApi = ApiClient.getInstance(this).getService(PhoneAuthApi.class);
        return authApi.loginByPhone(parameters);
    }

    /**
     * uid is the data field of the phone login response and is sent as accessToken together with
     * two fixed values.
     */
    private Observable<PhoneLoginToken> requestThirdPartyLogin(String uid) {
        final String thirdType = "kk";
        final String app = "yingyuword";

        Map<String, String> parameters = new HashMap<>();
        parameters.put("thirdType", thirdType);
        parameters.put("accessToken", uid);
        parameters.put("app", app);

        YingyuApi yingyuApi = ApiClient.getInstance(this).getService(YingyuApi.class);
        return yingyuApi.loginByThird(parameters);
    }

    private Observable<UserInfoDetailResp> requestUserInfo() {
        YingyuApi yingyuApi = ApiClient.getInstance(this).getService(YingyuApi.class);
        return yingyuApi.getUserInfo();
    }

    private void loginWithPhone(String username, String password) {
        // Shown before the chain starts and hidden in both the success and the error consumer.
        loadingView.setVisibility(View.VISIBLE);
        requestPhoneLogin(username, password)
                .doOnNext(new Consumer<PhoneInfoResp>() {
                    @Override
                    public void accept(PhoneInfoResp phoneInfoResp) throws Exception {
                        // Throwing inside doOnNext turns a non-200 status into an error signal, so
                        // the later flatMaps never issue their requests.
                        if (phoneInfoResp.getStatus() != 200) {
                            throw new RespException(phoneInfoResp.getStatus(), phoneInfoResp.getMessage());
                        }
                    }
                })
                .flatMap(new Function<PhoneInfoResp, ObservableSource<PhoneLoginToken>>() {
                    @Override
                    public ObservableSource<PhoneLoginToken> apply(PhoneInfoResp phoneInfoResp) throws Exception {
                        return requestThirdPartyLogin(phoneInfoResp.getData());
                    }
                })
                .doOnNext(new Consumer<PhoneLoginToken>() {
                    @Override
                    public void accept(PhoneLoginToken phoneLoginToken) throws Exception {
                        if (phoneLoginToken.getStatus() != 200) {
                            throw new RespException(phoneLoginToken.getStatus(), phoneLoginToken.getMessage());
                        }
                        // A cookie is written only when none is stored yet; if one already exists,
                        // the new token is not saved. For example, token "abc" gives the cookie
                        // "kkauth=abc".
                        if (TextUtils.isEmpty(UserManager.getInstance(AppGlobals.application).getCurrentCookie())) {
                            String cookie = "kkauth=" + phoneLoginToken.getData().token;
                            UserManager.getInstance(AppGlobals.application).setCurrentCookie(cookie);
                        }
                    }
                })
                .flatMap(new Function<PhoneLoginToken, ObservableSource<UserInfoDetailResp>>() {
                    @Override
                    public ObservableSource<UserInfoDetailResp> apply(PhoneLoginToken phoneLoginToken) throws Exception {
                        return requestUserInfo();
                    }
                })
                .doOnNext(new Consumer<UserInfoDetailResp>() {
                    @Override
                    public void accept(UserInfoDetailResp resp) throws Exception {
                        if (resp.getStatus() != 200) {
                            throw new RespException(resp.getStatus(), resp.getMessage());
                        }
                        // The profile is saved here, before the success consumer runs.
                        UserManager.getInstance(AppGlobals.application).setCurrentLoginUserInfo(resp.getData());
                    }
                })
                .compose(RxSchedulers.applySchedulers())
                .compose(this.<UserInfoDetailResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<UserInfoDetailResp>() {
                    @Override
                    public void accept(UserInfoDetailResp resp) throws Exception {
                        loadingView.setVisibility(View.GONE);
                        // The status is always 200 here, because the earlier doOnNext throws on
                        // any other value.
                        if (resp.getStatus() == 200) {
                            // When MainActivity is in the foreground, a local broadcast informs it
                            // and this screen finishes. Otherwise MainActivity is started with
                            // FLAG_ACTIVITY_CLEAR_TOP, which closes any activities above an
                            // existing MainActivity instance in the task.
                            if (MainActivity.isForeground) {
                                Intent i = new Intent("com.rentalia.yingyuword.action_param_login_success_getuserinfo");
                                LocalBroadcastManager.getInstance(PhoneLoginActivity.this).sendBroadcast(i);
                                // The success analytics event is logged only on the foreground
                                // path.
                                AnalyticsHelper.logEvent(PhoneLoginActivity.this, "login_login_success_count");
                                finish();
                            } else {
                                Intent intent = new Intent(PhoneLoginActivity.this, MainActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        loadingView.setVisibility(View.GONE);
                        // A failure in any of the three steps logs the user out through
                        // UserManager before the toast is shown.
                        UserManager.getInstance(AppGlobals.application).logout();
                        if (e instanceof RespException) {
                            RespException respException = (RespException) e;
                            // Carries the non-200 status from whichever step failed. For example,
                            // status 401 with message "m" shows "m code:401"; an empty message is
                            // replaced by the login-failure text.
                            int code = respException.getErrorCode();
                            String msg = respException.getMessage();
                            if (!TextUtils.isEmpty(msg)) {
                                ToastUtils.showShortToast(PhoneLoginActivity.this, msg + " code:" + code);
                            } else {
                                ToastUtils.showShortToast(PhoneLoginActivity.this, getString(R.string.login_bbs_fail) + " code:" + code);
                            }

                        } else if (e != null) {
                            // -99 marks errors that are neither RespException nor HttpException,
                            // such as connection failures; an HttpException supplies its HTTP
                            // status instead.
                            int code = -99;
                            if (e instanceof HttpException) {
                                code = ((HttpException) e).code();
                            }
                            String msg = e.getMessage();
                            if (!TextUtils.isEmpty(msg)) {
                                ToastUtils.showShortToast(PhoneLoginActivity.this, msg + " code:" + code);
                            } else {
                                ToastUtils.showShortToast(PhoneLoginActivity.this, getString(R.string.common_network_error) + " code:" + code);
                            }
                        } else {
                            ToastUtils.showShortToastResId(PhoneLoginActivity.this, R.string.common_network_error);
                        }
                    }
                });
    }

    /**
     * check if the input is legal
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            Toast.makeText(this, R.string.register_input_null_prompt_text, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        // Only the length is checked, not the characters. Ten characters are rejected; eleven or
        // more pass.
        if (nameEdit.getText().length() < 11) {
            Toast.makeText(this, R.string.register_input_error_prompt_text, Toast.LENGTH_SHORT)
                    .show();
            return false;
        }
        if (TextUtils.isEmpty(passwordEdit.getText().toString())) {
            Toast.makeText(this, R.string.pwd_input_null_prompt_text, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Accepts 6 to 18 characters inclusive, so 5 and 19 are both rejected.
        if (passwordEdit.getText().length() < 6 || passwordEdit.getText().length() > 18) {
            Toast.makeText(this, R.string.pwd_input_short_prompt_text, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean checkNetwork() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.common_network_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * show or hide the soft keyboard
     */
    private void toggleKeyboard(boolean showing) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // true toggles the keyboard with HIDE_NOT_ALWAYS. false hides it using the name field's
        // window token, which works from either field because both share one window.
        if (showing) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with addActivity in onCreate, so ActivityStack stops holding this destroyed
        // activity.
        ActivityStack.getInstance().removeActivity(this);
    }
}
