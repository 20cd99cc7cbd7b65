/*
 * Drives WeChat OAuth login through one shared instance. doLogin sends the WeChat app's
 * authorization request. The code that comes back is passed to getAccessToken, which trades it
 * over HTTP for an access token and openid. It reports them, or an error tagged "weixin", through
 * the inherited login listener. getWxNickName then fetches the user-info JSON with that openid and
 * token, and the IWXAPI handle made in doLogin is kept until quit releases it along with the
 * singleton and listener.
 */
package com.rentalia.yingyuword.user;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.orhanobut.logger.Logger;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.ValueHolder;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录服务类
 */
public class WXInstance extends AbstractThirdPartyLogin {
    // 应用的AppID
    private static final String APPID = "appid";

    // 应用的秘钥
    private static final String SECRET = "secret";

    // 授权登录方式
    private static final String GRANT_TYPE = "grant_type";

    // access_token接口
    private static final String ACCESS_TOKEN = "access_token";
    private static final String ACCESS_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token?";

    // 用于换取access_token
    private static final String CODE = "code";

    // 刷新
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String REFRESH_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/refresh_token?";

    // 拉取用户信息
    private static final String GET_USER_INFO_URL = " https://api.weixin.qq.com/sns/userinfo?";
    private static final String OPENID = "openid";

    /**
     * Created on the first getInstance call and set back to null by quit.
     */
    private static WXInstance instance;

    public static WXInstance getInstance() {
        if (instance == null) {
            instance = new WXInstance();
        }
        return instance;
    }

    /**
     * Set by doLogin and released by quit; it is null before the first login attempt and after
     * quit.
     */
    private IWXAPI api;

    private WXInstance() {
    }

    // 微信sdk的登陆接口
    public void doLogin(Context context) {
        final SendAuth.Req req = new SendAuth.Req();
        // A new API handle is made on every call and replaces the field's earlier value.
        api = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", false);

        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, R.string.pls_install_wx, Toast.LENGTH_SHORT).show();
            // Without WeChat installed nothing is sent, so no listener callback follows this
            // toast.
            return;
        }
        api.registerApp("YOUR_WX_APP_ID");
        req.scope = "snsapi_userinfo"; // 授权方式
        req.state = "wechat_sdk_login_info"; // 保证请求和回调的一致性
        // This only starts the authorization; no code is returned here, so the code must be passed
        // to getAccessToken separately.
        api.sendReq(req);
    }

    /**
     * 微信认证登录第二步获取access_token
     *
     * @param CODE 调用微信授权返回的微信code
     */
    public void getAccessToken(String CODE) {

        // WXAppId=微信开放平台应用id
        // WXAppSecret=微信公众平台应用Key
        // CODE=用于换取access_token
        ValueHolder ValueHolder = new ValueHolder(null);
        StringBuilder builder = new StringBuilder();
        builder.append(ACCESS_TOKEN_URL);
        builder.append("appid=").append("YOUR_WX_APP_ID");
        builder.append("&secret=").append("YOUR_WX_APP_SECRET");
        builder.append("&code=").append(CODE);
        builder.append("&grant_type=authorization_code");

        // DeviceUtils.requestUrl blocks on the network, so this method should not be called on the
        // main thread.
        int response = DeviceUtils.requestUrl(builder.toString(), ValueHolder);
        // Both a 200 status and a non-empty body are needed; any other status, or an empty body,
        // ends in loginError.
        if (response == 200 && !TextUtils.isEmpty((String) ValueHolder.value)) {
            String jsonString = (String) ValueHolder.value;
            getAccessTokenFromJson(jsonString);
        } else {
            if (onLoginStateListener != null) {
                onLoginStateListener.loginError("weixin");
            }
        }
    }


    /**
     * 微信认证登录第三步通过accesstoken，openid获取用户信息
     *
     */
    public String getWxNickName(String openId, String accessToken) {

        ValueHolder ValueHolder = new ValueHolder(null);
        StringBuilder builder1 = new StringBuilder();
        builder1.append(GET_USER_INFO_URL);
        builder1.append("openid=").append(openId);
        builder1.append("&access_token=").append(accessToken);

        int response = DeviceUtils.requestUrl(builder1.toString(), ValueHolder);
        // Returns the whole user-info JSON body, not one parsed field; callers get null for a
        // non-200 status or an empty body.
        if (response == 200 && !TextUtils.isEmpty((String) ValueHolder.value)) {
            String jsonString = (String) ValueHolder.value;
            Logger.json(jsonString);

            return jsonString;
        }
        return null;
    }

    /*
     * 封装一个私有的方法获取accesstoken
     */
    private void getAccessTokenFromJson(String jsonString) {
        try {
            // 解析json格式的数据
            JSONObject object = new JSONObject(jsonString);
            // getString throws JSONException when a key is absent, for example a reply without
            // access_token, and that path ends in loginError below.
            String accessToken = object.getString(ACCESS_TOKEN);
            String openId = object.getString(OPENID);
            if (onLoginStateListener != null) {
                onLoginStateListener.loginSuccess("weixin", openId, accessToken);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            if (onLoginStateListener != null) {
                onLoginStateListener.loginError("weixin");
            }
        }
    }

    public void quit() {
        if (api != null) {
            api.unregisterApp();
            api.detach();
            api = null;
        }
        // Clearing the singleton means the next getInstance builds a new object with no listener
        // until one is set again.
        onLoginStateListener = null;
        instance = null;
    }

}
