package com.rentalia.yingyuword.net.bean;

import java.util.List;

/**
 * Response wrapper for the days the user checked in.
 */
public class WordBetCheckInListResp {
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
     * All check-ins.
     */
    public static class Data {
        /**
         * Every check-in of the user, not a page. An empty list means none yet.
         */
        private List<WordBetCheckInTime> checkins;

        public List<WordBetCheckInTime> getCheckins() {
            return checkins;
        }
    }

    /**
     * One check-in; createdTime is in ms.
     */
    public static class WordBetCheckInTime {
        /**
         * Only the time is given, so a check-in's day must be worked out from it.
         */
        private long createdTime;

        public long getCreatedTime() {
            return createdTime;
        }
    }
}
