/*
 * Shares a web page link, or a local image file, into a WeChat chat session through the WeChat
 * open SDK. doShare records the title, description and target URL, checks WeChat's presence and
 * API level, then sends at once with a given Bitmap or downloads a thumbnail on a worker thread.
 * The worker reports through mHandler messages. On failure the handler shows a share-failed toast
 * and still sends the link with the launcher icon. The stored fields are read only when
 * sendShareRequest runs, so the most recent doShare values are used.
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

public class WechatSharer implements Sharer{

    /**
     * Success code posted by fetchBitMap's thread; GET_BITMAP_FAILD must carry a different value.
     */
    private static final int GET_BITMAP_SUCCESS = 10010;

    private static final int GET_BITMAP_FAILD = 10011;
    /**
     * doShare compares getWXAppSupportAPI against this and stops below it; doShareLocalPicture
     * does not consult it.
     */
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;
    private Context context;
    private String mTitle;
    private String mContent;
    private String mTargetUrl;
    private IWXAPI api;
    /**
     * Bound to the Looper of the constructing thread, which therefore needs one; handleMessage,
     * and so sendShareRequest and the toast, run on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_BITMAP_SUCCESS:
                    Bitmap map = (Bitmap) msg.obj;
                    sendShareRequest(map);
                    break;
                case GET_BITMAP_FAILD:
                    // Failure is shown to the user here, yet the next line still sends the share
                    // with the launcher icon as its thumbnail.
                    Toast.makeText(context,R.string.share_faild, Toast.LENGTH_SHORT).show();
                    sendShareRequest(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
                    break;
            }
            super.handleMessage(msg);
        }

    };

    public WechatSharer(Context context) {
        this.context = context;
        api = WXAPIFactory.createWXAPI(context, "WECHAT_APP_ID_PLACEHOLDER");
        api.registerApp("WECHAT_APP_ID_PLACEHOLDER");
    }


    /**
     * extra must be a Bitmap or a String image URL; any other non-null type fails the String cast.
     * share_wxfriend is logged before the checks, so a rejected attempt logs it together with the
     * failure event.
     */
    @Override
    public void doShare(String title, String content, Object extra, String targetUrl) {
        AnalyticsHelper.logEvent(context,"share_wxfriend");
        this.mTitle = title;
        this.mContent = content;
        this.mTargetUrl = targetUrl;
        if (api.isWXAppInstalled() == false) {
            Toast.makeText(context, context.getString(R.string.wx_no_install), Toast.LENGTH_LONG)
                    .show();
            AnalyticsHelper.logEvent(context,"share_wxfriend_faild");
            return;
        }

        if (api.getWXAppSupportAPI() < TIMELINE_SUPPORTED_VERSION) {
            Toast.makeText(context, context.getString(R.string.wx_version_low), Toast.LENGTH_LONG).show();
            AnalyticsHelper.logEvent(context,"share_wxfriend_faild");
            return;
        }

        // A Bitmap sends synchronously; a URL sends later, from mHandler, after the download
        // finishes.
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
     * The file path goes into WXImageObject as the shared image; a separately decoded small copy
     * becomes the thumbnail.
     */
    @Override
    public void doShareLocalPicture(String fileName) {
        if (api.isWXAppInstalled() == false) {
            Toast.makeText(context, context.getString(R.string.wx_no_install), Toast.LENGTH_LONG)
                    .show();
            AnalyticsHelper.logEvent(context,"share_wxfriend_faild");
            return;
        }
        WXImageObject imageObject = new WXImageObject();
        imageObject.setImagePath(fileName);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;

        // The bounds-only decode fills outWidth and outHeight without allocating pixels; the real
        // decode then applies the sample size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        // Example: a 320x800 file gives ratios about 2.13 and 5.33, minimum about 2.13, so the
        // sample size is 2 and the copy is 160x400.
        int bestSampleSize = findBestSampleSize(options.outWidth, options.outHeight, 150,
                150);
        options.inSampleSize = bestSampleSize;
        options.inJustDecodeBounds = false;
        Bitmap b = BitmapFactory.decodeFile(fileName, options);

        msg.title = context.getString(R.string.app_name);
        byte[] bytes = BitmapUtils.compressToSize(b, 32.0f, true);
        msg.thumbData = bytes;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(context.getString(R.string.share_weixin));
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);

        return;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Doubles n while 2n still fits within the smaller side ratio, giving a power-of-two sample
     * that keeps both sides at or above the request. Ratios below 2 give 1.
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
     * Sends a webpage message built from mTargetUrl, mTitle and mContent to the chat-session
     * scene. The thumbnail is produced by BitmapUtils.compressToSize from the given bitmap.
     */
    private void sendShareRequest(Bitmap bitmap) {
        WXWebpageObject wxWebPageObject = new WXWebpageObject();
        wxWebPageObject.webpageUrl = mTargetUrl;
        WXMediaMessage msg = new WXMediaMessage(wxWebPageObject);
        msg.title = mTitle;
        msg.description = mContent;
        byte[] bytes = BitmapUtils.compressToSize(bitmap, 32.0f, true);
        msg.thumbData = bytes;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction(context.getString(R.string.share_weixin));
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    /**
     * The else branch is the entire concatenation: a label plus the current millisecond count, or
     * the count alone for a null label.
     */
    private String buildTransaction(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }

    /**
     * Network reads run on a new thread because Android rejects them on the main thread; the
     * result is delivered only as mHandler messages.
     */
    private void fetchBitMap(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                URL pictureUrl = null;

                try {
                    pictureUrl = new URL(url);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // A malformed URL leaves pictureUrl null; the failure is posted here and the
                // download is skipped.
                if (pictureUrl == null) {
                    Message msg = new Message();
                    msg.what = GET_BITMAP_FAILD;
                    mHandler.sendMessage(msg);
                    return;
                }

                try {
                    HttpURLConnection conn = (HttpURLConnection) pictureUrl.openConnection();
                    conn.setConnectTimeout(2000);// 设置超时时间为2秒;
                    conn.setDoInput(true);

                    conn.connect();
                    InputStream in = conn.getInputStream();
                    // A stream that cannot be decoded yields null. The result is passed through
                    // scaleToMaxSide with 45 before the null check picks the message.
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
                        msg.what = GET_BITMAP_FAILD;
                        mHandler.sendMessage(msg);
                    }
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = GET_BITMAP_FAILD;
                    mHandler.sendMessage(msg);
                }
            }
        }).start();
    }
}
