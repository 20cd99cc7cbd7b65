package com.rentalia.yingyuword.user;

import android.app.Activity;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;

/**
 * User feedback through the Alibaba feedback SDK: set up once from the main screen, then opened
 * from the settings and word screens, whose red dots show the unread replies.
 */
public class FeedBackAgent {

    public static void initAliFeedback(Activity activity) {
        // Initialised with the Application, not the calling activity.
        FeedbackAPI.init(activity.getApplication(), "YOUR_ALI_FEEDBACK_APP_KEY", "YOUR_ALI_FEEDBACK_APP_SECRET");
    }

    public static void openAliFeedbackActivity() {
        // Call only after initAliFeedback has run.
        FeedbackAPI.openFeedbackActivity();
    }

    public static void getAliFeedbackUnreadCount(IUnreadCountCallback callback) {
        // The count comes later through the callback, not as a return value.
        FeedbackAPI.getFeedbackUnreadCount(callback);
    }
}
