/*
 * Stand-in for the Tencent QQ open SDK's Tencent class, which no registry serves. There is no QQ
 * service here: sign-in and share complete on the main thread through the app's IUiListener, with
 * a JSON object made from the app id and the request (the open id is the same for each sign-in of
 * one app id on one install; the token is new each time).
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class Tencent {

    /**
     * Extra of a result intent that holds the JSON response handed on by onActivityResultData.
     */
    public static final String KEY_RESPONSE = "key_response";

    private final String appId;
    private final Context context;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context.getApplicationContext();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        String openId = digest(appId + ":" + context.getPackageName());
        String accessToken = digest(appId + ":" + openId + ":" + scope + ":" + System.nanoTime());
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", openId);
            response.put("access_token", accessToken);
            response.put("expires_in", 7776000);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        complete(listener, response, null);
        return 0;
    }

    /**
     * The stand-in keeps no session, so there is nothing to end.
     */
    public void logout(Context context) {
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(params, params.getString("imageLocalUrl"), listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        ArrayList<String> images = params.getStringArrayList("imageUrl");
        String image = images == null || images.isEmpty() ? null : images.get(0);
        share(params, image != null && !image.contains("://") ? image : null, listener);
    }

    /**
     * Hands a result intent carrying KEY_RESPONSE to the listener; an intent without it is a
     * cancelled request. Returns false when there is nothing to hand on.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (data == null || listener == null) {
            return false;
        }
        String response = data.getStringExtra(KEY_RESPONSE);
        if (response == null) {
            listener.onCancel();
            return true;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "bad response", response));
        }
        return true;
    }

    /**
     * A share needs a link, or a local image file that exists.
     */
    private void share(Bundle params, String localImage, IUiListener listener) {
        String targetUrl = params.getString("targetUrl");
        if (localImage != null && !new File(localImage).isFile()) {
            complete(listener, null, new UiError(-6, "image file not found", localImage));
            return;
        }
        if (TextUtils.isEmpty(targetUrl) && localImage == null) {
            complete(listener, null, new UiError(-6, "nothing to share", null));
            return;
        }
        JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("appid", appId);
            response.put("req_type", params.getInt("req_type"));
            response.put("targetUrl", targetUrl);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        complete(listener, response, null);
    }

    private static void complete(final IUiListener listener, final JSONObject response, final UiError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onComplete(response);
                }
            }
        });
    }

    private static String digest(String text) {
        return UUID.nameUUIDFromBytes(text.getBytes()).toString().replace("-", "");
    }
}
