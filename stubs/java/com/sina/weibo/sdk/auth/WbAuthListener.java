/*
 * Stand-in for the Sina Weibo SDK 4.x's sign-in listener, which no registry serves.
 */
package com.sina.weibo.sdk.auth;

public interface WbAuthListener {

    void onSuccess(Oauth2AccessToken token);

    void onFailure(WbConnectErrorMessage errorMessage);

    void cancel();
}
