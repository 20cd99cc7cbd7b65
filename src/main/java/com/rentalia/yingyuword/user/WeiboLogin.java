/*
 * Runs Weibo SSO authorization from an activity and reports the outcome to the inherited login
 * listener under the tag "sina": success with the uid and token, failure, or cancel.
 */
package com.rentalia.yingyuword.user;

import android.app.Activity;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

/**
 * 新浪微博登录
 */
public class WeiboLogin extends AbstractThirdPartyLogin {
    private static final String TAG = "WeiboLogin";
    /**
     * Static and replaced on each doLogin, so it holds only the handler of the latest
     * authorization.
     */
    public static SsoHandler mSsoHandler;

    public void doLogin(Activity activity) {
        mSsoHandler = new SsoHandler(activity);
        mSsoHandler.authorize(new AuthListener());
    }

    /**
     * 微博 OAuth2.0 授权回调类
     */
    class AuthListener implements WbAuthListener {

        @Override
        public void onSuccess(final Oauth2AccessToken token) {

            // With an invalid session no listener method is called, so the caller hears neither
            // success nor error.
            if (token.isSessionValid()) { // 获取数据成功

                // The Weibo uid is passed where other logins pass an openid.
                String openId = token.getUid(); // openid => uid
                String accessToken = token.getToken();
                String refreshToken = token.getRefreshToken();

                if (onLoginStateListener != null) {
                    onLoginStateListener.loginSuccess("sina", openId, accessToken);
                }
            }

        }

        @Override
        public void onFailure(WbConnectErrorMessage errorMessage) {
            int error = errorMessage.getErrorCode();

            if (onLoginStateListener != null) {
                onLoginStateListener.loginError("sina");
            }
        }

        @Override
        public void cancel() {
            if (onLoginStateListener != null) {
                onLoginStateListener.loginCancel("sina");
            }
        }
    }


}
