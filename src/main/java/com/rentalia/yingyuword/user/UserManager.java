package com.rentalia.yingyuword.user;

import android.content.Context;

import com.google.gson.Gson;
import com.rentalia.yingyuword.provider.SettingStore;

/**
 * The session cookie ("kkauth=...") and the signed-in user, kept in SettingStore so that both
 * outlive the process. Screens change the held UserInfo in place.
 */
public class UserManager {

    private static UserManager instance;

    private final Context context;
    private String cookie;
    private UserInfo userInfo;

    UserManager(Context context) {
        this.context = context;
        cookie = SettingStore.getKkssid(context);
        // An empty or missing stored value reads back as null, so the user starts signed out.
        userInfo = new Gson().fromJson(SettingStore.getInfo(context), UserInfo.class);
    }

    /**
     * One manager per application object, so a new application never reads through an old one.
     */
    public static synchronized UserManager getInstance(Context context) {
        // Only the application context is held, never the caller's.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new UserManager(app);
        }
        return instance;
    }

    public String getCurrentCookie() {
        return cookie;
    }

    /**
     * Written through at once, so the stored cookie always matches the held one.
     */
    public void setCurrentCookie(String cookie) {
        this.cookie = cookie;
        SettingStore.setKkssid(context, cookie);
    }

    public UserInfo getCurrentLoginUserInfo() {
        return userInfo;
    }

    public void setCurrentLoginUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        SettingStore.setInfo(context, userInfo == null ? "" : new Gson().toJson(userInfo));
    }

    public boolean isLogined() {
        // Depends on the user alone. A cookie with no user still counts as signed out.
        return userInfo != null;
    }

    public void logout() {
        setCurrentCookie("");
        setCurrentLoginUserInfo(null);
    }
}
