package com.rentalia.yingyuword.entity;

import java.util.List;

/**
 * Response wrapper for one page of marked words, with the total count of words under the mark.
 */
public class StudyWordMarkInfo {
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
         * Counts every word under the mark, not only this page, so it can exceed words.size().
         */
        private int total;
        private List<PractiseWordInfo.PractiseWord> words;

        public int getTotal() {
            return total;
        }

        public List<PractiseWordInfo.PractiseWord> getWords() {
            return words;
        }
    }
}
