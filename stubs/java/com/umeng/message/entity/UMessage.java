/*
 * Stand-in for the Umeng push SDK's message entity, which no registry serves: the fields the app
 * and the stand-in handlers read.
 */
package com.umeng.message.entity;

public class UMessage {

    public String message_id;
    public String title;
    public String text;
    public String custom;
}
