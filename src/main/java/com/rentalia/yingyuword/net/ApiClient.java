package com.rentalia.yingyuword.net;

import android.content.Context;
import android.util.Log;

import c.z;

import com.rentalia.yingyuword.utils.AnnotationUtils;

import d.a.a.h;
import d.n;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Process-wide holder of one HTTP client and one cached proxy per API interface.
 */
public class ApiClient {

    private Context context;

    private z okHttpClient;

    private static ApiClient instance;

    private HashMap<Class, Object> serviceCache;

    /**
     * Read only when the client is built, so it must be set before the first getInstance call.
     */
    private static boolean debug;

    private ApiClient(Context context) {
        this.serviceCache = new HashMap<Class, Object>();
        this.context = context.getApplicationContext();
        initClient();
    }

    /**
     * Not synchronized: first calls from two threads can each build an instance.
     */
    public static ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    public static void setDebug(boolean debug) {
        ApiClient.debug = debug;
    }

    /**
     * 获取一个retrofit创建的API对象，支持缓存，每个APIInterface接口返回一个唯一的API实例。
     */
    public <T> T getService(final Class<T> tClazz) {
        // The HashMap is unsynchronized; concurrent first calls for one class can build two
        // proxies.
        Object target = this.serviceCache.get(tClazz);
        if (target == null) {
            // The interface must carry @BaseUrl; without it baseUrl is null and the next line
            // throws.
            BaseUrl baseUrl = AnnotationUtils.getAnnotation(tClazz, BaseUrl.class);
            target = createService(tClazz, System.getProperty("yingyuword.server", baseUrl.url()));
            this.serviceCache.put(tClazz, target);
        }
        return (T) target;
    }

    private void initClient() {
        // Timeouts are 10 s for the first setting and 30 s for each of the other two.
        z.a_2 builder = new z.a_2()
                .a(new Interceptors.HeaderInterceptor())
                .b(new Interceptors.CookieSaveInterceptor())
                .b(10, TimeUnit.SECONDS)
                .c(30, TimeUnit.SECONDS)
                .d(30, TimeUnit.SECONDS);
        // Logging is added only in debug builds, so release traffic is never written to the log.
        if (debug) {
            builder.a(new Interceptors.LoggingInterceptor("App"))
                    .b(new Interceptors.LoggingInterceptor("Network"));

            builder.a(new c.b.a_2(new c.b.a_2.b_2() {
                @Override
                public void a(String message) {
                    Log.d("API", "log: message:" + message);
                }
            }).a(c.b.a_2.a_3.BODY));
        }

        // Built once; every service created afterwards shares this client and its interceptors.
        this.okHttpClient = builder.c();
    }

    /**
     * Builds a proxy for the interface against the given base URL.
     */
    private Object createService(Class apiInterface, String apiBaseUrl) {
        return new n.a_2()
                .a(this.okHttpClient)
                .a(d.b.b.c_2.a())
                .a(d.b.a.a_2.a())
                .a(h.a())
                .a(apiBaseUrl)
                .c()
                .a(apiInterface);
    }

    public z getClient() {
        return okHttpClient;
    }

    private HostnameVerifier createHostnameVerifier() {
        return new HostnameVerifier() {

            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return true;
            }
        };
    }

    private static SSLSocketFactory getSslSocketFactory() {
        return createTrustAllSslSocketFactory();
    }

    private static SSLSocketFactory createTrustAllSslSocketFactory() {
        TrustManager[] trustAllCerts = new TrustManager[]{
                new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[]{};
                    }
                }
        };

        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sslContext != null ? sslContext.getSocketFactory() : null;
    }
}
