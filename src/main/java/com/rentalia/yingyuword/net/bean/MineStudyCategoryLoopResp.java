package com.rentalia.yingyuword.net.bean;

import java.util.List;

/**
 * The vocabulary-loop category: its id (0 when none is set), word count and the names along its
 * path.
 */
public class MineStudyCategoryLoopResp {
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
     * Current loop category.
     */
    public static class Data {
        /**
         * Spelt as the JSON key. 0 means no loop category is set, so check it before using the
         * other fields.
         */
        private int catelogId;
        private int wordCount;
        private List<String> categoryNames;

        public int getCatelogId() {
            return catelogId;
        }

        public int getWordCount() {
            return wordCount;
        }

        public List<String> getCategoryNames() {
            return categoryNames;
        }
    }
}
