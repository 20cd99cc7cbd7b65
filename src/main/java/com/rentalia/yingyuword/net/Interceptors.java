package com.rentalia.yingyuword.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import c.ac;
import c.ae;
import c.af;
import c.w;

import com.rentalia.yingyuword.user.UserManager;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.NetworkUtils;

import java.io.IOException;

/**
 * Groups the interceptors that ApiClient installs on its shared HTTP client.
 */
final class Interceptors {

    /**
     * Adds User-Agent, Referer and, once a login has stored one, Cookie to every outgoing request.
     */
    public final static class HeaderInterceptor implements w {

        @Override
        public ae a(w.a_2 chain) throws IOException {
            ac original = chain.a();
            ac.a_2 builder = original.f();
            builder.a("User-Agent", AppGlobals.userAgent);
            // Referer is built from the request's own URL, so each call refers to itself.
            builder.a("Referer", original.a().i());
            // An empty or null stored cookie sends no Cookie header at all, rather than an empty
            // one.
            if (!TextUtils.isEmpty(UserManager.getInstance(AppGlobals.application).getCurrentCookie())) {
                builder.a("Cookie", UserManager.getInstance(AppGlobals.application).getCurrentCookie());
            }
            return chain.a(builder.d());
        }
    }

    /**
     * Captures the session cookie only from the third-party login response; every other response
     * passes through untouched.
     */
    public final static class CookieSaveInterceptor implements w {

        @Override
        public ae a(w.a_2 chain) throws IOException {
            ac request = chain.a();
            ae response = chain.a(request);
            String url = response.a().a().toString();
            // A substring match, so any URL containing this path, query string included, also
            // counts.
            if (url.contains("api/auth/loginByThird")) {
                String cookieInfo = response.b("Set-Cookie");
                // Keeps the previous cookie when the login response carries no Set-Cookie.
                if (!TextUtils.isEmpty(cookieInfo)) {
                    UserManager.getInstance(AppGlobals.application).setCurrentCookie(cookieInfo);
                }
            }

            return response;
        }
    }

    /**
     * Rewrites caching so that fresh data is used online and stored data is used offline.
     */
    public final static class CacheInterceptor implements w {
        private Context context;

        public CacheInterceptor(Context context) {
            // Keeps the application context so that holding this interceptor cannot keep an
            // Activity alive.
            this.context = context.getApplicationContext();
        }

        /**
         * Seconds a cached response counts as fresh while online.
         */
        private static final int ONLINE_MAX_AGE = 60;
        /**
         * Seconds a stale response may still be served offline: 31536000 = 365 × 24 × 3600, one
         * year.
         */
        private static final int OFFLINE_MAX_AGE = 31536000;

        @Override
        public ae a(w.a_2 chain) throws IOException {
            ac request = chain.a();
            // Offline, the request is rebuilt with a cache directive before it is sent.
            if (!NetworkUtils.isNetworkAvailable(context)) {
                request = request.f()
                        .a(c.d_2.b)
                        .d();
            }
            ae response = chain.a(request);
            // Connectivity is checked again after the call, so a change during the request picks
            // the other branch.
            if (NetworkUtils.isNetworkAvailable(context)) {
                response.i()
                        .b("Pragma")
                        .a("Cache-Control", "public, max-age=" + ONLINE_MAX_AGE)
                        .a();
            } else {
                response.i()
                        .b("Pragma")
                        .a("Cache-Control", "public, only-if-cached, max-stale=" + OFFLINE_MAX_AGE)
                        .a();
            }
            return response;
        }
    }

    /**
     * Logs each request and response with the round-trip time; ApiClient installs it only in debug
     * builds.
     */
    public final static class LoggingInterceptor implements w {
        private final String tag;

        public LoggingInterceptor(String tag) {
            this.tag = tag;
        }

        @Override
        public ae a(w.a_2 chain) throws IOException {
            ac request = chain.a();
            long t1 = System.nanoTime();
            Log.v(this.tag, String.format("Sending request %s on %s%n%s\n%s",
                    request.a(), chain.b(), request.c(), request.d()));
            ae response = chain.a(request);
            // The byte limit of Long.MAX_VALUE means the whole body is read for the log line.
            af responseBody = response.a(Long.MAX_VALUE);
            long t2 = System.nanoTime();
            // (t2 - t1) / 1e6 turns nanoseconds into milliseconds, for example 2500000 ns gives
            // 2.5ms.
            Log.v(this.tag, String.format("Received response for %s in %.1fms%n%s\n%s",
                    response.a().a(), (t2 - t1) / 1e6d, response.g(), responseBody.g()));
            Log.v(this.tag, "currentThread:" + Thread.currentThread());
            return response;
        }
    }

}
