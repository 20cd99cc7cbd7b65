/*
 * Stand-in for the Sina Weibo SDK 4.x's WbShareHandler, which no registry serves. It plays the
 * Weibo client too, so the client counts as installed: shareMessage starts the stand-in's
 * WbShareActivity for a result, and doResultIntent reports that result through the app's
 * WbShareCallback (no result data: cancelled).
 */
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {

    public static final int REQUEST_CODE_SHARE = 765;
    static final String EXTRA_TEXT = "wb_share_text";
    static final String EXTRA_HAS_IMAGE = "wb_share_has_image";
    static final String EXTRA_ERRCODE = "wb_share_errcode";
    static final int ERRCODE_OK = 0;
    static final int ERRCODE_FAIL = 1;

    private final Activity activity;
    private boolean sharing;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * There is no client to register with.
     */
    public boolean registerApp() {
        return true;
    }

    public boolean isWbAppInstalled() {
        return true;
    }

    /**
     * The stand-in's share screen shows no progress.
     */
    public void setProgressColor(int color) {
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        Intent intent = new Intent(activity, WbShareActivity.class);
        if (message.textObject != null) {
            intent.putExtra(EXTRA_TEXT, message.textObject.text);
        }
        intent.putExtra(EXTRA_HAS_IMAGE, message.imageObject != null && message.imageObject.bitmap != null);
        sharing = true;
        activity.startActivityForResult(intent, REQUEST_CODE_SHARE);
    }

    /**
     * Reports only while a share of this handler waits for its result.
     */
    public void doResultIntent(Intent data, WbShareCallback callback) {
        if (!sharing) {
            return;
        }
        sharing = false;
        if (data == null || !data.hasExtra(EXTRA_ERRCODE)) {
            callback.onWbShareCancel();
        } else if (data.getIntExtra(EXTRA_ERRCODE, ERRCODE_FAIL) == ERRCODE_OK) {
            callback.onWbShareSuccess();
        } else {
            callback.onWbShareFail();
        }
    }
}
