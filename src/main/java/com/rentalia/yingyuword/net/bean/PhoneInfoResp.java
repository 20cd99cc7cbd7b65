package com.rentalia.yingyuword.net.bean;

/**
 * Response of the phone account server; data is a token or "true", depending on the call.
 */
public class PhoneInfoResp {
    private int status;
    private String message;
    /**
     * Kept as text: a token for some calls, the string "true" for others.
     */
    private String data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }
}
