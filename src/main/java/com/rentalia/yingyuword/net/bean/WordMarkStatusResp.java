package com.rentalia.yingyuword.net.bean;

/**
 * Response of getMarkStatus; data.status is 1 when the word carries the mark.
 */
public class WordMarkStatusResp {
    private int status;
    private String message;
    private Data data;

    public int getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    /**
     * Mark state of one word.
     */
    public static class Data {
        /**
         * 1 when the word is marked. The outer status reports only the request itself.
         */
        private int status;

        public int getStatus() {
            return status;
        }
    }
}
