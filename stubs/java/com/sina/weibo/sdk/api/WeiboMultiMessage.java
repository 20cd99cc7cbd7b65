/*
 * Stand-in for the Sina Weibo SDK 4.x's share message, which no registry serves.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {

    public TextObject textObject;
    public ImageObject imageObject;
}
