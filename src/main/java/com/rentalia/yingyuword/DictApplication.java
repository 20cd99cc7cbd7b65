/*
 * Application entry point that sets up process-wide state and starts the app's SDKs. onCreate sets
 * the debug flag and fills AppGlobals with the version, user agent and storage path, starts
 * analytics and the PhoneStateManager, and fetches the app config. A main-looper Handler then
 * waits DELAY_MS before calling launchServices. Most of that work runs only in the main process,
 * but push and Bugly setup run in every process. The session-listener methods and onTerminate use
 * the manager created in onCreate, so they depend on onCreate having run first.
 */
package com.rentalia.yingyuword;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;
import com.iflytek.cloud.SpeechUtility;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.analytics.CrashHandler;
import com.rentalia.yingyuword.audio.AudioCache;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.push.PushClickHandler;
import com.rentalia.yingyuword.push.PushMessageHandler2;
import com.rentalia.yingyuword.service.WorkService;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.AppListConfig;
import com.rentalia.yingyuword.utils.DebugUtils;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.PhoneStateManager;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.BuglyStrategy;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

public class DictApplication extends Application {
  /**
   * Wait in milliseconds between onCreate and launchServices; SDK startup happens on a later
   * main-looper message, not inside onCreate.
   */
  private static final long DELAY_MS = 1000;

  private Application app;

  /**
   * Set once in onCreate; launchServices reads it to skip main-process-only work in other
   * processes.
   */
  private boolean isMainProcess = false;

  private Handler startHandler = null;

  private PhoneStateManager sessionManager;

  @Override
  public void onCreate() {
    super.onCreate();

    app = this;

    // Runs before initAppInfo, which, like the branch below, reads DebugUtils.isDebuggable().
    DebugUtils.initDebugFlag(app);
    initAppInfo();
    isMainProcess = DeviceUtils.isMainProcess(app);

    if (DebugUtils.isDebuggable()) {
      // The current default handler is passed to CrashHandler. CrashHandler becomes the
      // process-wide default only in debuggable builds.
      Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(app, handler));
    }
    AnalyticsHelper.initAnalytics(app);

    sessionManager = PhoneStateManager.getInstance(app);

    AppListConfig.fetchAppConfig(app);

