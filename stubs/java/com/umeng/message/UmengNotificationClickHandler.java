/*
 * Stand-in for the Umeng push SDK's notification click handler, which no registry serves. The app
 * subclasses it; the base does nothing for a custom action.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

    public void dealWithCustomAction(Context context, UMessage msg) {
    }
}
