/*
 * Common contract for the QQ, Qzone and Weibo sharers, with the result codes their handlers
 * dispatch on.
 */
package com.rentalia.yingyuword.user.share;

import android.content.Intent;
import android.graphics.Bitmap;

public interface Sharer {

    int RESULT_CODE_SUCCESS = 1; //分享成功
    /**
     * Failure is 0, so a Message whose what is never set reads as failure.
     */
    int RESULT_CODE_FAILED = 0; //分享失败
    int RESULT_CODE_CANCEL = 2; //用户取消分享

    void doShare(String title, String content, Object object, String url);

    void doShareBitmap(Bitmap bitmap);

    void doShareLocalPicture(String filePath);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
