/*
 * Shares to Sina Weibo through the installed Weibo client via WbShareHandler. The constructor
 * checks for the client once and registers only if it is found, and later calls rely on that
 * cached flag. doShare stores title, content and link, then sends text alone for a null object or
 * text plus image for a Bitmap. For a String URL it downloads the image on a worker thread and
 * posts it to mHandler, which sends the share on its own thread and falls back to the launcher
 * icon. Outcomes return through onActivityResult to the WbShareCallback methods, which show a
 * toast and log an analytics event.
 */
package com.rentalia.yingyuword.user.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SinaWeiboSharer implements Sharer, WbShareCallback {

    private static final String TAG = "ShareUtil_";
    private static final int SHARE_TYPE_CLIENT = 1;
    private static final int SHARE_TYPE_API = 2;

    private Activity mActivity;
    private WbShareHandler shareHandler;
    /**
     * Set once in the constructor; a client installed afterwards is not seen until a new sharer is
     * built.
     */
    private boolean isSinaWeiboClientInstalled = false;
    private String appName;
    private String mTitle;
    private String mContent;
    private String mTargetUrl;
    private Object mSahreObject;
    private Oauth2AccessToken mAccessToken;

    private static final int GET_BITMAP_SUCCESS = 10010;
    /**
     * Evaluates to 10011, one above the success code, so the two messages stay distinct.
     */
    private static final int GET_BITMAP_FAILD = GET_BITMAP_SUCCESS + 1;

    public SinaWeiboSharer(Activity activity) {
        mActivity = activity;
        shareHandler = new WbShareHandler(mActivity);
        // 仅在安装了微博客户端时注册
        if (checkSinaWeiboClientInstalled()) {
            shareHandler.registerApp();
        }

        // An opaque ARGB colour, with full alpha in the top byte.
        shareHandler.setProgressColor(0xff33b5e5);

    }

    private boolean checkSinaWeiboClientInstalled() {
        // 检查微博客户端是否已安装
        if (shareHandler.isWbAppInstalled()) {
            isSinaWeiboClientInstalled = true;
        } else {
            isSinaWeiboClientInstalled = false;
        }
        return isSinaWeiboClientInstalled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is forwarded with this object as the callback, whatever its request code.
        shareHandler.doResultIntent(data, this);
    }

    @Override
    public void doShare(String title, String content, Object object, String url) {
        AnalyticsHelper.logEvent(mActivity, "share_sinaweibo");
        appName = mActivity.getString(R.string.app_name);
        mTitle = title;
        mContent = content;
        mTargetUrl = url;
        // Kept in fields because sendShareRequest reads them later, possibly after the image
        // download; a second doShare before the download ends replaces the text that will be sent.
        mSahreObject = object;

        if (isSinaWeiboClientInstalled) {
            shareByInstalledClient(object);
        } else {
            Toast.makeText(mActivity, R.string.wb_no_install, Toast.LENGTH_LONG).show();
            AnalyticsHelper.logEvent(mActivity, "share_sinaweibo_faild");
        }
    }

    @Override
    public void doShareBitmap(Bitmap bitmap) {
        // Sends only an image, with no text or link.
        if (isSinaWeiboClientInstalled) {
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            weiboMessage.imageObject = getImageObject(bitmap);
            shareHandler.shareMessage(weiboMessage, false);
        } else {
            Toast.makeText(mActivity, R.string.wb_no_install, Toast.LENGTH_LONG).show();
            AnalyticsHelper.logEvent(mActivity, "share_sinaweibo_faild");
        }
    }

    @Override
    public void doShareLocalPicture(String filePath) {
        // decodeFile yields null for a missing or unreadable file; getImageObject then returns an
        // image object with no picture set.
        doShareBitmap(BitmapFactory.decodeFile(filePath));
    }

    private void shareByInstalledClient(Object shareObject) {
        if (shareObject == null) {
            sendSingleMessage();
        } else {
            sendMultiMessage(shareObject);
        }
    }

    private void sendMultiMessage(Object shareObject) {
        if (shareObject instanceof Bitmap) {
            sendShareRequest(shareObject);
        } else {
            // Any non-Bitmap object is taken as an image URL; another type throws
            // ClassCastException here.
            fetchBitMap((String) shareObject, SHARE_TYPE_CLIENT);
        }
    }

    private void sendShareRequest(Object shareObject) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        textObject.text = mContent;
        textObject.title = mTitle;
        textObject.actionUrl = mTargetUrl;

        weiboMessage.textObject = textObject;
        // shareObject is a Bitmap on every shown path: the caller's own, a downloaded one, or the
        // launcher icon.
        weiboMessage.imageObject = getImageObject(shareObject);

        shareHandler.shareMessage(weiboMessage, false);
    }

    private void sendSingleMessage() {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        textObject.text = mContent;
        textObject.title = mTitle;
        textObject.actionUrl = mTargetUrl;
        weiboMessage.textObject = textObject;
        shareHandler.shareMessage(weiboMessage, false);
    }

    private TextObject getTextObj(String content) {
        TextObject textObject = new TextObject();
        textObject.text = content;

        return textObject;
    }


    /**
     * Only a Bitmap sets the picture; any other value, null included, gives an empty ImageObject.
     */
    private ImageObject getImageObject(Object en) {
        ImageObject imgObj = new ImageObject();

        if (en instanceof Bitmap) {
            imgObj.setImageObject((Bitmap) en);
        }
        return imgObj;

    }

    @Override
    public void onWbShareSuccess() {
        Toast.makeText(mActivity, R.string.share_success, Toast.LENGTH_LONG).show();
        AnalyticsHelper.logEvent(mActivity, "share_sinaweibo_success");
    }

    @Override
    public void onWbShareCancel() {
        Toast.makeText(mActivity, R.string.share_cancel, Toast.LENGTH_LONG).show();
        AnalyticsHelper.logEvent(mActivity, "share_sinaweibo_cancel");
    }

    @Override
    public void onWbShareFail() {
        Toast.makeText(mActivity, R.string.share_faild, Toast.LENGTH_LONG).show();
        AnalyticsHelper.logEvent(mActivity, "share_sinaweibo_faild");
    }

    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that made the
     * sharer; this moves share calls off the download thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case GET_BITMAP_SUCCESS:
                    sendShareRequest(msg.obj);
                    break;
                case GET_BITMAP_FAILD:
                    // 下载图片失败时使用应用图标
                    Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.mipmap.ic_launcher);
                    sendShareRequest(bitmap);
                    break;

                // A message whose what was never set arrives as 0 and is ignored.
                default:
                    break;

            }
        }
    };

    private RequestListener mShareListener = new RequestListener() {

        @Override
        public void onComplete(String JSONString) {
            Log.d(TAG, "OpenAPI onComplete ==============" + JSONString);
            if (!TextUtils.isEmpty(JSONString)) {
                // A reply beginning with the created_at key counts as a posted status; any other
                // body, or an empty one, counts as failure.
                if (JSONString.startsWith("{\"created_at\"")) {
                    Toast.makeText(mActivity, R.string.share_success, Toast.LENGTH_LONG).show();
                    AnalyticsHelper.logEvent(mActivity, "share_sinaweibo_success");
                } else {
                    Toast.makeText(mActivity, R.string.share_faild, Toast.LENGTH_LONG).show();
                    AnalyticsHelper.logEvent(mActivity, "share_sinaweibo_faild");
                }

            } else {
                Toast.makeText(mActivity, R.string.share_faild, Toast.LENGTH_LONG).show();
                AnalyticsHelper.logEvent(mActivity, "share_sinaweibo_faild");
            }

        }

        @Override
        public void onWeiboException(WeiboException arg0) {
            // Only the analytics event is logged; no toast is shown for an exception.
            AnalyticsHelper.logEvent(mActivity, "share_sinaweibo_faild");
        }

    };

    /**
     * Only type 1, SHARE_TYPE_CLIENT, gives the message a what value; with any other type the
     * message keeps what 0 and mHandler drops it.
     */
    private void fetchBitMap(final String url, final int type) {
        Thread downImageThread = new Thread(new Runnable() {

            @Override
            public void run() {
                URL imageurl = null;
                try {
                    // A malformed URL leaves imageurl null, so openConnection below throws
                    // NullPointerException and the outer catch reports GET_BITMAP_FAILD.
                    imageurl = new URL(url);
                } catch (MalformedURLException e2) {
                    e2.printStackTrace();
                }
                try {
                    HttpURLConnection conn = (HttpURLConnection) imageurl.openConnection();
                    // Connecting is capped at 2000 ms; a timeout throws and goes to the catch
                    // block.
                    conn.setConnectTimeout(2000);
                    conn.setDoInput(true);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    // decodeStream returns null when the bytes are not an image, which takes the
                    // failure branch.
                    Bitmap bitmap = BitmapFactory.decodeStream(is);

                    if (null != bitmap) {
                        Message temp = new Message();
                        if (type == 1) {
                            temp.what = GET_BITMAP_SUCCESS;
                        }

                        temp.obj = bitmap;
                        mHandler.sendMessage(temp);
                    } else {
                        Log.d(TAG, "weibo get bitmap faild");
                        Message temp = new Message();
                        temp.what = GET_BITMAP_FAILD;
                        mHandler.sendMessage(temp);
                    }
                    is.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    Message temp = new Message();
                    if (type == 1) {
                        temp.what = GET_BITMAP_FAILD;
                    }
                    mHandler.sendMessage(temp);
                }
            }
        });
        downImageThread.start();
    }
}
