/*
 * Keeps the speech praise config in a static in-memory field, filled first from a cached JSON copy
 * in PreferenceStore or, failing that, from SpeechPraiseLoader's default. load then asks the
 * server at most once per four hours; a response is kept only if its status is 200 and its version
 * is above the saved one, and then the version and JSON are saved, the memory copy is replaced and
 * each audio file not yet cached is downloaded. The version and last-check time live in a separate
 * voice_config SharedPreferences file.
 */
package com.rentalia.yingyuword.speech;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.rentalia.yingyuword.download.MediaDownloader;
import com.rentalia.yingyuword.entity.SpeechPraiseConfig;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.PreferenceStore;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.SpeechPraiseLoader;

import java.util.List;

public class SpeechConfigLoader {

    private static final String CONFIG_CACHE_KEY = "speech_config_cache";

    private static final String PREFS_NAME = "voice_config";
    private static final String VERSION_KEY = "version_name";
    private static final String CHECK_TIME_KEY = "version_check_time";
    private static final int DEFAULT_VERSION = 1;


    /**
     * Null until load runs; replaced by load and by an accepted remote fetch.
     */
    private static SpeechPraiseConfig cachedConfig;//全局缓存数据

    public static void load(final Context context) {

        //1、先加载缓存
        if (!loadFromCache(context)) {
            //没加载到缓存，加载默认语音包
            loadDefault(context);
        }

        //2、从服务器获取语音包
        long checkTime = getLastCheckTime(context);
        // The check time is saved before the request, so a failed request still waits the full
        // interval. 1000*60*60*4 is 14,400,000 ms, four hours; with no saved time the stored 0
        // makes the first call fetch.
        long now = System.currentTimeMillis();
        if (now - checkTime > 1000 * 60 * 60 * 4) {//校验时间超过4小时才尝试检查更新
            saveCheckTime(context, now);
            fetchRemote(context);
        }
    }

    /**
     * 从内存获取配置数据
     */
    public static SpeechPraiseConfig getConfig2() {
        return cachedConfig;
    }

    /**
     * 先加载缓存数据
     */
    private static boolean loadFromCache(Context context) {
        // Cached JSON that parses but lacks status 200 still replaces cachedConfig, yet returns
        // false, so loadDefault then overwrites it.
        String json = PreferenceStore.getInstance(context).getString(CONFIG_CACHE_KEY);
        if (!TextUtils.isEmpty(json)) {
            cachedConfig = new Gson().fromJson(json,SpeechPraiseConfig.class);
            if (cachedConfig.getStatus() == 200) {
                return true;
            }
        }
        return false;
    }

    /**
     * 加载默认语音包
     */
    private static void loadDefault(Context context) {
        cachedConfig = SpeechPraiseLoader.loadConfig(context);
    }

    /**
     * 从服务器获取语音包
     */
    private static void fetchRemote(final Context context) {
        ApiClient.getInstance(context)
                .getService(YingyuApi.class)
                .getConfig()
                .filter(new Predicate<SpeechPraiseConfig>() {
                    @Override
                    public boolean test(SpeechPraiseConfig config) throws Exception {
                        // Versions equal to or below the saved one are dropped, so with the
                        // default saved version of 1 a server version must be at least 2. An
                        // exception thrown here ends the stream in the empty error handler.
                        return config.getStatus() == 200 && config.getData().getVersion() > getSavedVersion(context);
                    }
                })
                .doOnNext(new Consumer<SpeechPraiseConfig>() {
                    // Persists the version and full JSON before the subscriber updates memory, so
                    // the next load starts from this copy through loadFromCache.
                    @Override
                    public void accept(SpeechPraiseConfig config) throws Exception {
                        //保存版本信息
                        saveVersion(context, config.getData().getVersion());
                        //保存缓存数据
                        PreferenceStore.getInstance(context).putString(CONFIG_CACHE_KEY, new Gson().toJson(config));

                    }
                })
                .compose(RxSchedulers.<SpeechPraiseConfig>getSingleTransformer())
                .subscribe(new Consumer<SpeechPraiseConfig>() {
                    @Override
                    public void accept(SpeechPraiseConfig config) throws Exception {
                        //更新内存数据
                        cachedConfig = config;
                        //缓存音频文件
                        cacheAudio(config.getData().getConfig());
                    }
                }, new Consumer<Throwable>() {
                    // Errors, including network failures, are swallowed; the current config stays
                    // in use until the next check.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    /**
     * 提前下载文件
     */
    private static void cacheAudio(List<SpeechPraiseConfig.SpeechPraise> list) {
        // Null or empty lists skip downloading; entries with an empty audio value or an already
        // cached file are skipped, the rest are downloaded through the application context in
        // AppGlobals.
        if (list != null && !list.isEmpty()) {
            for (SpeechPraiseConfig.SpeechPraise praise : list
                    ) {
                if (!TextUtils.isEmpty(praise.getAudio()) && !MediaDownloader.isCached(praise.getAudio())) {
                    MediaDownloader.download(AppGlobals.application, praise.getAudio());
                }
            }
        }

    }

    /**
     * Returns 1 when no version has been saved.
     */
    public static int getSavedVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getInt(VERSION_KEY, DEFAULT_VERSION);
    }

    /**
     * apply writes to disk asynchronously, while the in-memory SharedPreferences value updates at
     * once.
     */
    public static void saveVersion(Context context, int versionName) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(VERSION_KEY, versionName);
        editor.apply();
    }

    /**
     * Returns 0 when nothing is saved, which makes the four-hour check in load pass.
     */
    public static long getLastCheckTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.getLong(CHECK_TIME_KEY, 0);
    }


    public static void saveCheckTime(Context context, long value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(CHECK_TIME_KEY, value);
        editor.apply();
    }

}
