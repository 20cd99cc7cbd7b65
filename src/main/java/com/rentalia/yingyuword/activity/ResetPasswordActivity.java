/*
 * Takes a phone number and requests an SMS code to reset that account's password, then opens
 * ValidatePhoneActivity with the number and the option "reset_password" and closes itself.
 * onCreate sets the layout, looks up the views and then attaches the listeners. The next button
 * runs requestSmsCode. That method validates the input, builds the phone, type and token
 * parameters, locks the inputs and shows the loading view, then calls PhoneAuthApi.auth bound to
 * the activity until DESTROY. The status code picks between moving on, showing a toast and
 * offering registration for an unknown number. The permission callbacks act only on RECEIVE_SMS
 * under request code 400.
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
import com.rentalia.yingyuword.utils.DebugUtils;
import com.rentalia.yingyuword.utils.SignatureUtil;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.view.DictAlertDialog;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener,
        EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks{

    private EditText phoneEditText;
    private View backButton;
    private View nextButton;

    private View clearButton;

    private View loadingView;

    /**
     * The permission callbacks ignore results whose request code differs from this one.
     */
    private static final int REQUEST_SMS_PERMISSION = 400;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        initViews();
        bindListeners();
    }

    private void initViews() {
        backButton = findViewById(R.id.image_back);
        phoneEditText = (EditText) findViewById(R.id.et_phone_number);
        clearButton = findViewById(R.id.btn_phone_cancel);
        nextButton = findViewById(R.id.btn_next);
        loadingView = findViewById(R.id.requesting_image);
    }

    private void bindListeners(){
        backButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // Shows the clear button only while the field holds text.
        phoneEditText.addTextChangedListener(new TextWatcher(){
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
        });
    }

    /**
     * Locks the next button, the clear button and the field's clickability while a request is in
     * flight; both subscribe callbacks unlock them.
     */
    private void setButtonsClickable(boolean clickable){
        nextButton.setClickable(clickable);
        clearButton.setClickable(clickable);
        phoneEditText.setClickable(clickable);
    }

    private void showLoading(){
        loadingView.setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        loadingView.setVisibility(View.GONE);
    }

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

        if (v.equals(nextButton)) {
            requestSmsCode();
            return;
        }
    }

    private void requestSmsCode() {

        // Unlike registration, there is no network check here; a request that fails goes to the
        // error callback, which shows network_disabled.
        if (!validatePhone()) {
            return;
        }

        final Map<String, String> params = new HashMap<String,String>();
        // A final local, so the callback uses the number that was sent even if the field changes
        // afterwards.
        final String phone = phoneEditText.getText().toString();
        params.put("phone",phone);
        // Type "1" marks a password-reset request. The token follows the same rule as
        // registration: the fixed prefix plus the phone number, MD5-hashed to hex from the
        // default-charset bytes.
        params.put("type", "1");
        String tokenStr = "TOKEN_SALT_PLACEHOLDER"+phone;
        byte[] tokenByte = tokenStr.getBytes();
        String encodeToken = SignatureUtil.md5Hex(tokenByte);
        params.put("token", encodeToken);
        setButtonsClickable(false);

        showLoading();
        // bindUntilEvent(DESTROY) disposes the subscription on destroy, so neither callback runs
        // after that.
        ApiClient.getInstance(this).getService(PhoneAuthApi.class).auth(params)
                .compose(RxSchedulers.<PhoneInfoResp>getSingleTransformer())
                .compose(this.<PhoneInfoResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<PhoneInfoResp>() {
                    @Override
                    public void accept(PhoneInfoResp response) throws Exception {
                        setButtonsClickable(true);
                        hideLoading();
                        if (response.getStatus() == 200){
                            String data = response.getData();
                            // Only the exact string "true" counts as success; null or any other
                            // value reaches the assertion.
                            if("true".equals(data)){
                                Intent intent = new Intent(ResetPasswordActivity.this,ValidatePhoneActivity.class);
                                intent.putExtra("param_phone_number",phone);
                                intent.putExtra("param_phone_option","reset_password");
                                startActivity(intent);
                                // Finishing removes this screen, so going back from the validation
                                // screen skips it.
                                finish();
                            }else {
                                DebugUtils.assertUnreachableWithMessage("response.isData():" + data);
                            }
                        } else if (response.getStatus() == -500){
                            // Status -500 and status -405 both show the network_disabled toast.
                            Toast.makeText(ResetPasswordActivity.this, R.string.network_disabled,
                                    Toast.LENGTH_SHORT).show();
                        } else if (response.getStatus() == -404){
                            //提示此号码为未注册账号
                            showRegisteredDialog();
                        } else if (response.getStatus() == -400){
                            //提示错误信息
                            Toast.makeText(ResetPasswordActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                        } else if (response.getStatus() == -403){
                            //提示错误信息
                            Toast.makeText(ResetPasswordActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
                        } else if (response.getStatus() == -405){
                            Toast.makeText(ResetPasswordActivity.this, R.string.network_disabled,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            DebugUtils.assertUnreachableWithMessage("response.getStatus():" + response
                                    .getStatus());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        setButtonsClickable(true);
                        hideLoading();
                        Toast.makeText(ResetPasswordActivity.this, R.string.network_disabled, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void showRegisteredDialog(){
        final DictAlertDialog dialog = new DictAlertDialog(ResetPasswordActivity.this);
        dialog.setTitle(R.string.reset_pwd_is_register_account);
        dialog.setCancelButtonText(R.string.no);
        dialog.setOkButtonText(R.string.yes);
        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(ResetPasswordActivity.this,RegisterActivity.class);
                // CLEAR_TOP reuses a RegisterActivity already in the task, closing every activity
                // above it, instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * Same checks as registration (non-empty, at least 11 characters), but short input shows
     * register_input_error_prompt_text.
     */
    private boolean validatePhone(){
        String phone = phoneEditText.getText().toString();
        if(TextUtils.isEmpty(phone)){
            Toast.makeText(this, R.string.register_input_null_prompt_text, Toast.LENGTH_SHORT).show();
            return false;
        }
        if(phone.length()<11){
            Toast.makeText(this, R.string.register_input_error_prompt_text, Toast.LENGTH_SHORT).show();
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
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }
}
