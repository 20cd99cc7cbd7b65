/*
 * Stand-in for the Alibaba feedback SDK's FeedbackAPI, which no registry serves. There is no
 * feedback service here: opening the feedback screen is only logged, and as no replies can come,
 * the unread count is 0 once the API is set up.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;
import android.util.Log;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;

public class FeedbackAPI {

    private static Application application;

    public static void init(Application app, String appKey, String appSecret) {
        application = app;
    }

    public static void openFeedbackActivity() {
        Log.i("FeedbackAPI", "open feedback: there is no feedback service here");
    }

    public static void getFeedbackUnreadCount(IUnreadCountCallback callback) {
        if (application == null) {
            callback.onError(-1, "FeedbackAPI.init was not called");
        } else {
            callback.onSuccess(0);
        }
    }
}
