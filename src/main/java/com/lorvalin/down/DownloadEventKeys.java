/*
 * Holds the event names and parameter keys passed to EventReporter. Each *_EVENT or *_STAT
 * constant names an event, and the matching *_KEY names the one parameter sent with it.
 * DownloadTask3 uses the error, zip result, zip redirect and zip request names; the other shown
 * files use none of the remaining constants.
 */
package com.lorvalin.down;

public class DownloadEventKeys {
    /**
     * Sent through onEventWithVersion, together with the source location and the exception text,
     * whenever a download or unzip step throws.
     */
    public static final String ERROR_EVENT = "kkdown_error";
    public static final String ERROR_KEY = "error_key";

    public static final String PACKAGE_REQUEST_EVENT = "kkdown_request_package";
    public static final String PACKAGE_IP1_EVENT = "kkdown_request_package_ip1";
    public static final String PACKAGE_IP2_EVENT = "kkdown_request_package_ip2";
    public static final String PACKAGE_IP3_EVENT = "kkdown_request_package_ip3";
    public static final String PACKAGE_REQUEST_KEY = "request_package_key";
    public static final String PACKAGE_REQUEST_MESSAGE = "request_package_message";
    public static final String PACKAGE_RESULT_EVENT = "kkdown_download_package_result";
    public static final String PACKAGE_RESULT_KEY = "download_package_key";

    public static final String VOICE_RESULT_EVENT = "kkdown_download_voice_result";
    public static final String VOICE_RESULT_KEY = "download_voice_key";

    public static final String ZIP_RESULT_EVENT = "kkdown_download_zip_result";
    public static final String ZIP_RESULT_KEY = "download_zip_key";

    /**
     * A redirect event is sent once per 301 or 302 response, carrying the Location header value
     * under LOCATION_URL_KEY.
     */
    public static final String PACKAGE_REDIRECT_EVENT = "kkdown_download_package_30x";
    public static final String VOICE_REDIRECT_EVENT = "kkdown_download_voice_30x";
    public static final String ZIP_REDIRECT_EVENT = "kkdown_download_zip_30x";
    public static final String PATCH_REDIRECT_EVENT = "kkdown_download_patch_30x";
    public static final String LOCATION_URL_KEY = "download_location_url";

    /**
     * Request stats carry the final HTTP status code as a decimal string, sent after any redirects
     * have been followed.
     */
    public static final String PACKAGE_REQUEST_STAT = "kkdown_download_package_request";
    public static final String VOICE_REQUEST_STAT = "kkdown_download_voice_request";
    public static final String ZIP_REQUEST_STAT = "kkdown_download_zip_request";
    public static final String PATCH_REQUEST_STAT = "kkdown_download_patch_request";
    public static final String REQUEST_CODE_KEY = "download_request_key";

    public static final String PATCH_RESULT_EVENT = "kkdown_patch_result";
    public static final String PATCH_RESULT_KEY = "patch_result_key";
}
