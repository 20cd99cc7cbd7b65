package com.rentalia.yingyuword.user;

/**
 * 第三方登录的基类: 登录结果通过监听器交给调用者
 */
public abstract class AbstractThirdPartyLogin {

    /**
     * May be null. Every outcome is then dropped.
     */
    protected onThirdPartyLoginStateListener onLoginStateListener;

    /**
     * One listener at a time; a later call replaces the earlier one.
     */
    public void setOnLoginStateListener(onThirdPartyLoginStateListener listener) {
        onLoginStateListener = listener;
    }

    /**
     * Hands an answer that is not a success to the listener, if one is set; WXEntryActivity reports
     * WeChat's own cancel or error this way.
     */
    public void notifyLoginFailed(String thirdType, boolean cancelled) {
        if (onLoginStateListener == null) {
            return;
        }
        if (cancelled) {
            onLoginStateListener.loginCancel(thirdType);
        } else {
            onLoginStateListener.loginError(thirdType);
        }
    }

    /**
     * thirdType is "qq", "sina" or "weixin".
     */
    public interface onThirdPartyLoginStateListener {
        /**
         * openId and accessToken are as the provider gave them and may be empty when its answer
         * lacked them.
         */
        void loginSuccess(String thirdType, String openId, String accessToken);

        void loginCancel(String thirdType);

        void loginError(String thirdType);
    }
}
