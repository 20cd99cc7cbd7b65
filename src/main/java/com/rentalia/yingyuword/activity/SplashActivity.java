/*
 * Gates start-up on runtime permissions, then shows a first-launch guide or a splash view while a
 * background thread brings the bundled dictionary database up to date. A MSG_NEXT message runs
 * showSplash, which adds the view and starts DictionaryUpdateThread. That thread copies the
 * database from assets when it is missing or when its checksum differs from the number in
 * dictionary.info, then checks the copy's CRC. Status returns as messages to SplashHandler on the
 * main thread, which updates whichever view exists and sets updateFailed. That flag also decides
 * whether back closes the screen.
 */
package com.rentalia.yingyuword.activity;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.dictdb.DictDatabase;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.DebugUtils;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.FileCrcUtils;
import com.rentalia.yingyuword.view.SplashGuildView;
import com.rentalia.yingyuword.view.SplashView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

public class SplashActivity extends BaseActivity
        implements EasyPermissions.PermissionCallbacks,
        EasyPermissions.RationaleCallbacks {

    /* Delay before the splash content is shown. */
    private static final long SPLASH_DELAY_MS = 300L;

    /* Write the external storage and read the phone state. */
    private static final int REQUEST_CODE_PERMISSIONS = 100;

    /**
     * Message codes for SplashHandler: 1 to 3 report failures, 4 and 5 bracket the database
     * install, and 6 starts the splash.
     */
    private static final int MSG_SDCARD_NOT_FOUND = 1;

    private static final int MSG_SDCARD_FULL = 2;

    private static final int MSG_SDCARD_REBOOT = 3;

    private static final int MSG_UPDATE_START = 4;

    private static final int MSG_UPDATE_COMPLETE = 5;

    private static final int MSG_NEXT = 6;

    /**
     * Preferences file and key holding the first-launch flag, read by isFirstLaunch and written by
     * setFirstLaunch.
     */
    private static final String PREFS_NAME = "share";

    private static final String PREF_KEY_IS_FIRST = "isFirst";

    /**
     * Asset holding the expected checksum of the database as decimal text, parsed by
     * readVersionFromAsset.
     */
    private static final String DICT_INFO_FILE_NAME = "dictionary.info";

    /**
     * Asset copied out by installDictionary; also used as the key in the install map.
     */
    private static final String DICT_BASICS_FILE_NAME = "dictionary_basics.db";

    private TextView skipView;

    private ViewGroup splashContainer;

    private ViewGroup contentView;

    private LinearLayout lineSplashContainer;

    private SplashGuildView guildView;

    private SplashView splashView;

    /**
     * Created in onCreate on the main thread, so messages sent from the update thread are handled
     * on the main thread and may touch views.
     */
    private SplashHandler handler;

    /**
     * Set only by the three failure cases in SplashHandler; read when MSG_UPDATE_COMPLETE is
     * handled and by onBackPressed.
     */
    private boolean updateFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        contentView = (ViewGroup) findViewById(R.id.content_view);
        splashContainer = (ViewGroup) findViewById(R.id.splash_container);
        lineSplashContainer = (LinearLayout) findViewById(R.id.line_splash_container);
        skipView = (TextView) findViewById(R.id.skip_view);

        // Must exist before any sendEmptyMessage below or in the permission callbacks.
        handler = new SplashHandler();

        // Without the storage requirement only the phone state permission is requested.
        if (DeviceUtils.isScopedStorage()) {
            // Already granted: MSG_NEXT is posted after SPLASH_DELAY_MS, and the cache directories
            // are created now, before that message runs showSplash.
            if (hasPhoneStatePermission()) {
                handler.sendEmptyMessageDelayed(MSG_NEXT, SPLASH_DELAY_MS);
                // Create the directories if they do not exist.
                createAppDirectories();
            } else {
                // The result comes back through onRequestPermissionsResult into
                // onPermissionsGranted or onPermissionsDenied, which either post MSG_NEXT or close
                // the activity.
                EasyPermissions.requestPermissions(this,
                        getString(R.string.rationale_permissions_storage),
                        REQUEST_CODE_PERMISSIONS, Manifest.permission.READ_PHONE_STATE);
            }
        } else {
            if (hasStorageAndPhonePermissions()) {
                handler.sendEmptyMessageDelayed(MSG_NEXT, SPLASH_DELAY_MS);
                //  Create the directories if they do not exist.
                createAppDirectories();
            } else {
                EasyPermissions.requestPermissions(this,
                        getString(R.string.rationale_permissions_storage),
                        REQUEST_CODE_PERMISSIONS,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while loading and after a successful update; it only leaves once a
        // failure message has set updateFailed.
        if (updateFailed) {
            super.onBackPressed();
        }
    }

    private void showSplash() {
        // The flag is cleared before the guide is added, so later launches get the plain splash
        // view even if this one is interrupted. Only one of guildView and splashView is assigned
        // per activity instance.
        if (isFirstLaunch(this)) {
            setFirstLaunch(false);
            guildView = new SplashGuildView(this);
            contentView.addView(guildView);
        } else {
            splashView = new SplashView(this);
            contentView.addView(splashView);
        }

        // With no external storage, the failure and completion messages are queued in that order,
        // so updateFailed is already true when MSG_UPDATE_COMPLETE is handled; no install thread
        // is started.
        if (!DeviceUtils.hasExternalStorage()) {
            // The sd card is not available.
            handler.sendEmptyMessage(MSG_SDCARD_NOT_FOUND);
            handler.sendEmptyMessage(MSG_UPDATE_COMPLETE);

            // Report this exception that the sd card not found.
            AnalyticsHelper.logEventWithParam(SplashActivity.this,
                    "splash_update_database",
                    "splash_key_result",
                    Environment.getExternalStorageState());
        } else {
            // The sd card exists and update the dictionary database in this case.
            new DictionaryUpdateThread().start();
        }
    }

    private boolean hasStorageAndPhonePermissions() {
        return EasyPermissions.hasPermissions(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    private boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private boolean hasPhoneStatePermission() {
        return EasyPermissions.hasPermissions(this, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Forwarding to EasyPermissions is what turns the system result into the onPermissionsGranted
     * and onPermissionsDenied callbacks below.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // Proceeds only when phone state is granted and storage is either granted or not needed
        // under scoped storage. Example: on a non-scoped device where the user allows phone state
        // but refuses storage, neither branch posts MSG_NEXT, and onPermissionsDenied then closes
        // the activity.
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (hasPhoneStatePermission()) {
                if (hasStoragePermission()) {
                    // Sent without delay here, unlike onCreate's already-granted path, which waits
                    // SPLASH_DELAY_MS.
                    handler.sendEmptyMessage(MSG_NEXT);
                    // Create the directories if they do not exist.
                    createAppDirectories();
                } else {
                    if (DeviceUtils.isScopedStorage()) {
                        handler.sendEmptyMessage(MSG_NEXT);
                        // Create the directories if they do not exist.
                        createAppDirectories();
                    }
                }
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            // The loop stops at the first storage or phone-state entry, so at most one toast is
            // shown and finish is called once.
            for (String perm : perms) {
                // A storage or phone-state denial shows a toast and closes the activity.
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(perm)) {
                    DeviceUtils.handleStoragePermissionDenied(this);
                    Toast.makeText(this, R.string.rationale_permissions_storage_deny, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                } else if (Manifest.permission.READ_PHONE_STATE.equals(perm)) {
                    Toast.makeText(this, R.string.rationale_permissions_read_phone_state_deny, Toast.LENGTH_LONG).show();
                    finish();
                    break;
                }
            }
        }
    }

    /**
     * Creates the cache root and its fixed subdirectories only when absent, so the repeated calls
     * from onCreate, the permission callback and the update thread do nothing further once they
     * exist.
     */
    private void createAppDirectories() {
        String appCacheDir = AppGlobals.getCacheDirPath();

        File dirFile = new File(appCacheDir);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        dirFile = new File(appCacheDir, "dict/");
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        dirFile = new File(appCacheDir, "download/");
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        dirFile = new File(appCacheDir, "voice/");
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        dirFile = new File(appCacheDir, "crash/");
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        dirFile = new File(appCacheDir, "image/");
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        dirFile = new File(appCacheDir, "media/");
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }

        dirFile = new File(appCacheDir, "share/");
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
    }

    /**
     * Returns true when the key has never been written; static, so it needs only a Context.
     */
    public static boolean isFirstLaunch(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_KEY_IS_FIRST, true);
    }

    private void setFirstLaunch(boolean flag) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREF_KEY_IS_FIRST, flag);
        // apply writes to disk asynchronously, but the in-memory value changes at once, so a
        // following isFirstLaunch already returns false.
        editor.apply();
    }

    /**
     * Each failure case sets updateFailed before changing the view text, and MSG_UPDATE_COMPLETE
     * is always sent after any failure message, so the completion case sees the failure.
     */
    private class SplashHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MSG_SDCARD_NOT_FOUND:
                    updateFailed = true;

                    if (guildView != null) {
                        guildView.setFailedPrompt(R.string.splash_open_failed);
                        guildView.setFailedReason(R.string.splash_sdcard_notfound);
                    } else if (splashView != null) {
                        splashView.setFailedPrompt(R.string.splash_open_failed);
                        splashView.setFailedReason(R.string.splash_sdcard_notfound);
                    }
                    break;

                case MSG_SDCARD_FULL:
                    updateFailed = true;

                    if (guildView != null) {
                        guildView.setFailedPrompt(R.string.splash_update_failed);
                        guildView.setFailedReason(R.string.splash_sdcard_full);
                    } else if (splashView != null) {
                        splashView.setFailedPrompt(R.string.splash_update_failed);
                        splashView.setFailedReason(R.string.splash_sdcard_full);
                    }
                    break;

                case MSG_SDCARD_REBOOT:
                    updateFailed = true;

                    if (guildView != null) {
                        guildView.setFailedPrompt(R.string.splash_update_failed);
                        guildView.setFailedReason(R.string.splash_sdcard_reboot);
                    } else if (splashView != null) {
                        splashView.setFailedPrompt(R.string.splash_update_failed);
                        splashView.setFailedReason(R.string.splash_sdcard_reboot);
                    }
                    break;

                case MSG_UPDATE_START:
                    if (guildView != null) {
                        guildView.retryUpdate();
                    } else if (splashView != null) {
                        splashView.setIsUpdating(true);
                    }
                    break;

                // The splash view has updating switched off, gets the result and is marked ready;
                // the guide view only gets the result.
                case MSG_UPDATE_COMPLETE:
                    if (guildView != null) {
                        guildView.setUpdateComplete(updateFailed);
                    } else if (splashView != null) {
                        splashView.setIsUpdating(false);
                        splashView.setUpdateComplete(updateFailed);
                        splashView.markReady();
                    }
                    break;

                case MSG_NEXT:
                    showSplash();
                    break;

                default:
                    // Any other code is treated as a programming error.
                    DebugUtils.assertUnreachableWithCode(msg.what);
                    break;
            }
        }
    }

    private class DictionaryUpdateThread extends Thread {
        @Override
        public void run() {

            DeviceUtils.sleep(500);

            createAppDirectories();

            // Maps asset name to destination path; it stays empty when the installed database
            // already matches.
            Map<String, String> installTargets = new HashMap<>();
            long inAssetVersion;
            long inFilesVersion;

            DictDatabase database = DictDatabase.getInstance();
            // Example: if getDbChecksum returns 100 and dictionary.info holds 101, the database is
            // closed before its file is replaced, and the basics asset is queued. A missing file
            // is queued without any comparison.
            if (database.databaseFileExists()) {
                inFilesVersion = database.getDbChecksum();
                inAssetVersion = readVersionFromAsset(DICT_INFO_FILE_NAME);
                if (inFilesVersion != inAssetVersion) {
                    database.close();
                    final String file = database.getDictDir() + database.getDbFileName();
                    installTargets.put(DICT_BASICS_FILE_NAME, file);
                }
            } else {
                final String file = database.getDictDir() + database.getDbFileName();
                installTargets.put(DICT_BASICS_FILE_NAME, file);
            }

            // MSG_UPDATE_COMPLETE below is sent whether or not the install succeeded; any failure
            // has already sent its own message first.
            if (installTargets.size() > 0) {
                // The dictionary update started.
                handler.sendEmptyMessage(MSG_UPDATE_START);

                // Install the dictionary database files from assets.
                installDictionaries(installTargets);
            }

            // The dictionary update complete.
            handler.sendEmptyMessage(MSG_UPDATE_COMPLETE);
        }

        /**
         * Reads the whole asset into a buffer sized by available() and parses the text as a
         * base-10 long, so an asset holding the text 42 gives 42. A read failure is reported with
         * this method's file and line, taken from a new Throwable's top stack frame, and yields 0.
         */
        private long readVersionFromAsset(String filename) {
            byte[] buffer;
            try {
                InputStream inputStream = getAssets().open(filename);
                int size = inputStream.available();
                buffer = new byte[size];
                inputStream.read(buffer);
                inputStream.close();
            } catch (Exception e) {
                StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
                AnalyticsHelper.reportErrorWithKey(stackTraceElement.getFileName()
                                + ":" + stackTraceElement.getLineNumber(), e.toString(),
                        "error_report_activity",
                        "error_report_activity_key");
                return 0L;
            }
            return Long.parseLong(new String(buffer));
        }

        private boolean installDictionaries(Map<String, String> targets) {
            // 64 MiB, which is 67,108,864 bytes. Example: 50 MiB free is 52,428,800 bytes, below
            // the threshold, so MSG_SDCARD_FULL is sent and nothing is copied.
            int threshold = 64 * 1024 * 1024;
            long free = DeviceUtils.getAvailableSpace(SplashActivity.this);
            if (free < threshold) {
                // The free space of sd card is less than 64 MB.
                handler.sendEmptyMessage(MSG_SDCARD_FULL);
                AnalyticsHelper.logEventWithParam(SplashActivity.this,
                        "splash_update_database",
                        "splash_key_result",
                        "splash_value_sdcard_full");

                return false;
            }

            // Each target is tried at most twice. After a first failure the method returns false
            // whatever the retry gives, later entries are skipped, and only a failed retry also
            // sends MSG_SDCARD_REBOOT; the success event is logged only when every entry installs.
            for (String str : targets.keySet()) {
                final String target = targets.get(str);
                if (!installDictionary(str, target)) {
                    // Try once more before giving up.
                    if (!installDictionary(str, target)) {
                        handler.sendEmptyMessage(MSG_SDCARD_REBOOT);
                    }
                    return false;
                }
            }

            AnalyticsHelper.logEventWithParam(SplashActivity.this,
                    "splash_update_database",
                    "splash_key_result",
                    "splash_value_succ");

            return true;
        }

        private boolean installDictionary(String assetName, String target) {
            // The old file is removed first; if a plain delete fails, deleteFileSafely is tried,
            // and if that also fails the install gives up without copying.
            File file = new File(target);
            if (file.exists()) {
                boolean isDeleted = file.delete();
                if (!isDeleted) {
                    if (!deleteFileSafely(file)) {
                        AnalyticsHelper.logEventWithParam(SplashActivity.this,
                                "splash_update_database",
                                "splash_key_result",
                                "splash_value_update_delete_error");

                        return false;
                    }
                }
            }

            try {
                // Copies through a 256 KB input buffer and a 64 KB output buffer in 64 KB chunks;
                // read returns -1 at the end of the stream, which ends the loop.
                BufferedInputStream bufferedInputStream =
                        new BufferedInputStream(getAssets().open(assetName), 256 * 1024);

                BufferedOutputStream bufferedOutputStream =
                        new BufferedOutputStream(new FileOutputStream(file), 64 * 1024);

                byte[] buffer = new byte[64 * 1024];
                int count;
                while ((count = bufferedInputStream.read(buffer)) > 0) {
                    bufferedOutputStream.write(buffer, 0, count);
                }

                bufferedInputStream.close();
                bufferedOutputStream.close();
            } catch (Exception e) {
                // Cannot write the database file and report the exception.
                AnalyticsHelper.logEventWithParam(SplashActivity.this,
                        "splash_update_database",
                        "splash_key_result",
                        "splash_value_update_exception");

                StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
                AnalyticsHelper.reportErrorWithKey(stackTraceElement.getFileName()
                                + ":" + stackTraceElement.getLineNumber(), e.toString(),
                        "error_report_activity",
                        "error_report_activity_key");

                // The partly written file is deleted so no incomplete copy is left at the target
                // path.
                file.delete();
                return false;
            }

            // The copy is kept only if its CRC equals the number stored in dictionary.info for the
            // basics asset; a mismatch deletes it and returns false, which makes
            // installDictionaries retry once.
            long crcVersion = FileCrcUtils.computeFileCrc(target);
            long assetsVersion =
                    readVersionFromAsset(assetName.equals(DICT_BASICS_FILE_NAME) ? DICT_INFO_FILE_NAME : "");
            if (crcVersion != assetsVersion) {
                AnalyticsHelper.logEventWithParam(SplashActivity.this,
                        "splash_update_database",
                        "splash_key_result",
                        "splash_value_update_crc_error");

                File target2 = new File(target);
                target2.delete();
                return false;
            }

            return true;
        }

        public boolean deleteFileSafely(File file) {
            // Moves the file to a sibling path named by the current time in milliseconds and
            // deletes it there; false means either the rename or the delete failed.
            String filePath = file.getParent() + File.separator + System.currentTimeMillis();
            File to = new File(filePath);
            if (!file.renameTo(to)) {
                return false;
            }

            return to.delete();
        }
    }
}
