/*
 * Shares a web page link, or a local image file, to a WeChat timeline through the WeChat open SDK.
 * doShare stores the title, description and target URL in fields. It then checks that WeChat is
 * installed and reports a high enough API level. A supplied Bitmap becomes the thumbnail at once;
 * otherwise an image URL is downloaded on a background thread. That thread posts a success or
 * failure message to mHandler, which calls sendShareRequest and falls back to the launcher icon on
 * failure. sendShareRequest reads the stored fields when the message is handled, so a later
 * doShare call changes what an earlier download ends up sending.
 */
package com.rentalia.yingyuword.user.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.utils.BitmapUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class WechatCircleSharer implements Sharer{

    /**
     * Message code posted by fetchBitMap's thread and dispatched in mHandler; it must differ from
     * GET_BITMAP_FAILED.
     */
    private static final int GET_BITMAP_SUCCESS = 10010;

    private static final int GET_BITMAP_FAILED = 10011;

    /**
     * Lowest getWXAppSupportAPI value that lets doShare and doShareLocalPicture go on to build a
     * request.
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    private Context context;
    private String mTitle;
    private String mContent;
    private String mTargetUrl;
    private IWXAPI api;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that constructs this
     * sharer. That thread must therefore have a Looper, and handleMessage, and so
     * sendShareRequest, runs on it.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case GET_BITMAP_SUCCESS:
                // msg.obj carries the downloaded bitmap, already scaled in fetchBitMap.
                Bitmap map = (Bitmap) msg.obj;
                sendShareRequest(map);
                break;
                case GET_BITMAP_FAILED:
                    // On any download failure the launcher icon is decoded and used as the
                    // thumbnail, so the link share still goes out, with no message to the user.
                    sendShareRequest(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
                    break;
            }
            super.handleMessage(msg);
        }

    };

    public WechatCircleSharer(Context context) {
        this.context = context;
        api = WXAPIFactory.createWXAPI(context, "WECHAT_APP_ID_PLACEHOLDER");
        api.registerApp("WECHAT_APP_ID_PLACEHOLDER");
    }


    /**
     * extra must be a Bitmap or a String image URL; any other non-null type fails the String cast.
     * The fields are set and share_wxzone is logged before the checks, so a rejected attempt logs
     * both that event and the failure event.
     */
    @Override
    public void doShare(String title, String content, Object extra, String targetUrl) {
        AnalyticsHelper.logEvent(context,"share_wxzone");
        this.mTitle = title;
        this.mContent = content;
        this.mTargetUrl = targetUrl;
        if (api.isWXAppInstalled() == false) {
            Toast.makeText(context, context.getString(R.string.wx_no_install), Toast.LENGTH_LONG)
                    .show();
            AnalyticsHelper.logEvent(context,"share_wxzone_faild");
            return;
        }
        if (api.getWXAppSupportAPI() < TIMELINE_SUPPORTED_VERSION) {
            AnalyticsHelper.logEvent(context,"share_wxzone_faild");
            Toast.makeText(context, context.getString(R.string.wx_version_low), Toast.LENGTH_LONG).show();
            return;
        }
        // A Bitmap is sent synchronously on the calling thread; a URL is sent only later, when the
        // download message reaches mHandler.
        if (extra instanceof Bitmap) {

            sendShareRequest((Bitmap) extra);
        } else {
            fetchBitMap((String) extra);
        }
    }

    @Override
    public void doShareBitmap(Bitmap bitmap) {

    }

    /**
     * Shares the image file itself: the path goes into WXImageObject, and a separately decoded,
     * downsampled copy becomes the thumbnail.
     */
    @Override
    public void doShareLocalPicture(String fileName) {
        if (api.isWXAppInstalled() == false) {
            Toast.makeText(context, context.getString(R.string.wx_no_install), Toast.LENGTH_LONG)
                    .show();
            AnalyticsHelper.logEvent(context,"share_wxzone_faild");
            return;
        }
        if (api.getWXAppSupportAPI() < TIMELINE_SUPPORTED_VERSION) {
            AnalyticsHelper.logEvent(context,"share_wxzone_faild");
            Toast.makeText(context, context.getString(R.string.wx_version_low), Toast.LENGTH_LONG).show();
            return;
        }
        WXImageObject imageObject = new WXImageObject();
        imageObject.setImagePath(fileName);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;

        // The first decode, with inJustDecodeBounds, only fills outWidth and outHeight and
        // allocates no pixels; the second decode then uses the chosen sample size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        // Example: a 600x450 file gives ratios 4.0 and 3.0, minimum 3.0, so the sample size is 2
        // and the decoded copy is 300x225.
        int bestSampleSize = findBestSampleSize(options.outWidth, options.outHeight, 150,
                150);
        options.inSampleSize = bestSampleSize;
        options.inJustDecodeBounds = false;
        Bitmap b = BitmapFactory.decodeFile(fileName, options);

        msg.title = context.getString(R.string.app_name);
        byte[] bytes = BitmapUtils.compressToSize(b, 32.0f, true);
        msg.thumbData = bytes;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(context.getString(R.string.share_weixin_circle));
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);

        return;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Returns the largest power of two that is not above the smaller of width/reqWidth and
     * height/reqHeight, so both sides stay at or above the requested size. Any ratio below 2
     * yields 1.
     */
    private int findBestSampleSize(int width, int height, int reqWidth, int reqHeight) {
        double ratio = Math.min((double) width / reqWidth, (double) height / reqHeight);
        float n = 1.0f;
        while (n * 2 <= ratio) {
            n *= 2;
        }
        return (int) n;
    }
    /**
     * Builds a webpage message from mTargetUrl, mTitle and mContent, with the thumbnail compressed
     * by BitmapUtils, and sends it to the timeline scene. A null bitmap logs the failure event and
     * sends nothing.
     */
    private void sendShareRequest(Bitmap bitmap) {
        if(bitmap == null){
            Log.d("ShareUtil_","sendShareRequest bitmap == null");
            AnalyticsHelper.logEvent(context,"share_wxzone_faild");
            return;
        }
        Log.d("ShareUtil_","sendShareRequest");
        WXWebpageObject wxWebPageObject = new WXWebpageObject();
        wxWebPageObject.webpageUrl = mTargetUrl;
        WXMediaMessage msg = new WXMediaMessage(wxWebPageObject);
        msg.title = mTitle;
        msg.description = mContent;
        byte[] bytes = BitmapUtils.compressToSize(bitmap, 32.0f, true);
        msg.thumbData = bytes;
        Log.d("ShareUtil_","msg.thumbData: " + msg.thumbData.length);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(context.getString(R.string.share_weixin_circle));
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        api.sendReq(req);
        Log.d("ShareUtil_","api.sendReq");
    }

    /**
     * The ternary's else branch is the whole concatenation: a label is followed by the current
     * millisecond count, and a null label gives the count alone.
     */
    private String buildTransaction(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }

    /**
     * The download runs on a new thread because Android forbids network I/O on the main thread.
     * Its result returns only through mHandler messages.
     */
    private void fetchBitMap(final String url) {
        Log.d("ShareUtil_","fetchBitMap: " + url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                URL pictureUrl = null;

                // A malformed URL leaves pictureUrl null; openConnection then throws, and the
                // catch below posts the failure message.
                try {
                    pictureUrl = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                try {
                    HttpURLConnection conn = (HttpURLConnection) pictureUrl.openConnection();
                    conn.setConnectTimeout(2000);// 设置超时时间为2秒;
                    conn.setDoInput(true);

                    conn.connect();
                    InputStream in = conn.getInputStream();
                    // decodeStream yields null for data it cannot decode. The result is passed
                    // through scaleToMaxSide with 45 before the null check chooses which message
                    // to post.
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    bitmap = BitmapUtils.scaleToMaxSide(bitmap, 45);
                    if (bitmap != null) {
                        Message msg = new Message();
                        msg.what = GET_BITMAP_SUCCESS;
                        msg.obj = bitmap;
                        mHandler.sendMessage(msg);
                    } else {
                        Log.d("ShareUtil_","wechat get bitmap faild");
                        Message msg = new Message();
                        msg.what = GET_BITMAP_FAILED;
                        mHandler.sendMessage(msg);
                    }
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = GET_BITMAP_FAILED;
                    mHandler.sendMessage(msg);
                }
            }
        }).start();
    }
}
