/*
 * Handles the step where a user types a verification code that was sent to a phone number. The
 * phone number and an option string come in through the Intent. A correct code sends the user on
 * to SetPasswordActivity, and the number, the option and the code are all passed along. A
 * countdown driven by a Handler hides the resend button until it runs out. Both network calls
 * disable the buttons and show a loading view while they run, and both success and error callbacks
 * re-enable the buttons. The activity registers itself with ActivityStack when created and removes
 * itself in onDestroy.
 */
package com.rentalia.yingyuword.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.net.bean.PhoneInfoResp;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.PhoneAuthApi;
import com.rentalia.yingyuword.utils.ActivityStack;
import com.rentalia.yingyuword.utils.DebugUtils;
import com.rentalia.yingyuword.utils.SignatureUtil;
import com.rentalia.yingyuword.utils.NetworkUtils;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Map;

public class ValidatePhoneActivity extends BaseActivity implements View.OnClickListener {

    private View backButton;
    private TextView sendToNumberText;
    private EditText codeEdit;
    private TextView countDownText;
    private View loginButton;
    private View nextButton;
    private View resendButton;

    private String phoneNumber;
    private String phoneOption;

    private String countDownFormat;

    /**
     * Each tick is one second, and the countdown starts from 60, so the resend button returns
     * after about a minute.
     */
    private final int COUNT_DOWN_INTERVAL_MS = 1000;
    private final int COUNT_DOWN_TOTAL = 60;
    private int countDownRemaining = COUNT_DOWN_TOTAL;
    /**
     * Each message is one tick. While time remains, startCountDown shows the current value and
     * queues the next tick before the counter goes down. Once the counter reaches 0, no new
     * message is queued, which ends the chain. The counter is then reset to 60 for the next round
     * and the resend button is shown again. For example, the tick that finds 1 shows 1 and leaves
     * 0, and the tick after that swaps the countdown text for the resend button.
     */
    private Handler countDownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (countDownRemaining <= 0) {
                countDownRemaining = COUNT_DOWN_TOTAL;
                countDownText.setVisibility(View.GONE);
                resendButton.setVisibility(View.VISIBLE);
            } else {
                startCountDown();
                countDownRemaining--;
            }
        }
    };

    private View loadingImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_validate_phone);

        phoneNumber = getIntent().getStringExtra("param_phone_number");
        phoneOption = getIntent().getStringExtra("param_phone_option");
        // Both extras are needed later, when building the SetPasswordActivity Intent and the
        // request parameters. Returning before bindViews means the view fields are never set, so
        // nothing else in onCreate may run.
        if (TextUtils.isEmpty(phoneNumber) || TextUtils.isEmpty(phoneOption)) {
            DebugUtils.assertUnreachable();
            finish();
            return;
        }

        bindViews();
        setListeners();
        initContent();
        ActivityStack.getInstance().addActivity(this);

    }

    private void bindViews() {
        backButton = findViewById(R.id.image_back);
        sendToNumberText = (TextView) findViewById(R.id.tv_send_to_number);
        codeEdit = (EditText) findViewById(R.id.et_code);
        countDownText = (TextView) findViewById(R.id.tv_count_down);
        nextButton = findViewById(R.id.btn_next);
        resendButton = findViewById(R.id.btn_resend);
        loginButton = findViewById(R.id.btn_login);
        loadingImage = findViewById(R.id.requesting_image);
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
    }

    private void initContent() {
        sendToNumberText.setText(phoneNumber);
        // The format string must be loaded before startCountDown, which passes it to String.format
        // with the remaining seconds.
        countDownFormat = getString(R.string.count_down_info);
        startCountDown();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        } else if (v.equals(resendButton)) {
            resendAuthCode();
        } else if (v.equals(nextButton)) {
            submitAuthCode();
        } else if (v.equals(loginButton)) {
            Intent intent = new Intent(this, PhoneLoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Turns off every action button while a request is in flight, so a second verify, resend or
     * login can't start; both callbacks of each request turn them back on.
     */
    private void setButtonsClickable(boolean clickable) {
        nextButton.setClickable(clickable);
        loginButton.setClickable(clickable);
        resendButton.setClickable(clickable);
    }

    private void showLoading() {
        loadingImage.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loadingImage.setVisibility(View.GONE);
    }

    /**
     * Checks happen in this order: first the code's length, then the network. Each failed check
     * shows its own toast and stops here, before any button is disabled.
     */
    private void submitAuthCode() {
        String authCode = codeEdit.getText().toString();
        if (!isAuthCodeValid(authCode)) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
            return;
        }

        requestVerify(authCode);
    }

    /**
     * The token parameter is SignatureUtil.md5Hex of a fixed prefix followed by the phone number
     * and the code, in that order; any change to that order or to the prefix changes the token the
     * request carries.
     */
    private void requestVerify(final String authCode) {
        setButtonsClickable(false);
        showLoading();
        Map<String, String> params = new HashMap<>();
        params.put("phone", phoneNumber);
        params.put("auth", authCode);
        String signature = "YOUR_TOKEN_SECRET"
                + phoneNumber
                + authCode;
        params.put("token", SignatureUtil.md5Hex(signature.getBytes()));

        PhoneAuthApi authApi5 = ApiClient.getInstance(this).getService(PhoneAuthApi.class);
        authApi5.authPhone(params)
                .compose(RxSchedulers.<PhoneInfoResp>getSingleTransformer())
                .compose(this.bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<PhoneInfoResp>() {
                    @Override
                    public void accept(PhoneInfoResp response) throws Exception {
                        setButtonsClickable(true);
                        hideLoading();
                        // A status of 200 advances only when data is exactly "true". For -600 the
                        // input is cleared and the server message is shown; for -601 the message
                        // is shown but the input is kept. Both -500 and any other status show the
                        // network_disabled text.
                        if (response.getStatus() == 200) {
                            String data = response.getData();
                            if (!TextUtils.isEmpty(data) && "true".equals(data)) {
                                Intent intent = new Intent(ValidatePhoneActivity.this, SetPasswordActivity.class);
                                intent.putExtra("param_phone_number", phoneNumber);
                                intent.putExtra("param_phone_option", phoneOption);
                                intent.putExtra("param_phone_message_code", authCode);
                                startActivity(intent);
                            } else {
                                DebugUtils.assertUnreachableWithMessage("response.getStatus():" + response.getStatus());
                            }
                        } else if (response.getStatus() == -600) {
                            codeEdit.setText("");
                            Toast.makeText(ValidatePhoneActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                        } else if (response.getStatus() == -601) {
                            Toast.makeText(ValidatePhoneActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                        } else if (response.getStatus() == -500) {
                            Toast.makeText(ValidatePhoneActivity.this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ValidatePhoneActivity.this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
                            DebugUtils.assertUnreachableWithMessage("response.getStatus():" + response.getStatus());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        setButtonsClickable(true);
                        hideLoading();
                        Toast.makeText(ValidatePhoneActivity.this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Asks for a new code, and the token here covers only the prefix and the phone number. A 200
     * reply with non-empty data restarts the countdown, which hides the resend button again.
     */
    private void resendAuthCode() {
        setButtonsClickable(false);
        showLoading();
        Map<String, String> params = new HashMap<>();
        params.put("phone", phoneNumber);
        params.put("token", SignatureUtil.md5Hex(("YOUR_TOKEN_SECRET" + phoneNumber).getBytes()));

        PhoneAuthApi authApi1 = ApiClient.getInstance(this).getService(PhoneAuthApi.class);
        authApi1.auth(params)
                .compose(RxSchedulers.<PhoneInfoResp>getSingleTransformer())
                .compose(this.bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<PhoneInfoResp>() {
                    @Override
                    public void accept(PhoneInfoResp response) throws Exception {
                        setButtonsClickable(true);
                        hideLoading();

                        if (response.getStatus() == 200) {
                            String data = response.getData();
                            if (!TextUtils.isEmpty(data)) {
                                startCountDown();
                            } else {
                                DebugUtils.assertUnreachableWithMessage("response.isData():" + data);
                            }
                        } else if (response.getStatus() == -403) {
                            Toast.makeText(ValidatePhoneActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                        } else if ( response.getStatus() == -405) {
                            DebugUtils.assertUnreachableWithMessage("response.getStatus():" + response.getStatus());
                        } else if (response.getStatus() == -500) {
                            Toast.makeText(ValidatePhoneActivity.this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
                        } else {
                            DebugUtils.assertUnreachableWithMessage("response.getStatus():" + response.getStatus());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        setButtonsClickable(true);
                        hideLoading();
                        Toast.makeText(ValidatePhoneActivity.this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Shows the current remaining seconds and queues one tick for a second later; the Handler then
     * calls this again for each tick until the count runs out.
     */
    private void startCountDown() {
        resendButton.setVisibility(View.GONE);
        countDownText.setVisibility(View.VISIBLE);
        countDownText.setText(String.format(countDownFormat, countDownRemaining));
        countDownHandler.sendEmptyMessageDelayed(0, COUNT_DOWN_INTERVAL_MS);
    }

    /**
     * Accepts only a non-empty code of exactly 5 characters; a code of any other length gets the
     * same prompt toast as an empty one.
     */
    private boolean isAuthCodeValid(String authCode) {
        if (!TextUtils.isEmpty(authCode) && authCode.length() == 5) {
            return true;
        } else {
            Toast.makeText(this, R.string.auth_input_null_short_prompt_text, Toast.LENGTH_SHORT).show();
            return false;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }
}
