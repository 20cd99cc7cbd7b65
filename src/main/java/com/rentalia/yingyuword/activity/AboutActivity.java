/*
 * Shows the about screen: a back button that closes it and a version line built from the installed
 * package's versionName.
 */
package com.rentalia.yingyuword.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rentalia.yingyuword.R;

/**
 * 关于：应用名称和版本号（取自包信息）。
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        findViewById(R.id.about_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView versionText = (TextView) findViewById(R.id.about_version_text);
        try {
            // Flags 0 asks the package manager for no extra details; only versionName is read.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            versionText.setText(getString(R.string.about_version, versionName));
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version line keeps whatever text the layout gave it.
            e.printStackTrace();
        }
    }
}
