/*
 * Starts the system package installer for an APK file. When the file lies in the app's cache
 * directory, it first loosens permissions so the installer can read the file.
 */
package com.rentalia.yingyuword.utils.a;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class ApkInstaller {
    public static void installApk(Context context, File apkFile){
        String cacheDir = context.getCacheDir().getPath();
        String fullPath = apkFile.getPath();
        // Example: cacheDir /c and file /c/dl/a.apk. Start 2 finds the slash at 2, so /c gets 755.
        // Start 3 finds the slash at 5, so /c/dl gets 755. Start 6 finds none, so /c/dl/a.apk gets
        // 644.
        if(fullPath.startsWith(cacheDir)){
            // Open up every directory below cacheDir on the way to the file, then the file itself
            int start = 0;
            while (true) {
                //Start from the end of the cacheDir
                if (start == 0) {
                    start = cacheDir.length();
                } else {
                    start++;
                }
                start = fullPath.indexOf("/", start);
                if (start == -1) {
                    chmodPath(fullPath, "644");
                    break;
                }
                chmodPath(fullPath.substring(0, start), "755");
            }
        }

        Intent installApp = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets a Context that is not an Activity start the installer.
        installApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installApp.setDataAndType(
                Uri.fromFile(apkFile),
                "application/vnd.android.package-archive"
        );
        context.startActivity(installApp);
    }

    /**
     * Runs chmod as a separate process; a failure to start it is printed and ignored.
     */
    private static void chmodPath(String path, String mode){
        try {
            Runtime.getRuntime().exec(new String[]{"chmod", mode, path});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
