/*
 * Stand-in for the Sina Weibo SDK 4.x's SsoHandler, which no registry serves. There is no Weibo
 * service here: authorize completes on the main thread through the app's WbAuthListener with a
 * token made from the AuthInfo given to WbSdk.install (the uid is the same for each sign-in of one
 * app key on one install; the token is new each time).
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

import java.util.UUID;

public class SsoHandler {

    private static final long EXPIRES_IN = 30L * 24 * 60 * 60 * 1000;

    private final Activity activity;

    public SsoHandler(Activity activity) {
        this.activity = activity;
    }

    public void authorize(final WbAuthListener listener) {
        final AuthInfo info = WbSdk.getAuthInfo();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (info == null) {
                    listener.onFailure(new WbConnectErrorMessage(-1, "WbSdk.install was not called"));
                    return;
                }
                String uid = digest(info.getAppKey() + ":" + activity.getPackageName());
                String token = digest(info.getAppKey() + ":" + uid + ":" + info.getScope() + ":" + System.nanoTime());
                listener.onSuccess(new Oauth2AccessToken(uid, token, digest(token), System.currentTimeMillis() + EXPIRES_IN));
            }
        });
    }

    /**
     * authorize completes without an activity round trip, so no result is waiting here.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }

    private static String digest(String text) {
        return UUID.nameUUIDFromBytes(text.getBytes()).toString().replace("-", "");
    }
}
