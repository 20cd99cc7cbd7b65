/*
 * Logs an analytics event that describes the app's signing certificates. The package name and the
 * debuggable flag form a header, and each signature with a non-empty MD5 hex of its bytes appends
 * ' [md5: appName]', giving for example 'pkg(Debug: false) [<md5>: <appName>]'.
 */
package com.rentalia.yingyuword.service;

import android.content.Context;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.utils.DebugUtils;
import com.rentalia.yingyuword.utils.SignatureUtil;
import com.rentalia.yingyuword.utils.a.PackageInfoUtil;

public class PackageSignatureReporter {
    public static void reportPackageSignature(Context context) {
        String pkgName = context.getPackageName();
        Signature[] sigs = SignatureUtil.getPackageSignatures(context, pkgName);
        // A null or empty array ends the method before the app name is looked up, so no event is
        // logged.
        if (null == sigs || sigs.length == 0) {
            return;
        }

        String appName = PackageInfoUtil.getAppName(context, pkgName);
        String signature = pkgName + "(Debug: " + DebugUtils.isDebuggable() + ")";
        for (int i = 0; i < sigs.length; i++) {
            byte[] cert = sigs[i].toByteArray();
            String md5 = SignatureUtil.md5Hex(cert);
            if (!TextUtils.isEmpty(md5)) {
                signature += " [" + md5 + ": " + appName + "]";
            }
        }

        AnalyticsHelper.logEventWithParam(context, "package_signature4", "package_info", signature);
    }
}
