/*
 * Stand-in for the Sina Weibo SDK 4.x's WbSdk, which no registry serves (the served
 * io.github.sinaweibosdk has another API). It keeps the app's AuthInfo for the stand-in's sign-in.
 */
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {

    private static AuthInfo authInfo;

    public static void install(Context context, AuthInfo info) {
        authInfo = info;
    }

    public static AuthInfo getAuthInfo() {
        return authInfo;
    }
}
