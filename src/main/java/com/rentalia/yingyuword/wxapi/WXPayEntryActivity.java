/*
 * handleIntent passes WeChat's intent to the SDK. When the SDK cannot handle it, the screen closes
 * at once; otherwise onResp runs. Only pay-type responses are passed on, as one of three local
 * broadcasts chosen by the error code. Every response, whatever its type, finishes the activity,
 * so it never stays on screen.
 */
package com.rentalia.yingyuword.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调: WeChat starts this screen with the pay response, which is passed on to
 * WordBetJoinActivity as a local broadcast.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // A false result means the intent was not one the SDK could handle, so there is no
        // response to wait for.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // An already-running instance gets later intents here and follows the same rule as
        // onCreate.
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            String action;
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // OK, user-cancel and any other error code each have their own action, so a
                // receiver can tell the three outcomes apart by action alone.
                action = "com.kk.poem.action.broadcast_word_bet_pay_ok";
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                action = "com.kk.poem.action.broadcast_word_bet_pay_user_cancel";
            } else {
                action = "com.kk.poem.action.broadcast_word_bet_pay_error";
            }
            // A local broadcast reaches only receivers inside this app's process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
        }
        finish();
    }
}
