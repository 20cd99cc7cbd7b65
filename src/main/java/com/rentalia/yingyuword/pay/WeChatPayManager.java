/*
 * Wraps the WeChat open SDK API object to start an in-app payment. The constructor creates the API
 * on the application context. pay checks that the WeChat app is installed, registers the app id
 * and sends a PayReq built from the caller's order fields plus fixed app, partner, package and
 * extData values.
 */
package com.rentalia.yingyuword.pay;

import android.content.Context;
import android.widget.Toast;

import com.rentalia.yingyuword.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatPayManager {

    private IWXAPI api;

    public WeChatPayManager(Context context) {
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), "YOUR_WECHAT_APP_ID");
    }

    public boolean isWxAppInstalled() {
        return api.isWXAppInstalled();
    }

    public void pay(Context context, String prepayId, String nonceStr, String timeStamp, String sign) {
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, R.string.pls_install_wx, Toast.LENGTH_SHORT).show();
            return;
        }

        api.registerApp("YOUR_WECHAT_APP_ID");

        PayReq req = new PayReq();
        req.appId = "YOUR_WECHAT_APP_ID";
        req.partnerId = "YOUR_WECHAT_PARTNER_ID";
        req.prepayId = prepayId;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.packageValue = "Sign=WXPay";
        req.sign = sign;
        req.extData = "yingyuword";
        api.sendReq(req);
    }

    /**
     * After release, api is null, so call it last; pay or isWxAppInstalled would then throw.
     */
    public void release() {
        if (api != null) {
            api.unregisterApp();
            api.detach();
            api = null;
        }
    }
}
