/*
 * Asks an update server whether a newer version of a named app resource exists and turns its JSON
 * reply into an UpdateInfo. queryUpdate returns null at once when FileUtils reports no network.
 * Otherwise it builds a signed GET URL for each candidate server in turn, fetches it with httpGet
 * and parses the body with parseUpdateInfo, stopping at the first non-null result. Failures at any
 * step become null rather than exceptions, and errors and per-server request outcomes are reported
 * through EventReporter.
 */
package com.lorvalin.down;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateQuery {

    private static final String STATUS = "status";
    private static final String DATA = "data";
    private static final String APP_NAME = "appName";
    private static final String RES_NAME = "resName";
    private static final String VERSION_CODE = "versionCode";
    private static final String SUPPORT_VERSION = "supportVersion";
    private static final String USER_VERSION = "userVersion";
    private static final String UPDATE_CONTENT = "updateContent";
    private static final String DOWNLOAD_URL = "downloadUrl";
    private static final String SIZE = "size";
    private static final String MD5 = "md5";
    private static final String PATCH_URL = "patchUrl";
    private static final String PATCH_MD5 = "patchMd5";
    private static final String SOURCE_MD5 = "sourceMd5";

    private static final String HOST = "update-server.example";
    private static final String APP_PARAM = "app";
    private static final String RESOURCE_PARAM = "resource";
    private static final String VERSION_CODE_PARAM = "versionCode";
    private static final String SUPPORT_VERSION_PARAM = "supportVersion";
    private static final String CHANNEL = "channel";
    private static final String MID = "mid";
    private static final String TOKEN = "token";

    /**
     * Tried in order; the first entry uses the host name and the rest use IP addresses.
     */
    private static final String[] SERVER_URLS = new String[] {
            "http://" + HOST + "/client/query.do?",
            "http://203.0.113.1/client/query.do?",
            "http://203.0.113.2/client/query.do?",
            "http://203.0.113.3/client/query.do?"
    };
    /**
     * Event keys paired by index with SERVER_URLS; both arrays must keep the same length and
     * order, because queryServers indexes this one with the server loop counter.
     */
    private static final String[] REQUEST_PACKAGE_KEYS = new String[] {
            "kkdown_request_package",
            "kkdown_request_package_ip1",
            "kkdown_request_package_ip2",
            "kkdown_request_package_ip3"
    };

    public static UpdateInfo queryUpdate(Context context, String appName, String signKey, String resourceName, int versionCode, int supportVersion) {
        return queryServers(context, appName, signKey, resourceName, versionCode, supportVersion);
    }

    private static UpdateInfo queryServers(Context context, String appName, String signKey, String resourceName, int versionCode, int supportVersion) {
        UpdateInfo updateInfo = null;
        if(!FileUtils.isNetworkConnected(context)) {
            return null;
        }
        String url, response;
        String local = System.getProperty("yingyuword.server");
        String[] servers = local == null ? SERVER_URLS : new String[] { local + "client/query.do?" };
        // 依次尝试各服务器，直到取得有效结果
        for(int i = 0; i < servers.length; i++) {
            url = buildQueryUrl(context, servers[i], appName, signKey, resourceName, versionCode, supportVersion);
            response = httpGet(context, url, REQUEST_PACKAGE_KEYS[i]);
            updateInfo = parseUpdateInfo(context, response);
            // Stops at the first server whose reply parses; if every server fails, null is
            // returned.
            if(updateInfo != null) {
                break;
            }
        }
        return updateInfo;
    }

    private static String buildQueryUrl(Context context, String server, String appName, String signKey, String resourceName, int versionCode, int supportVersion) {
        // The token is FileUtils.md5Hex over the concatenated fields plus signKey, e.g. appName
        // "a", resourceName "r", versionCode 3, supportVersion 1 and signKey "k" hash the bytes of
        // "ar31k". Values are appended without URL encoding, so they must contain no characters
        // that need escaping.
        String token = FileUtils.md5Hex(context, (appName + resourceName + versionCode + supportVersion + signKey).getBytes());
        StringBuilder url = new StringBuilder();
        url.append(server).append(APP_PARAM).append("=").append(appName);
        url.append("&").append(RESOURCE_PARAM).append("=").append(resourceName);
        url.append("&").append(VERSION_CODE_PARAM).append("=").append(versionCode);
        url.append("&").append(SUPPORT_VERSION_PARAM).append("=").append(supportVersion);
        url.append("&").append(CHANNEL).append("=").append("");
        url.append("&").append(MID).append("=").append("");
        url.append("&").append(TOKEN).append("=").append(token);
        return url.toString();
    }

    private static String httpGet(Context context, String url, String requestPackageKey) {
        StringBuffer buffer = new StringBuffer();
        String response = "";
        // -2 marks that no HTTP status was obtained, and it is what gets reported when an
        // exception occurs before getResponseCode returns.
        int code = -2;
        String message = "";
        try {
            URL _url = new URL(url);
            HttpURLConnection urlConn = (HttpURLConnection) _url.openConnection();
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false);
            // Sends the named host in the Host header even when the URL targets a bare IP.
            urlConn.setRequestProperty("Host", HOST);
            urlConn.setRequestMethod("GET");
            code = urlConn.getResponseCode();
            // Only a 200 status reads the body; any other code leaves response empty, which
            // parseUpdateInfo treats as no result.
            if (HttpURLConnection.HTTP_OK == code) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "utf-8"));
                String str = null;
                while ((str = bufferedReader.readLine()) != null) {
                    buffer.append(str);
                }
                response = buffer.toString();
                bufferedReader.close();
            }
        } catch (Exception e) {
            // Frame 0 of a fresh Throwable is this method, so the event key is this file name and
            // the line where the Throwable was created.
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            String eventKey = stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber();
            message = e.toString();
            EventReporter.onEventWithVersion(context, eventKey, message, "kkdown_error", "error_key");
            response = "";
        }
        // Reported for every attempt, successful or not, under that server's own key; a success
        // gives code "200" and message "200, ".
        EventReporter.onEventWithTwoKeys(context, requestPackageKey, "request_package_key", String.valueOf(code), "request_package_message", code + ", " + message);
        return response;
    }

    private static UpdateInfo parseUpdateInfo(Context context, String json) {
        if(TextUtils.isEmpty(json)) {
            return null;
        }
        UpdateInfo updateInfo = null;
        try {
            JSONObject obj = new JSONObject(json);
            // The JSON's own status field must be 200, which is separate from the HTTP status
            // checked in httpGet.
            if(HttpURLConnection.HTTP_OK != obj.getInt(STATUS)) {
                return null;
            }
            JSONObject data = obj.getJSONObject(DATA);
            // A reply without a non-empty appName counts as no update; appName itself is not kept
            // in UpdateInfo.
            if(TextUtils.isEmpty(data.getString(APP_NAME))) {
                return null;
            }
            updateInfo = new UpdateInfo();
            // Every field except sourceMd5 is required: a missing key or wrong type throws, and
            // the catch reports it and makes the whole result null.
            updateInfo.resName = data.getString(RES_NAME);
            updateInfo.versionCode = data.getInt(VERSION_CODE);
            updateInfo.supportVersion = data.getInt(SUPPORT_VERSION);
            updateInfo.userVersion = data.getString(USER_VERSION);
            updateInfo.updateContent = data.getString(UPDATE_CONTENT);
            updateInfo.downloadUrl = data.getString(DOWNLOAD_URL);
            updateInfo.size = data.getInt(SIZE);
            updateInfo.md5 = data.getString(MD5);
            updateInfo.patchUrl = data.getString(PATCH_URL);
            updateInfo.patchMd5 = data.getString(PATCH_MD5);
            // sourceMd5 is optional and stays null when absent.
            if(data.has(SOURCE_MD5)) {
                updateInfo.sourceMd5 = data.getString(SOURCE_MD5);
            }
        } catch(Exception e) {
            StackTraceElement stackTraceElement = new Throwable().getStackTrace()[0];
            EventReporter.onEventWithVersion(context, stackTraceElement.getFileName() + ":" + stackTraceElement.getLineNumber(), e.toString(), "kkdown_error", "error_key");
            return null;
        }
        return updateInfo;
    }

    /**
     * Plain holder for one parsed server reply; callers read its public fields directly.
     */
    public static class UpdateInfo {

        public String resName;
        public int versionCode;
        public int supportVersion;
        public String userVersion;
        public String updateContent;
        public String downloadUrl;
        public int size;
        public String md5;
        public String patchUrl;
        public String patchMd5;
        public String sourceMd5;

    }
}
