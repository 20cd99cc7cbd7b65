/*
 * Shares a link card or a local picture to a QQ friend through the Tencent SDK dialog. doShare and
 * doShareLocalPicture build a parameter Bundle and open the dialog. The SDK reports back through
 * qqShareListener, either directly or via onActivityResult. Each callback posts a result code to
 * MHandler, which shows a toast and logs an analytics event for that outcome, and the Tencent
 * instance and handler are both built in the constructor for the given activity.
 */
package com.rentalia.yingyuword.user.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import java.util.UUID;

public class QQFriendSharer implements Sharer {

    Tencent mTencent;
    private Activity activity;
    private MHandler mHandler;
    /**
     * These callbacks use mHandler, which the constructor assigns; the SDK can only call them
     * after a share has started, and by then it is set.
     */
    IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            //qq取消分享回调
            Message message = new Message();
            message.what = Sharer.RESULT_CODE_CANCEL;
            mHandler.sendMessage(message);

        }

        @Override
        public void onComplete(Object response) {
            //qq分享成功回调
            Message message = new Message();
            message.what = Sharer.RESULT_CODE_SUCCESS;
            mHandler.sendMessage(message);
        }

        @Override
        public void onError(UiError e) {
            // qq分享异常
            Message message = new Message();
            message.what = Sharer.RESULT_CODE_FAILED;
            mHandler.sendMessage(message);
        }
    };

    public QQFriendSharer(Activity activity) {
        this.activity = activity;
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this.activity);
        mHandler = new MHandler(this.activity);
    }

    @Override
    public void doShare(String title, String content, Object obj, String url) {
        AnalyticsHelper.logEvent(activity, "share_qq");
        Bundle params = new Bundle();
        // Type 1 sends a title, summary, link and image here; doShareLocalPicture uses type 5 with
        // only a local image path.
        params.putInt("req_type", 1);        //分享类型
        params.putString("title", title);                            // 标题
        params.putString("summary", content);                        // 摘要
        params.putString("targetUrl", url);    // 内容地址
        params.putString("appName", activity.getString(R.string.app_name));    // 应用名称

        if (obj instanceof Bitmap) {
            // A Bitmap cannot go into the Bundle, so it is written as a PNG with a random UUID
            // name, e.g. <cache>shareqqdir/<uuid>.png, and its path is passed instead; mkdir
            // creates only the last folder level.
            String path = AppGlobals.getCacheDirPath() + "shareqqdir/";
            File folder = new File(path);
            if (!folder.exists()) {
                folder.mkdir();
            }

            String fileName = path + UUID.randomUUID().toString() + ".png";
            BitmapUtils.saveBitmap((Bitmap) obj, fileName);

            if (TextUtils.isEmpty(fileName)) {
                mHandler.sendEmptyMessage(Sharer.RESULT_CODE_FAILED);
                return;
            }

            params.putString("imageLocalUrl", fileName);
        } else {
            // Any non-Bitmap object must be a String image URL; another type throws
            // ClassCastException, and null just puts a null imageUrl.
            params.putString("imageUrl", (String) obj);
        }

        doShareToQQ(activity, params);
    }

    @Override
    public void doShareBitmap(Bitmap bitmap) {

    }

    @Override
    public void doShareLocalPicture(String filePath) {
        Bundle params = new Bundle();
        params.putInt("req_type", 5);
        params.putString("imageLocalUrl", filePath);
        params.putString("appName", activity.getString(R.string.app_name));
        doShareToQQ(activity, params);
    }

    private void doShareToQQ(final Activity activity, final Bundle params) {
        //打开分享到QQ的对话框
        mTencent.shareToQQ(activity, params, qqShareListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10103 is forwarded to the SDK.
        if (requestCode == 10103 && null != mTencent) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqShareListener);
        }
    }

    /**
     * Static and holding the activity weakly, so queued messages do not keep it alive; once the
     * activity is collected, messages are dropped with no toast or event.
     */
    static class MHandler extends Handler {

        private final WeakReference<Activity> weakaci;

        MHandler(Activity activity) {
            // The no-argument Handler binds to the Looper of the thread that builds the sharer, so
            // the toasts run on that thread.
            super();
            weakaci = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            Activity activity = weakaci.get();
            if (activity == null) {
                return;
            }

            // Each result code is checked on its own; at most one matches because the three
            // constants differ.
            if (msg.what == Sharer.RESULT_CODE_FAILED) {// 分享失败
                Toast.makeText(activity, R.string.share_faild, Toast.LENGTH_SHORT).show();
                AnalyticsHelper.logEvent(activity, "share_qq_faild");
            }

            if (msg.what == Sharer.RESULT_CODE_SUCCESS) {// 分享成功
                Toast.makeText(activity, R.string.share_success, Toast.LENGTH_SHORT).show();
                AnalyticsHelper.logEvent(activity, "share_qq_success");
            }

            if (msg.what == Sharer.RESULT_CODE_CANCEL) {// 分享取消
                Toast.makeText(activity, R.string.share_cancel, Toast.LENGTH_SHORT).show();
                AnalyticsHelper.logEvent(activity, "share_qq_cancel");
            }

            super.handleMessage(msg);
        }
    }

}
