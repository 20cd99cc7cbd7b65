/*
 * Holds two independent helpers: one reads the signing certificates of an installed package, the
 * other turns bytes into a lowercase MD5 hex string. Both report failures to AnalyticsHelper with
 * a file and line location, then return null.
 */
package com.rentalia.yingyuword.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.rentalia.yingyuword.analytics.AnalyticsHelper;

import java.security.MessageDigest;

/** 签名工具 */
public class SignatureUtil {

    public static Signature[] getPackageSignatures(Context context, String packageName) {

        // An empty or null package name returns null without asking the PackageManager.
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (pi != null) {
                return pi.signatures;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Frame 0 of a new Throwable is this method at this point, so the report names this
            // file and line.
            StackTraceElement element = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }
        return null;
    }

    /*得到32位MD5十六进制字符串*/
    public static String md5Hex(byte[] bytes) {
        char hexDigits[] = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        try {
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(bytes);
            byte[] digestBytes = mdInst.digest();
            char chars[] = new char[2 * digestBytes.length];
            // Each digest byte becomes two hex characters, so the 16 MD5 bytes give 32. The byte
            // is sign-extended to int, but masking with 0xf keeps one nibble: byte 0xAB (-85)
            // yields 'a' from the high nibble and 'b' from the low one.
            for (int i = 0; i < digestBytes.length; i++) {
                int byt = digestBytes[i];
                chars[i*2] = hexDigits[byt >>> 4 & 0xf];
                chars[i*2 + 1] = hexDigits[byt & 0xf];
            }
            return new String(chars);
        } catch (Exception e) {
            StackTraceElement element = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }
        return null;
    }
}
