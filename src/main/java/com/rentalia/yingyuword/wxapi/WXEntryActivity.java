/*
 * WeChat opens this activity with an intent, and the SDK's handleIntent calls back into onReq or
 * onResp. onNewIntent repeats this for an instance that is already running. Only SendAuth
 * responses are acted on, and every request or response ends with finish().
 */
package com.rentalia.yingyuword.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.rentalia.yingyuword.user.WXInstance;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录的回调页面: 微信把授权结果 SendAuth.Resp 交到这里, 授权码再交给 WXInstance 换取
 * access_token; a cancel or error goes to WXInstance's listener
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);
        // The handler is this activity, so onReq or onResp runs during this call.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one, not the one that
        // first started the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests coming from WeChat are not handled; the screen just closes.
        finish();
    }

    /**
     * getAccessToken fetches over the network and blocks, so it runs on its own thread.
     */
    @Override
    public void onResp(BaseResp resp) {
        // The code is copied into a final local so the new thread can read it.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            final String code = ((SendAuth.Resp) resp).code;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    WXInstance.getInstance().getAccessToken(code);
                }
            }).start();
        } else if (resp instanceof SendAuth.Resp) {
            // The second argument is true only when the user cancelled; any other error code
            // passes false.
            WXInstance.getInstance().notifyLoginFailed("weixin",
                    resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL);
        }
        // Runs for every response, including ones that are not SendAuth and are simply ignored.
        finish();
    }
}
