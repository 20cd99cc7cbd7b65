/*
 * Stand-in for the Sina Weibo SDK 4.x's AuthInfo, which no registry serves: the app key, redirect
 * URL and scope the app signs in with.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {

    private final String appKey;
    private final String scope;

    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
        this.scope = scope;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getScope() {
        return scope;
    }
}
