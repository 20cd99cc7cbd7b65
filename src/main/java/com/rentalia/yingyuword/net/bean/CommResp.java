package com.rentalia.yingyuword.net.bean;

/**
 * Response carrying only a status and a message, for calls whose data the app does not read.
 */
public class CommResp {
    /**
     * 200 means success; any other value has the server's reason in message.
     */
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
