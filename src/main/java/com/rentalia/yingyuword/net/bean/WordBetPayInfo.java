/*
 * Plain response bean read from the server's JSON by field name; it has no setters, so its fields
 * are only ever filled by parsing. A status, a message, and the nested PayInfo whose four strings
 * go unchanged into the WeChat pay request.
 */
package com.rentalia.yingyuword.net.bean;

/**
 * Prepay order for a WeChat payment, signed by the server.
 */
public class WordBetPayInfo {
    private int status;
    private String message;
    private PayInfo data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public PayInfo getData() {
        return data;
    }

    /**
     * Fields handed to the WeChat pay request.
     */
    public static class PayInfo {
        private String prepayId;
        private String nonceStr;
        /**
         * Kept as text, not as a number, so the value is handed on exactly as the server signed
         * it.
         */
        private String timeStamp;
        private String paySign;

        public String getPrepayId() {
            return prepayId;
        }

        public String getNonceStr() {
            return nonceStr;
        }

        public String getTimeStamp() {
            return timeStamp;
        }

        public String getPaySign() {
            return paySign;
        }
    }
}
