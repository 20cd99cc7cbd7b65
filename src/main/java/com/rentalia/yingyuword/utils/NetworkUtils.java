/*
 * Answers connectivity questions from ConnectivityManager's active network. Every method follows
 * the same steps: get the service, return a default if the service or the active NetworkInfo is
 * missing or the network is not connected, and otherwise read the type or subtype. Any exception
 * is reported through AnalyticsHelper.reportError, and the same default is returned. The boolean
 * checks default to false; the two type getters default to -1.
 */
package com.rentalia.yingyuword.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rentalia.yingyuword.analytics.AnalyticsHelper;

/**
 * Helper class that encapsulates all network checks.
 */
public class NetworkUtils {

    /**
     * 判断网络是否连接
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service is treated as having no connection rather than as an error.
            if (connectivityManager == null) {
                return false;
            } else {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                if (info == null) {
                    return false;
                }

                // A network that exists but is still connecting or disconnecting counts as
                // unavailable.
                if (info.isConnected()) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
            // The stack frame comes from a new Throwable inside this catch, so the reported
            // file:line points at this catch block, not at the statement that threw. The exception
            // text goes in the second argument. Each method below reports its errors the same way.
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            String fileName = stackTraceElement.getFileName();
            int lineNumber = stackTraceElement.getLineNumber();
            AnalyticsHelper.reportError(fileName + ":" + lineNumber, e.toString());
        }
        return false;
    }

    /**
     * 判断是否是wifi连接
     */
    public static boolean isWifi(Context context) {

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return false;
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null) {
                return false;
            }

            if (!networkInfo.isConnected()) {
                return false;
            }

            // True only for TYPE_WIFI; a connected mobile or ethernet network gives false.
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            String fileName = stackTraceElement.getFileName();
            int lineNumber = stackTraceElement.getLineNumber();
            AnalyticsHelper.reportError(fileName + ":" + lineNumber, e.toString());
        }

        return false;
    }

    /**
     * 判断是否是移动流量
     */
    public static boolean isMobile(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return false;
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null) {
                return false;
            }

            if (!networkInfo.isConnected()) {
                return false;
            }

            // True only for TYPE_MOBILE; a connected Wi-Fi or ethernet network gives false.
            return networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;

        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            String fileName = stackTraceElement.getFileName();
            int lineNumber = stackTraceElement.getLineNumber();
            AnalyticsHelper.reportError(fileName + ":" + lineNumber, e.toString());
        }

        return false;
    }

    /**
     * 判断是否是以太网连接
     */
    public static boolean isEthernet(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return false;
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null) {
                return false;
            }

            if (!networkInfo.isConnected()) {
                return false;
            }

            // True only for TYPE_ETHERNET, which is separate from both the Wi-Fi and mobile
            // checks.
            return (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            String fileName = stackTraceElement.getFileName();
            int lineNumber = stackTraceElement.getLineNumber();
            AnalyticsHelper.reportError(fileName + ":" + lineNumber, e.toString());
        }

        return false;

    }

    /**
     * 获取网络类型
     * @return -1 说明手机没有联网
     */

    public static int getNetworkType(Context context) {
        // -1 is returned when there is no service, no active network, no connection, or an
        // exception.
        int nType = -1;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return nType;
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null) {
                return nType;
            }

            if (!networkInfo.isConnected()) {
                return nType;
            }

            // Returns the raw ConnectivityManager type constant, for example TYPE_WIFI or
            // TYPE_MOBILE, which callers compare against those constants.
            nType = networkInfo.getType();

        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            String fileName = stackTraceElement.getFileName();
            int lineNumber = stackTraceElement.getLineNumber();
            AnalyticsHelper.reportError(fileName + ":" + lineNumber, e.toString());
        }

        return nType;
    }

    /**
     * 获取活跃网络连接的子类型
     */
    public static int getNetworkSubtype(Context context) {

        int subType = -1;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return subType;
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo == null) {
                return subType;
            }

            if (!networkInfo.isConnected()) {
                return subType;
            }

            // For mobile networks the subtype is a TelephonyManager NETWORK_TYPE_ value; as with
            // getNetworkType, -1 covers every failure case.
            subType = networkInfo.getSubtype();
        } catch (Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            String fileName = stackTraceElement.getFileName();
            int lineNumber = stackTraceElement.getLineNumber();
            AnalyticsHelper.reportError(fileName + ":" + lineNumber, e.toString());
        }

        return subType;
    }

}
