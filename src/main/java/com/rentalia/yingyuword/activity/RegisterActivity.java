/*
 * Takes a phone number for registration and requests an SMS code for it, then opens
 * ValidatePhoneActivity with the number and the option "register". onCreate sets the layout, looks
 * up the views, attaches the listeners, in that order, and adds the activity to ActivityStack;
 * onDestroy removes it. The start button runs requestSmsCode. That method checks the network and
 * the input, builds the phone, type and token parameters, locks the buttons and calls
 * PhoneAuthApi.auth through ApiClient. The response is bound to the activity until DESTROY, and
 * its status code chooses between navigating on, showing a toast and showing the
 * already-registered dialog. The phoneNumber field holds the number sent until the response is
 * handled. The permission callbacks act only on RECEIVE_SMS under request code 300.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.functions.Consumer;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.PhoneAuthApi;
import com.rentalia.yingyuword.net.bean.PhoneInfoResp;
import com.rentalia.yingyuword.utils.ActivityStack;
import com.rentalia.yingyuword.utils.DebugUtils;
import com.rentalia.yingyuword.utils.SignatureUtil;
import com.rentalia.yingyuword.utils.NetworkUtils;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.view.DictAlertDialog;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

public class RegisterActivity extends BaseActivity implements View.OnClickListener,
        EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks{

    /**
     * The permission callbacks ignore results whose request code differs from this one.
     */
    private static final int REQUEST_SMS_PERMISSION = 300;
    /**
     * Captured when the request is sent, so the callback uses the number that was sent even if the
     * field has been edited since. Several failure statuses reset it to "".
     */
    private String phoneNumber;

    private EditText phoneEditText;
    private View backButton;
    private View clearButton;
    private View startButton;
    private View loginButton;
    private View loadingView;

    /**
     * Must run after setContentView and before bindListeners, which attaches listeners to these
     * views.
     */
    private void initViews() {
        backButton = findViewById(R.id.image_back);
        phoneEditText = (EditText) findViewById(R.id.et_phone_number);
        clearButton = findViewById(R.id.btn_phone_cancel);
        startButton = findViewById(R.id.btn_start);
        loginButton = findViewById(R.id.btn_login);
        loadingView = findViewById(R.id.requesting_image);
    }

    private void bindListeners(){
        phoneEditText.addTextChangedListener(phoneTextWatcher);

        backButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
    }

    private void showLoading(){
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Shows the clear button only while the field holds at least one character.
     */
    private final TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() > 0) {
                clearButton.setVisibility(View.VISIBLE);
            } else {
                clearButton.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onClick(View v) {

        if (v.equals(backButton)) {
            finish();
            return;
        }
        if (v.equals(clearButton)) {
            phoneEditText.setText("");
            return;
        }

        if (v.equals(startButton)) {
            requestSmsCode();
            return;
        }
        if (v.equals(loginButton)) {
            goToPhoneLogin();
            return;
        }
    }

    /**
     * Locks start and login while a request is in flight. Both subscribe callbacks unlock them
     * again.
     */
    private void setButtonsClickable(boolean clickable){
        startButton.setClickable(clickable);
        loginButton.setClickable(clickable);
    }

    private void requestSmsCode() {

        // Checked first so that no request is sent while offline.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.common_network_error, Toast.LENGTH_SHORT).show();
            return;
        }

        if (!validatePhone()) {
            return;
        }

        final Map<String, String> params = new HashMap<String, String>();
        phoneNumber = phoneEditText.getText().toString();
        params.put("phone", phoneNumber);
        // Type "0" marks a registration request; ResetPasswordActivity sends "1".
        params.put("type", "0");
        // The token is the fixed prefix concatenated with the phone number, hashed
        // as MD5 hex, using the platform default charset for getBytes.
        String tokenStr = "TOKEN_SALT_PLACEHOLDER" + phoneNumber;
        byte[] tokenByte = tokenStr.getBytes();
        String encodeToken = SignatureUtil.md5Hex(tokenByte);
        params.put("token", encodeToken);

        // The lock and the loading view go up before subscribing, so the user can't send a second
        // request while the first runs.
        setButtonsClickable(false);
        showLoading();

        // bindUntilEvent(DESTROY) disposes the subscription when the activity is destroyed, so
        // neither callback runs after that.
        ApiClient.getInstance(this).getService(PhoneAuthApi.class).auth(params)
                .compose(RxSchedulers.<PhoneInfoResp>getSingleTransformer())
                .compose(this.<PhoneInfoResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<PhoneInfoResp>() {
                    @Override
                    public void accept(PhoneInfoResp response) throws Exception {
                        // Both callbacks first hide the loading view and unlock the buttons,
                        // whatever the outcome.
                        hideLoading();
                        setButtonsClickable(true);
                        if (response.getStatus() == 200){
                            String data = response.getData();
                            // Any non-empty data string counts as success here, whereas the reset
                            // flow requires exactly "true".
                            if (!TextUtils.isEmpty(data)){
                                //跳转到验证短信页
                                Intent intent = new Intent(RegisterActivity.this,ValidatePhoneActivity.class);
                                intent.putExtra("param_phone_number",phoneNumber);
                                intent.putExtra("param_phone_option","register");
                                startActivity(intent);
                            }else {
                                phoneNumber = "";
                                DebugUtils.assertUnreachableWithMessage("response.getData():"+data);
                            }
                        } else if (response.getStatus() == -400){
                            //提示错误信息
                            Toast.makeText(RegisterActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                        } else if (response.getStatus() == -403){
                            //提示错误信息
                            Toast.makeText(RegisterActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                        } else if (response.getStatus() == -405){
                            DebugUtils.assertUnreachableWithMessage("response.getStatus():" + response
                                    .getStatus());
                        } else if (response.getStatus() == -802){
                            // The dialog receives the number before the field is cleared;
                            // reversing these lines would show an empty number in the title.
                            showRegisteredDialog(phoneNumber);
                            phoneNumber = "";
                        } else if (response.getStatus() == -500){
                            phoneNumber = "";
                            //网络错误
                            Toast.makeText(RegisterActivity.this, R.string.common_network_error, Toast.LENGTH_SHORT).show();
                        } else {
                            phoneNumber = "";
                            DebugUtils.assertUnreachableWithMessage("response.getStatus():" + response
                                    .getStatus());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        setButtonsClickable(true);
                        hideLoading();
                        Toast.makeText(RegisterActivity.this, R.string.common_network_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Checks only that the input is non-empty and at least 11 characters long. Longer input and
     * non-digits pass; for example, a 10-character entry is rejected with register_hint.
     */
    private boolean validatePhone() {
        String phone = phoneEditText.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.register_input_null_prompt_text, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (phone.length() < 11) {
            Toast.makeText(this, R.string.register_hint, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private boolean hasSmsPermission(){
        // Asks EasyPermissions whether RECEIVE_SMS is already granted.
        return EasyPermissions.hasPermissions(this, Manifest.permission.RECEIVE_SMS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the results to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // A grant of RECEIVE_SMS under this request code returns without further action.
        if(requestCode == REQUEST_SMS_PERMISSION){
            for (String permission:perms) {
                if(Manifest.permission.RECEIVE_SMS.equals(permission)){
                    return;
                }
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if(requestCode == REQUEST_SMS_PERMISSION){
            for (String permission:perms) {
                if(Manifest.permission.RECEIVE_SMS.equals(permission)){
                    // Shows the rationale toast once, even if the denied list holds more
                    // permissions.
                    Toast.makeText(this, R.string.rationale_permissions_sms, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();
        bindListeners();
        // Kept in ActivityStack from creation until onDestroy removes it.
        ActivityStack.getInstance().addActivity(this);
    }

    private void goToPhoneLogin(){
        Intent intent = new Intent(this, PhoneLoginActivity.class);
        startActivity(intent);
        // Finishing here leaves the register screen off the back stack once the login screen
        // opens.
        finish();
    }

    private void showRegisteredDialog(String phoneNumber){
        final DictAlertDialog dialog = new DictAlertDialog(RegisterActivity.this);
        String title = getResources().getString(R.string.register_is_already);
        // The title resource is used as a format string, with the phone number as its argument.
        dialog.setTitle(String.format(title,phoneNumber));
        dialog.setCancelButtonText(R.string.register_is_already_cancel);
        dialog.setOkButtonText(R.string.register_is_already_ok);
        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming closes the register screen as well as the dialog.
                finish();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityStack.getInstance().removeActivity(this);
    }
}
