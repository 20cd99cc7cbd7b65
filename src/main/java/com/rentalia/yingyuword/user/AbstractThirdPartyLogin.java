package com.rentalia.yingyuword.user;

/**
 * 第三方登录的基类: 登录结果通过监听器交给调用者
 */
public abstract class AbstractThirdPartyLogin {

    protected onThirdPartyLoginStateListener onLoginStateListener;

    public void setOnLoginStateListener(onThirdPartyLoginStateListener listener) {
        onLoginStateListener = listener;
    }

    /**
     * thirdType is "qq", "sina" or "weixin".
     */
    public interface onThirdPartyLoginStateListener {
        void loginSuccess(String thirdType, String openId, String accessToken);

        void loginCancel(String thirdType);

        void loginError(String thirdType);
    }
}
