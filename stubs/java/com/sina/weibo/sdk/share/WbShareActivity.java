/*
 * Stand-in for the Weibo client's share screen, which no registry serves; WbShareHandler starts it
 * for a result. There is no Weibo here: a message with text or an image counts as posted, an empty
 * one fails. Declared in the app's manifest.
 */
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class WbShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        boolean posted = !TextUtils.isEmpty(request.getStringExtra(WbShareHandler.EXTRA_TEXT))
                || request.getBooleanExtra(WbShareHandler.EXTRA_HAS_IMAGE, false);
        setResult(RESULT_OK, new Intent().putExtra(WbShareHandler.EXTRA_ERRCODE,
                posted ? WbShareHandler.ERRCODE_OK : WbShareHandler.ERRCODE_FAIL));
        finish();
    }
}
