/*
 * Stand-in for the Sina Weibo SDK 4.x's sign-in error, which no registry serves. The app reads
 * the code as an int.
 */
package com.sina.weibo.sdk.auth;

public class WbConnectErrorMessage {

    private final int errorCode;
    private final String errorMessage;

    public WbConnectErrorMessage(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }
}
