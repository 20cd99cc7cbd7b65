/*
 * Stand-in for the Umeng push SDK's PushAgent, which no registry serves. There is no push service
 * here: it keeps the handlers and settings the app gives it, and registering issues this install a
 * registration id of its own (kept in preferences), reported through the app's callback.
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushAgent {

    private static PushAgent instance;

    private final SharedPreferences prefs;
    int soundMode;
    int vibrateMode;
    private UmengMessageHandler messageHandler;
    private UmengNotificationClickHandler clickHandler;

    private PushAgent(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("umeng_push_stand_in", Context.MODE_PRIVATE);
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void setNotificationPlaySound(int mode) {
        soundMode = mode;
    }

    public void setNotificationPlayVibrate(int mode) {
        vibrateMode = mode;
    }

    /**
     * The stand-in's notifications take their icon from the context they are shown with.
     */
    public void setResourcePackageName(String packageName) {
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return clickHandler;
    }

    /**
     * Empty until register has run once on this install.
     */
    public String getRegistrationId() {
        return prefs.getString("registration_id", "");
    }

    /**
     * Unlike Umeng's, this never calls onFailure: registering always succeeds.
     */
    public void register(final IUmengRegisterCallback callback) {
        if (getRegistrationId().isEmpty()) {
            prefs.edit().putString("registration_id", UUID.randomUUID().toString().replace("-", "")).apply();
        }
        final String id = getRegistrationId();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(id);
            }
        });
    }
}
