package com.rentalia.yingyuword.webview;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.activity.BaseActivity;

/**
 * Shows a web page (the help pages) under a title bar: the extras "master_tv_web_title" (title)
 * and "url".
 */
public class MasterWebActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Callers must put the title and address under exactly these keys.
     */
    public static final String EXTRA_TITLE = "master_tv_web_title";
    public static final String EXTRA_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master_web);
        ((TextView) findViewById(R.id.master_web_title)).setText(getIntent().getStringExtra(EXTRA_TITLE));
        findViewById(R.id.master_web_back).setOnClickListener(this);

        WebView webView = (WebView) findViewById(R.id.master_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this page, not in an outside browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra(EXTRA_URL);
        // Without a url only the title bar shows over an empty page.
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onClick(View v) {
        // Closes the screen even after links were followed in the page.
        finish();
    }
}
