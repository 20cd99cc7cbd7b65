/*
 * Shares a link with an image to QQ Zone through the Tencent SDK. doShare fills a Bundle, turning
 * a Bitmap into a cached PNG path and putting the image in a one-element list, then opens the
 * Qzone dialog. The SDK reports through qqShareListener, directly or via onActivityResult. Each
 * callback logs and posts a result code to MHandler, which shows a toast and records an analytics
 * event.
 */
package com.rentalia.yingyuword.user.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.BitmapUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;

public class QQZoneSharer implements Sharer {

    /**
     * Declared before mHandler, but only called after a share starts, when the constructor has
     * already assigned the handler.
     */
    IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            //qq空间取消分享回调
            Log.d(TAG, "qq zone share onCancel: ");
            Message message = new Message();
            message.what = Sharer.RESULT_CODE_CANCEL;
            mHandler.sendMessage(message);
        }

        @Override
        public void onError(UiError ui) {
            // qq空间分享异常
            Log.d(TAG, "qq zone share onError: ");
            Message message = new Message();
            message.what = Sharer.RESULT_CODE_FAILED;
            mHandler.sendMessage(message);
        }

        @Override
        public void onComplete(Object response) {
            //qq空间分享成功回调
            Log.d(TAG, "qq zone share onComplete: ");
            Message message = new Message();
            message.what = Sharer.RESULT_CODE_SUCCESS;
            mHandler.sendMessage(message);
        }
    };
    private Activity activity;
    private Tencent tencent;
    private MHandler mHandler;
    /**
     * Same value as SinaWeiboSharer's tag, so both classes log under one name.
     */
    private static final String TAG = "ShareUtil_";

    public QQZoneSharer(Activity activity) {
        this.activity = activity;
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.activity);
        mHandler = new MHandler(this.activity);
    }

    @Override
    public void doShare(String title, String content, Object object, String shareUrl) {
        AnalyticsHelper.logEvent(activity, "share_qqzone");
        Bundle bundle = new Bundle();
        // Unlike the friend share, no appName is put in this Bundle.
        bundle.putInt("req_type", 1);
        bundle.putString("title", title);
        bundle.putString("summary", content);
        bundle.putString("targetUrl", shareUrl);

        // The image goes in as a list under imageUrl; both branches add exactly one entry, either
        // a local path or a URL.
        ArrayList<String> imageUrls = new ArrayList<String>();
        if (object instanceof Bitmap) {
            // Uses the same shareqqdir cache folder as QQFriendSharer; the random UUID name keeps
            // files from the two sharers from clashing.
            String path = AppGlobals.getCacheDirPath() + "shareqqdir/";
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdir();
            }

            String fileName = path + UUID.randomUUID().toString() + ".png";
            BitmapUtils.saveBitmap((Bitmap) object, fileName);

            if (TextUtils.isEmpty(fileName)) {
                mHandler.sendEmptyMessage(Sharer.RESULT_CODE_FAILED);
                return;
            }

            imageUrls.add(fileName);
        } else {
            // A non-String, non-Bitmap object throws ClassCastException here; null adds a null
            // entry to the list.
            imageUrls.add((String) object);
        }
        bundle.putStringArrayList("imageUrl", imageUrls);

        doShareToQzone(bundle);
    }

    @Override
    public void doShareBitmap(Bitmap bitmap) {

    }

    private void doShareToQzone(final Bundle params) {
        //打开分享到QZone的对话框
        tencent.shareToQzone(activity, params, qqShareListener);
    }

    @Override
    public void doShareLocalPicture(String filePath) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike QQFriendSharer, there is no null check on the Tencent instance here.
        if (requestCode == 10103) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
        }
    }

    /**
     * Holds the activity weakly so pending results do not keep it alive; results arriving after it
     * is collected are only logged.
     */
    static class MHandler extends Handler {
        private final WeakReference<Activity> weakaci;

        MHandler(Activity activity) {
            super();
            weakaci = new WeakReference<Activity>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            // Called before the null and activity checks; the base Handler implementation does no
            // work of its own.
            super.handleMessage(msg);
            if (msg == null) {
                return;
            }
            Activity activity = weakaci.get();
            if (activity == null) {
                Log.d(TAG, "qq zone share return: " + msg.what);
                return;
            }

            Log.d(TAG, "qq zone share result: " + msg.what);

            // An else-if chain picks one outcome; a code other than the three constants shows
            // nothing.
            if (msg.what == Sharer.RESULT_CODE_FAILED) {// 分享失败
                Toast.makeText(activity, R.string.share_faild, Toast.LENGTH_SHORT).show();
                AnalyticsHelper.logEvent(activity, "share_qqzone_faild");
            } else if (msg.what == Sharer.RESULT_CODE_SUCCESS) {// 分享成功
                Toast.makeText(activity, R.string.share_success, Toast.LENGTH_SHORT).show();
                AnalyticsHelper.logEvent(activity, "share_qqzone_success");
            } else if (msg.what == Sharer.RESULT_CODE_CANCEL) {// 分享取消
                Toast.makeText(activity, R.string.share_cancel, Toast.LENGTH_SHORT).show();
                AnalyticsHelper.logEvent(activity, "share_qqzone_cancel");
            }
        }
    }


}
