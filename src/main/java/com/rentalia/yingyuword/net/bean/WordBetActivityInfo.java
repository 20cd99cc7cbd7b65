package com.rentalia.yingyuword.net.bean;

import java.util.List;

/**
 * The current word bet activity and the user's registration in it.
 */
public class WordBetActivityInfo {
    private int status;
    private String message;
    private WordActivity data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public WordActivity getData() {
        return data;
    }

    /**
     * flag 1 = running; regStatus 1 = joined; regMode 1 = check-in, 2 = exam; checkinStatus 1 =
     * checked in today; regTime in ms.
     */
    public static class WordActivity {
        private int activityId;
        private int flag;
        private int regStatus;
        /**
         * Takes the same values as Note.mode (1 check-in, 2 exam): the mode the user joined with.
         */
        private int regMode;
        private int checkinStatus;
        /**
         * In ms, the same unit as WordBetCheckInTime.createdTime, so the two compare with no
         * scaling.
         */
        private long regTime;
        /**
         * One entry per way to join, each giving the mode it registers for.
         */
        private List<Note> notes;

        public int getActivityId() {
            return activityId;
        }

        public int getFlag() {
            return flag;
        }

        public int getRegStatus() {
            return regStatus;
        }

        public int getRegMode() {
            return regMode;
        }

        public int getCheckinStatus() {
            return checkinStatus;
        }

        public long getRegTime() {
            return regTime;
        }

        public List<Note> getNotes() {
            return notes;
        }
    }

    /**
     * One way to join, with the mode it registers for.
     */
    public static class Note {
        private String title;
        private String detail;
        /**
         * The same values as WordActivity.regMode: 1 check-in, 2 exam.
         */
        private int mode;

        public String getTitle() {
            return title;
        }

        public String getDetail() {
            return detail;
        }

        public int getMode() {
            return mode;
        }
    }
}
