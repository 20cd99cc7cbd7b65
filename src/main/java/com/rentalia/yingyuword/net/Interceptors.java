/*
 * Groups the OkHttp interceptors of the network layer. HeaderInterceptor stamps User-Agent,
 * Referer and the stored session cookie onto requests. CookieSaveInterceptor records the
 * Set-Cookie value from the third-party login endpoint, and the two share that cookie through
 * UserManager. CacheInterceptor rewrites cache headers by connectivity, and LoggingInterceptor
 * logs requests, responses and timing.
 */
package com.rentalia.yingyuword.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import com.rentalia.yingyuword.user.UserManager;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.NetworkUtils;

import java.io.IOException;

final class Interceptors {

    public final static class HeaderInterceptor implements Interceptor {

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request original = chain.request();
            Request.Builder builder = original.newBuilder();
            builder.header("User-Agent", AppGlobals.userAgent);
            // Referer is set to the bare host, e.g. service.example, not a full URL.
            builder.header("Referer", original.url().host());
            // The header is added only when the stored cookie is non-empty, so requests made
            // before login carry no Cookie header.
            if (!TextUtils.isEmpty(UserManager.getInstance(AppGlobals.application).getCurrentCookie())) {
                builder.header("Cookie", UserManager.getInstance(AppGlobals.application).getCurrentCookie());
            }
            return chain.proceed(builder.build());
        }
    }

    public final static class CookieSaveInterceptor implements Interceptor {

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            Response response = chain.proceed(request);
            String url = response.request().url().toString();
            // Only responses whose final URL contains the loginByThird path update the stored
            // cookie. response.header returns just the last Set-Cookie value when several are
            // sent.
            if (url.contains("api/auth/loginByThird")) {
                String cookieInfo = response.header("Set-Cookie");
                if (!TextUtils.isEmpty(cookieInfo)) {
                    UserManager.getInstance(AppGlobals.application).setCurrentCookie(cookieInfo);
                }
            }

            return response;
        }
    }

    public final static class CacheInterceptor implements Interceptor {
        private Context context;

        public CacheInterceptor(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * Online responses are reusable for 60 seconds; offline, entries up to 31536000 seconds
         * (365 days) stale are accepted.
         */
        private static final int ONLINE_MAX_AGE = 60;
        private static final int OFFLINE_MAX_AGE = 31536000;

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            // FORCE_CACHE makes OkHttp answer only from cache, giving a 504 response when nothing
            // is cached.
            if (!NetworkUtils.isNetworkAvailable(context)) {
                request = request.newBuilder()
                        .cacheControl(CacheControl.FORCE_CACHE)
                        .build();
            }
            Response response = chain.proceed(request);
            if (NetworkUtils.isNetworkAvailable(context)) {
                response = response.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public, max-age=" + ONLINE_MAX_AGE)
                        .build();
            } else {
                response = response.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public, only-if-cached, max-stale=" + OFFLINE_MAX_AGE)
                        .build();
            }
            return response;
        }
    }

    public final static class LoggingInterceptor implements Interceptor {
        private final String tag;

        public LoggingInterceptor(String tag) {
            this.tag = tag;
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request request = chain.request();
            long t1 = System.nanoTime();
            Log.v(this.tag, String.format("Sending request %s on %s%n%s\n%s",
                    request.url(), chain.connection(), request.headers(), request.body()));
            Response response = chain.proceed(request);
            // peekBody copies the body without consuming it, so the caller still receives the
            // complete response body.
            ResponseBody responseBody = response.peekBody(Long.MAX_VALUE);
            long t2 = System.nanoTime();
            // Elapsed nanoseconds are divided by 1e6, e.g. 12,500,000 ns logs as 12.5ms.
            Log.v(this.tag, String.format("Received response for %s in %.1fms%n%s\n%s",
                    response.request().url(), (t2 - t1) / 1e6d, response.headers(), responseBody.string()));
            Log.v(this.tag, "currentThread:" + Thread.currentThread());
            return response;
        }
    }

}
