/*
 * Routes a share request to a Sharer built for the chosen channel, then hands it a title,
 * description and target link together with an image string, a bitmap, or a local picture path.
 * Each share call replaces the sharer field. handleActivityResult forwards results to that latest
 * sharer, so results reach only the most recent share. The public constants gather SDK settings, a
 * temporary directory name and length limits.
 */
package com.rentalia.yingyuword.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.rentalia.yingyuword.user.share.QQFriendSharer;
import com.rentalia.yingyuword.user.share.QQZoneSharer;
import com.rentalia.yingyuword.user.share.Sharer;
import com.rentalia.yingyuword.user.share.SharerCallBackListener;
import com.rentalia.yingyuword.user.share.SinaWeiboSharer;
import com.rentalia.yingyuword.user.share.WechatCircleSharer;
import com.rentalia.yingyuword.user.share.WechatSharer;

/**
 * 分享工具类.
 *   分享到朋友圈、分享到QQ好友、分享到QQ空间；
 *   分享链接、本地图或远程图、本地图；
 *   外部需要在Activity中重写onActivityResult(...)方法并调用handleActivityResult()；
 */
public class ShareUtil {

    /** 分享渠道 */
    public enum ShareChannel {
        SMS("sms"),
        SINA("sina"),
        QZONE("qzone"),
        QQ("qq"),
        WEIXIN("weixin"),
        WEIXIN_CIRCLE("weixin_circle");

        /**
         * Lower-case text that toString returns and fromLabel compares against.
         */
        private String label;


        /**
         * Maps an external label to a channel: two aliases are checked first, then each channel's
         * label. Example: "wxtimeline" gives WEIXIN_CIRCLE and "qq" gives QQ. The enum name "QQ",
         * an unknown label, null and an empty string all give null.
         */
        public static ShareChannel fromLabel(String label) {
            if (TextUtils.isEmpty(label)) {
                return null;
            }

            if (label.equals("wxtimeline")) {   //朋友圈
                return WEIXIN_CIRCLE;
            } else if (label.equals("wxsession")) { //好友
                return WEIXIN;
            }

            for (ShareChannel channel : values()) {
                // Compares with the label from toString, not with the enum constant's name.
                if (channel.toString().trim().equals(label)) {
                    return channel;
                }
            }
            return null;
        }

        ShareChannel(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    public static final String TAG = "ShareUtil_";

    /**微信应用相关信息**/
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String WECHAT_APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    /**新浪应用相关信息**/
    public static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
    /**腾讯QQ应用相关信息**/
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    public static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";
    public static final String SINA_APP_ID = "YOUR_SINA_APP_ID";
    /**新浪应用相关信息**/
    public static final String WEIBO_SCOPE = "statuses_to_me_read";
    public static final String WEIBO_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";

    /** QQ分享临时目录 */
    public static final String SHARE_QQ_DIR = "shareqqdir/";

    /** 分享标题最大字符数 */
    public static final int MAX_TITLE_LENGTH = 45;
    /** 分享内容最大字符数 */
    public static final int MAX_DESC_LENGTH = 32;

    /**
     * Activity that every sharer is built with.
     */
    private Activity activity;
    /**
     * Sharer of the latest share call; it is null before any share and after a channel reaches a
     * default branch, such as SMS.
     */
    private Sharer sharer;
    private SharerCallBackListener callBackListener;

    public ShareUtil(Activity activity) {
        this.activity = activity;
    }

    public ShareUtil(Activity activity, SharerCallBackListener callBackListener) {
        this.activity = activity;
        this.callBackListener = callBackListener;
    }

    /** 分享本地图（R.drawable.icon） */
    public void shareImageResource(final ShareChannel channel, final String title, final String description,
                                   int img, final String targetUrl) {

        // Decodes the resource id into a Bitmap and continues as a bitmap share.
        final Bitmap icon= BitmapFactory.decodeResource(activity.getResources(), img);
        shareBitmap(channel, title, description, icon, targetUrl);
    }

    /** 分享外链 */
    public void shareLink(final ShareChannel channel, final String title, final String description,
                          final String image, final String targetUrl) {

        // channel must not be null, since a switch on a null enum throws NullPointerException. SMS
        // falls to the default branch, which clears the sharer and shares nothing.
        switch (channel) {
            case QZONE:
                sharer = new QQZoneSharer(activity);
                break;
            case QQ:
                sharer = new QQFriendSharer(activity);
                break;
            case WEIXIN:
                sharer = new WechatSharer(activity);
                break;
            case WEIXIN_CIRCLE:
                sharer = new WechatCircleSharer(activity);
                break;
            case SINA:
                sharer = new SinaWeiboSharer(activity);
                break;
            default:
                sharer = null;
                return;
        }
        // The image is passed on as a string; shareBitmap instead passes a decoded Bitmap to the
        // Bitmap overload of doShare.
        sharer.doShare(title, description, image, targetUrl);
    }

    /** 分享Bitmap：图片分享 */
    public void shareBitmap(final ShareChannel channel, final String title, final String description,
                            final Bitmap bitmap, final String targetUrl) {
        switch (channel) {
            case QZONE:
                sharer = new QQZoneSharer(activity);
                break;
            case QQ:
                sharer = new QQFriendSharer(activity);
                break;
            case WEIXIN:
                sharer = new WechatSharer(activity);
                break;
            case WEIXIN_CIRCLE:
                sharer = new WechatCircleSharer(activity);
                break;
            case SINA:
                sharer = new SinaWeiboSharer(activity);
                break;
            default:
                sharer = null;
                return;
        }
        sharer.doShare(title, description, bitmap, targetUrl);
    }

    /** 分享本地图片 */
    public void shareLocalPicture(ShareChannel channel, String picturePath) {
        // QZONE is reported through DebugUtils as unsupported; SMS goes to the default branch.
        switch (channel) {
            case QZONE:
                DebugUtils.assertUnreachableWithMessage("shareLocalPicture to QQZone NOT support");
                break;
            case QQ:
                sharer = new QQFriendSharer(activity);
                break;
            case WEIXIN:
                sharer = new WechatSharer(activity);
                break;
            case WEIXIN_CIRCLE:
                sharer = new WechatCircleSharer(activity);
                break;
            case SINA:
                sharer = new SinaWeiboSharer(activity);
                break;
            default:
                sharer = null;
                break;
        }

        // Returns without sharing when the default branch cleared the sharer.
        if (sharer == null) {
            return;
        }

        sharer.doShareLocalPicture(picturePath);
    }

    /**
     * Passes the activity result on to the sharer of the latest share call; with no sharer it does
     * nothing.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (sharer != null) {
            sharer.onActivityResult(requestCode, resultCode, data);
        }
    }
}
