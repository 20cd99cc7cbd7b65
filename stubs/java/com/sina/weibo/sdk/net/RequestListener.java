/*
 * Stand-in for the Sina Weibo SDK 4.x's open-API request listener, which no registry serves.
 */
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {

    void onComplete(String response);

    void onWeiboException(WeiboException e);
}
