/*
 * Builds one shared OkHttp client and hands out cached Retrofit proxies for API interfaces.
 * getInstance lazily creates the single ApiClient, and its constructor builds the OkHttpClient
 * once. That client gets header and cookie-saving interceptors, fixed timeouts, and logging
 * interceptors when the static debug flag is set. getService reads an interface's @BaseUrl, lets
 * the yingyuword.server system property override it, and builds Retrofit over the shared client.
 * setDebug only affects logging if it is called before the first getInstance.
 */
package com.rentalia.yingyuword.net;

import android.content.Context;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import com.rentalia.yingyuword.utils.AnnotationUtils;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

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

public class ApiClient {

    private Context context;

    private OkHttpClient okHttpClient;

    private static ApiClient instance;

    /**
     * Holds one proxy per interface class and never evicts it, so a later change to
     * yingyuword.server does not reach classes already created.
     */
    private HashMap<Class, Object> serviceCache;

    private static boolean debug;

    private ApiClient(Context context) {
        this.serviceCache = new HashMap<Class, Object>();
        // Keeps only the application context, so the singleton holds no reference to a caller's
        // Activity or Service.
        this.context = context.getApplicationContext();
        initClient();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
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
        Object target = this.serviceCache.get(tClazz);
        if (target == null) {
            BaseUrl baseUrl = AnnotationUtils.getAnnotation(tClazz, BaseUrl.class);
            target = createService(tClazz, System.getProperty("yingyuword.server", baseUrl.url()));
            this.serviceCache.put(tClazz, target);
        }
        // The unchecked cast holds because each cached value came from Retrofit.create for the
        // same class that is its key.
        return (T) target;
    }

    private void initClient() {
        // Application interceptors see each call once, while the network interceptor sees every
        // network response, including redirect hops. Connect times out after 10 seconds, reads and
        // writes after 30 seconds each.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(new Interceptors.HeaderInterceptor())
                .addNetworkInterceptor(new Interceptors.CookieSaveInterceptor())
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);
        if (debug) {
            builder.addInterceptor(new Interceptors.LoggingInterceptor("App"))
                    .addNetworkInterceptor(new Interceptors.LoggingInterceptor("Network"));

            // Logs full headers and bodies under tag API, in addition to the App and Network
            // LoggingInterceptors.
            builder.addInterceptor(new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Log.d("API", "log: message:" + message);
                }
            }).setLevel(HttpLoggingInterceptor.Level.BODY));
        }

        this.okHttpClient = builder.build();
    }

    private Object createService(Class apiInterface, String apiBaseUrl) {
        // Retrofit uses the first converter that accepts a type, so scalars handles String and
        // primitive bodies and everything else falls to Gson. The RxJava2 adapter lets interface
        // methods return Observable.
        return new Retrofit.Builder()
                .client(this.okHttpClient)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .baseUrl(apiBaseUrl)
                .build()
                .create(apiInterface);
    }

    public OkHttpClient getClient() {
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
