/*
 * Stand-in for the Sina Weibo SDK 4.x's text part of a share, which no registry serves.
 */
package com.sina.weibo.sdk.api;

public class TextObject {

    public String text;
    public String title;
    public String actionUrl;
}
