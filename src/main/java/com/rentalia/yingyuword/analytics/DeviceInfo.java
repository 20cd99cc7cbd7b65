package com.rentalia.yingyuword.analytics;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import com.rentalia.yingyuword.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes this device for the debug log written by AnalyticsHelper.initAnalytics, so a debug
 * session can be found among the analytics devices.
 */
public class DeviceInfo {

    public static String getDeviceInfo(Application app) {
        JSONObject json = new JSONObject();
        try {
            // ANDROID_ID can be null, and JSONObject.put with a null value drops the key instead
            // of storing null.
            json.put("device_id", Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
            json.put("model", Build.MANUFACTURER + " " + Build.MODEL);
            json.put("os", Build.VERSION.RELEASE + "(R" + Build.VERSION.SDK_INT + ")");
            json.put("channel", DeviceUtils.getChannel(app));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
