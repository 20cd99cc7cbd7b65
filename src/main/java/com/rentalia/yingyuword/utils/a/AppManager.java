/*
 * Opens the system uninstall prompt for a package through ACTION_DELETE with a package: Uri, or
 * starts a package through its launch intent.
 */
package com.rentalia.yingyuword.utils.a;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**APP管理类，可对APP执行卸载，启动的操作*/
public class AppManager {

    /**
     * 卸载应用
     * @param packageName 应用包名
     */
    public static void uninstall(Context context, String packageName){

        Uri packageURI = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        context.startActivity(uninstallIntent);
    }

    /**
     * 启动APP
     * @param packageName APP包名
     */
    public static void launch(Context context, String packageName){
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        context.startActivity(intent);
    }

}
