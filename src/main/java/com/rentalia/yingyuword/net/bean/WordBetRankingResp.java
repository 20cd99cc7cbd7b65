/*
 * Response bean for one page of ranking rows, filled from the server's JSON by field name and read
 * only through its getters. Callers check status and then walk data.rankings, where a row's
 * position in the list is its rank. Each row carries the display fields of one user: nickname,
 * city, avatar URL and the float amount.
 */
package com.rentalia.yingyuword.net.bean;

import java.util.List;

/**
 * Response wrapper for one page of the activity ranking, in rank order.
 */
public class WordBetRankingResp {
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

    /**
     * One page of rows.
     */
    public static class Data {
        /**
         * Gson leaves this null when the JSON has no rankings key.
         */
        private List<WordBetRanking> rankings;

        public List<WordBetRanking> getRankings() {
            return rankings;
        }
    }

    /**
     * One ranked user.
     */
    public static class WordBetRanking {
        private String nickname;
        private String city;
        /**
         * A float, so callers format the figure themselves.
         */
        private float amount;
        private String avatar;

        public String getNickname() {
            return nickname;
        }

        public String getCity() {
            return city;
        }

        public float getAmount() {
            return amount;
        }

        public String getAvatar() {
            return avatar;
        }
    }
}
