/*
 * Wraps the withdrawal history response. getData gives a Data whose historys list holds one
 * WithDrawHistory per withdrawal, each read through getters only.
 */
package com.rentalia.yingyuword.net.bean;

import java.util.List;

/**
 * Response wrapper for the withdrawal history.
 */
public class WithDrawHistoryResp {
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
     * All withdrawals.
     */
    public static class Data {
        /**
         * Null when the response carries no list; nothing here replaces it with an empty one.
         */
        private List<WithDrawHistory> historys;

        public List<WithDrawHistory> getHistorys() {
            return historys;
        }
    }

    /**
     * One withdrawal; status is the text shown for its state.
     */
    public static class WithDrawHistory {
        private String nickname;
        private String openid;
        private float yuan;
        private String date;
        /**
         * Unlike the wrapper's int status code, this status is a string shown as it is.
         */
        private String status;

        public String getNickname() {
            return nickname;
        }

        public String getOpenid() {
            return openid;
        }

        public float getYuan() {
            return yuan;
        }

        public String getDate() {
            return date;
        }

        public String getStatus() {
            return status;
        }
    }
}
