/*
 * Shows either the user agreement page or the privacy page in a WebView, chosen by an int extra on
 * the launching Intent. The URL is picked once in onCreate, and the back button finishes the
 * activity.
 */
package com.rentalia.yingyuword.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.utils.AppGlobals;

public class UserProtocolActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The package name is added as a query parameter so the page matches this app. Since these are
     * static fields, AppGlobals.application must be set before this class loads.
     */
    private static final String AGREEMENT_URL = "http://api.vendor.example/lisence/normal/index.html?app=" + AppGlobals.application.getPackageName();
    private static final String PRIVACY_URL = "http://api.vendor.example/lisence/secret/index.html?app=" + AppGlobals.application.getPackageName();;
    /**
     * These are the values for EXTRA_URL_TYPE. Any value other than URL_TYPE_PRIVACY, including a
     * missing extra (read with a default of URL_TYPE_AGREEMENT), loads the agreement page.
     */
    public static final int URL_TYPE_AGREEMENT = 10;
    public static final int URL_TYPE_PRIVACY = 11;

    public static final String EXTRA_URL_TYPE = "param_url_type";

    private Button backButton;
    private WebView webView;
    private TextView titleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_protocol);

        backButton = (Button)findViewById(R.id.button_back);
        webView = (WebView)findViewById(R.id.web_content);
        titleText = (TextView)findViewById(R.id.setting_about_title);

        backButton.setOnClickListener(this);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app; the WebChromeClient handles browser-chrome events for the page.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true ); //允许运行JavaScript
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        int request = getIntent().getIntExtra(EXTRA_URL_TYPE, URL_TYPE_AGREEMENT);
        // Only the privacy branch changes the title, so the agreement page keeps whatever title
        // the layout defines.
        if (request == URL_TYPE_PRIVACY) {
            titleText.setText(R.string.user_privacy_protocol);
            webView.loadUrl(PRIVACY_URL);
        } else {
            webView.loadUrl(AGREEMENT_URL);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, including a return from the background, not only on first
        // display.
        AnalyticsHelper.logEvent(this, "user_protocol_resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(backButton)) {
            finish();
        }
    }
}