    scheduleLaunch();
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);

    // Installing in attachBaseContext runs before onCreate, so classes from secondary dex files
    // are loadable by the time onCreate starts the SDKs.
    MultiDex.install(this);
  }

  public void registerActivityCallbacks(ActivityLifecycleCallbacks callbacks) {
    registerActivityLifecycleCallbacks(callbacks);
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    sessionManager.release();
    Beta.unInit();
  }

  public void addSessionListener(PhoneStateManager.PhoneStateCallback callback) {
    sessionManager.addListener(callback);
  }

  public void removeSessionListener(PhoneStateManager.PhoneStateCallback callback) {
    sessionManager.removeListener(callback);
  }

  private void initAppInfo() {
    String userAgentHead = "YINGYUWORD (" + android.os.Build.BRAND + "/" + android.os.Build.MODEL
        + "/" + android.os.Build.PRODUCT + " Android/" + android.os.Build.VERSION.RELEASE + "/"
        + android.os.Build.VERSION.SDK_INT + ") ";

    AppGlobals.application = app;
    AppGlobals.dictApplication = this;

    // getExternalFilesDir returns null when shared storage is unavailable; the
    // NullPointerException is swallowed and no sdcard path is stored.
    if (DeviceUtils.hasExternalStorage()) {
      try {
        String path = AppGlobals.application.getExternalFilesDir(null).getAbsolutePath();
        SettingStore.setSdcardPath(app, path);
      } catch (NullPointerException e) {
        // ignore
      }
    }

    PackageInfo info = null;
    try {
      info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    AppGlobals.appName = info.versionName;
    AppGlobals.pageSize = info.versionCode;

    // The prefix already ends in a space and another is added. With channel c, version 1.3.4 and
    // code 1304, the result ends "...)  c/1.3.4/1304".
    AppGlobals.userAgent =
        userAgentHead + " " + DeviceUtils.getChannel(app) + "/" + info.versionName + "/" + info.versionCode;

    AppGlobals.debugEnabled = DebugUtils.isDebuggable();
  }

  private void scheduleLaunch() {
    // Bound to the main looper so launchServices runs on the main thread, as its note requires.
    // The callback ignores msg.what and returns true to mark the message handled.
    startHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
      @Override
      public boolean handleMessage(Message msg) {
        launchServices();
        return true;
      }
    });
    startHandler.sendEmptyMessageDelayed(300, DELAY_MS);
  }

  /*
   * Tips : 启动和App生命周期紧密耦合的各个子服务。 Make sure to call this function in main thread.
   */
  private void launchServices() {
    // Only the main process logs the launch event and starts ApiClient, speech, Weibo, the audio
    // cache, WorkService and the Logger adapter. initPush and initBugly below run in every
    // process.
    if (isMainProcess) {
      AnalyticsHelper.logEvent(app, "app_launch");

      ApiClient.setDebug(DebugUtils.isDebuggable());
      ApiClient.getInstance(app);

      // 打开讯飞语音组件
      SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APP_ID");

      WbSdk.install(this,
          new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
              "statuses_to_me_read"));


      // The audio cache is set up only when the stream-cache setting is on.
      if (SettingStore.isAudioStreamCache(app)) {
        AudioCache.getInstance(app).init();
      }

      startWorkService();
      PrettyFormatStrategy config =
          PrettyFormatStrategy.newBuilder().tag("yingyuword").build();
      // isLoggable ignores priority and tag, so Logger output passes only in debuggable builds.
      Logger.addLogAdapter(new AndroidLogAdapter(config) {
        @Override
        public boolean isLoggable(int priority, @Nullable String tag) {
          return DebugUtils.isDebuggable();
        }
      });
    }
    initPush();
    initBugly();
  }

  private void startWorkService() {
    Intent intent = new Intent(app, WorkService.class);
    // A SecurityException from startService is swallowed, so launchServices goes on to push and
    // Bugly without WorkService.
    try {
      app.startService(intent);
    } catch (SecurityException e) {
      // ignore
    }
  }

  private void initPush() {

    PushMessageHandler2 msgHandler = new PushMessageHandler2();
    PushClickHandler clickHandler = new PushClickHandler();

    final PushAgent mPushAgent = PushAgent.getInstance(app);

    // Each stored preference picks which of two values the push agent gets for sound, and below
    // for vibration. They are read only when launchServices runs.
    if (SettingStore.isAllowPushVoice(app)) {
      mPushAgent.setNotificationPlaySound(1);
    } else {
      mPushAgent.setNotificationPlaySound(2);
    }

    if (SettingStore.isAllowPushVibrate(app)) {
      mPushAgent.setNotificationPlayVibrate(1);
    } else {
      mPushAgent.setNotificationPlayVibrate(2);
    }

    // The callbacks only log the result; the device token is not stored here.
    mPushAgent.register(new IUmengRegisterCallback() {
      @Override
      public void onSuccess(String deviceToken) {
        // 注册成功会返回 deviceToken deviceToken是推送消息的唯一标志
        Log.i("PushTag", "onSuccess UMengPushToken: " + deviceToken);
      }

      @Override
      public void onFailure(String s, String s1) {
        Log.i("PushTag", "onFailure: " + s + ", " + s1);
      }
    });

    mPushAgent.setMessageHandler(msgHandler);
    mPushAgent.setNotificationClickHandler(clickHandler);

    mPushAgent.setResourcePackageName(app.getPackageName());

    if (DebugUtils.isDebuggable()) {
      Log.d("DictApplication", mPushAgent.getRegistrationId() + ":" + Build.VERSION.SDK_INT);
    }

  }

  private void initBugly() {
    // Any exception during Bugly setup is swallowed, so it never propagates out of launchServices.
    try {
      String channel = DeviceUtils.getChannel(app);
      BuglyStrategy strategy = new BuglyStrategy();
      strategy.setAppChannel(channel);
      // The yingyuword.server setting points the crash reports at that server too.
      if (System.getProperty("yingyuword.server") != null) {
        CrashReport.setServerUrl(System.getProperty("yingyuword.server"));
      }
      // The channel from DeviceUtils reaches Bugly through the strategy built above.
      Bugly.init(app, "YOUR_BUGLY_APP_ID", false, strategy);
    } catch (Exception e) {
      // ignore
    }
  }
}
