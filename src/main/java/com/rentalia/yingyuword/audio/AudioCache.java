/*
 * Wraps an HTTP proxy cache server that stores streamed media on disk, and shares one instance
 * through getInstance. Callers must call init before getProxyUrl, because the proxy is only built
 * there. release shuts the server down and clears the shared instance, so the next getInstance
 * builds a new object that needs init again.
 */
package com.rentalia.yingyuword.audio;

import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;
import com.rentalia.yingyuword.utils.AppGlobals;

import java.io.File;

public class AudioCache {

    private Context context;
    private HttpProxyCacheServer proxy;
    private boolean initialized;
    /**
     * 128 * 1024 * 1024 = 134,217,728 bytes (128 MiB), the limit handed to the proxy's disk cache.
     */
    private final long maxCacheSize = 128 * 1024 * 1024;
    private static AudioCache instance;

    public static AudioCache getInstance(Context context) {
        if (instance == null) {
            instance = new AudioCache(context);
        }
        return instance;
    }

    public AudioCache(Context context) {
        // Keeps the application context rather than the caller's, so the shared instance does not
        // hold on to an activity.
        this.context = context.getApplicationContext();
        initialized = false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void init() {
        HttpProxyCacheServer.Builder builder = new HttpProxyCacheServer.Builder(context);
        // Cached files go in the "media/" folder of the app cache directory, the same folder
        // MediaDownloader writes finished media into.
        builder.cacheDirectory(new File(AppGlobals.getCacheDirPath(), "media/"));
        builder.maxCacheSize(maxCacheSize);
        proxy = builder.build();
        initialized = true;
    }

    public String getProxyUrl(String url) {
        // Needs init to have run first; until then proxy is null.
        return proxy.getProxyUrl(url);
    }

    public void release() {
        // Also needs init to have run first, since proxy is null until then.
        proxy.shutdown();
        initialized = false;
        instance = null;
    }
}
