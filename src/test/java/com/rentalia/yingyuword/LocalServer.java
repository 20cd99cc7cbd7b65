package com.rentalia.yingyuword;

import com.rentalia.yingyuword.server.YingyuServer;

import java.io.IOException;

/**
 * Starts the server stand-in in-process on a free loopback port, once per class loader, and points
 * the app at it through the {@code yingyuword.server} property. ApiClient reads the property when
 * it first builds a service, so call {@link #get()} from {@code @BeforeClass}, before the app runs.
 */
public final class LocalServer {

    private static YingyuServer server;

    private LocalServer() {
    }

    public static synchronized YingyuServer get() {
        if (server == null) {
            try {
                server = YingyuServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("yingyuword.server", server.baseUrl());
        }
        return server;
    }
}
