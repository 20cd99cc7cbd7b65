/*
 * Runs QQ login through the Tencent SDK and turns its answer into the shared listener calls,
 * tagged "qq". doLogin opens the QQ login screen, and its result comes back through the hosting
 * activity's onActivityResult, which must forward it here. The SDK then calls loginListener, which
 * passes the openid and access token on a success, or reports a cancel or an error. Calls to the
 * listener are skipped while none is set.
 */
package com.rentalia.yingyuword.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * QQ登录
 */
public class QQLogin extends AbstractThirdPartyLogin {
    /**
     * Request code of the QQ login activity; its result comes back through onActivityResult.
     */
    public static final int REQUEST_LOGIN = 11101;

    /**
     * Held so that doLogout can hand the same context back to the SDK.
     */
    private final Context context;
    private final Tencent tencent;

    public QQLogin(Context context) {
        this.context = context;
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", context);
    }

    public void doLogin(Activity activity) {
        // The "all" scope asks for every permission the app has; the answer arrives later in
        // loginListener, not here.
        tencent.login(activity, "all", loginListener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_LOGIN) {
            // Without this forwarding from the activity's onActivityResult, loginListener is never
            // called. Other request codes are ignored.
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }
    }

    public void doLogout() {
        tencent.logout(context);
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists by the
     * time doLogin can be called.
     */
    private final IUiListener loginListener = new IUiListener() {
        @Override
        public void onComplete(Object response) {
            JSONObject json = (JSONObject) response;
            if (onLoginStateListener != null) {
                // The cast assumes the SDK hands back a JSONObject; optString gives "" for a
                // missing key, so loginSuccess never gets null.
                onLoginStateListener.loginSuccess("qq", json.optString("openid"), json.optString("access_token"));
            }
        }

        @Override
        public void onError(UiError error) {
            if (onLoginStateListener != null) {
                onLoginStateListener.loginError("qq");
            }
        }

        @Override
        public void onCancel() {
            if (onLoginStateListener != null) {
                onLoginStateListener.loginCancel("qq");
            }
        }
    };
}
