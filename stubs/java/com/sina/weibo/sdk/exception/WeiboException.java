/*
 * Stand-in for the Sina Weibo SDK 4.x's exception, which no registry serves.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

    public WeiboException(String message) {
        super(message);
    }
}
