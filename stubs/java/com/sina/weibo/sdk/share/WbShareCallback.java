/*
 * Stand-in for the Sina Weibo SDK 4.x's share result callback, which no registry serves.
 */
package com.sina.weibo.sdk.share;

public interface WbShareCallback {

    void onWbShareSuccess();

    void onWbShareCancel();

    void onWbShareFail();
}
