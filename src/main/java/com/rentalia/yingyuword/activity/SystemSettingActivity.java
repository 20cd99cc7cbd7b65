package com.rentalia.yingyuword.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.view.DictAlertDialog;

/**
 * Started once a day by WorkService. The study reminder and the push messages are notifications,
 * so when the system does not let the app post them, this asks the user to turn them on in the
 * system settings; otherwise it closes at once.
 */
public class SystemSettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            finish();
            return;
        }
        final DictAlertDialog dialog = new DictAlertDialog(this);
        dialog.setTitle(R.string.system_setting_notification_hint);
        dialog.setCancelButtonText(R.string.no);
        dialog.setOkButtonText(R.string.yes);
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before finish, so its window is not left on a finishing
                // activity.
                DeviceUtils.openNotificationSettings(SystemSettingActivity.this);
                dialog.dismiss();
                finish();
            }
        });
        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        // Back or a tap outside cancels the dialog. The screen then closes as with No, without
        // opening the settings.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                finish();
            }
        });
        // Each of the three ways out ends in finish, so this screen never stays open behind the
        // settings.
        dialog.show();
    }
}
