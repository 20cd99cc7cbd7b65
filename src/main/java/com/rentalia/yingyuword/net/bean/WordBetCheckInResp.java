package com.rentalia.yingyuword.net.bean;

/**
 * Response of reportStudyWord: the coins gained by the check-in and a tip.
 */
public class WordBetCheckInResp {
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
     * Check-in result.
     */
    public static class Data {
        /**
         * Coins gained by this check-in, as a float. remainTips is text to show as it is.
         */
        private float gain;
        private String remainTips;

        public float getGain() {
            return gain;
        }

        public String getRemainTips() {
            return remainTips;
        }
    }
}
