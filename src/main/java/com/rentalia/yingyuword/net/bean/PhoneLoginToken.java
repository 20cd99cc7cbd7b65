package com.rentalia.yingyuword.net.bean;

/**
 * Response of loginByThird; data.token builds the session cookie when the server sets none.
 */
public class PhoneLoginToken {
    private int status;
    private String message;
    private Data data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        /**
         * Builds the session cookie only when the login response sets none itself.
         */
        public String token;
    }
}
