package com.rentalia.yingyuword;

import android.content.Context;

import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.server.YingyuServer;
import com.rentalia.yingyuword.user.UserManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the server stand-in in-process on a free loopback port, once per class loader, and points
 * the app at it through the {@code yingyuword.server} property. ApiClient reads the property when
 * it first builds a service, so call {@link #get()} from {@code @BeforeClass}, before the app runs.
 */
public final class LocalServer {

    /**
     * Started on first use and kept for the class loader's lifetime; nothing here stops it.
     */
    private static YingyuServer server;

    private LocalServer() {
    }

    /**
     * Synchronized so that concurrent first calls start only one server.
     */
    public static synchronized YingyuServer get() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port; baseUrl() reports the port it chose.
                server = YingyuServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        // Each Robolectric sandbox (another graphics mode, say) has its own server: point the
        // property back at this one.
        System.setProperty("yingyuword.server", server.baseUrl());
        return server;
    }

    /** Signs a new QQ user in through the app's own API and keeps it in UserManager, as LoginActivity does. */
    public static UserManager login(Context context) {
        get();
        YingyuApi api = ApiClient.getInstance(context).getService(YingyuApi.class);
        Map<String, String> form = new HashMap<>();
        form.put("thirdType", "qq");
        // The nanoTime suffix gives each call a new third-party id, so each login is a new user.
        form.put("thirdUserId", "qq-" + System.nanoTime());
        form.put("accessToken", "qq-token");
        form.put("app", "yingyuword");
        // Blocks until the login answers, so the user info below is fetched only after the login
        // is done.
        api.loginByThird(form).blockingFirst();
        UserManager users = UserManager.getInstance(context);
        users.setCurrentLoginUserInfo(api.getUserInfo().blockingFirst().getData());
        return users;
    }
}
