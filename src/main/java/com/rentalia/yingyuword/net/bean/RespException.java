package com.rentalia.yingyuword.net.bean;

/**
 * A response whose status is not 200, thrown to end a request chain in its error consumer with
 * the server's status and message.
 */
public class RespException extends Exception {
    /**
     * The server's status value; getMessage() returns the server's message.
     */
    private int errorCode;

    public RespException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
