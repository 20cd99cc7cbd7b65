package com.rentalia.yingyuword.net.bean;

import java.util.List;

/**
 * Response of the Chinese search: each Chinese meaning with the English words for it.
 */
public class SearchChineseResp {
    private int status;
    private String message;
    /**
     * One entry per Chinese meaning found. An entry may list several English words.
     */
    private List<SearchChinese> data;

    public int getStatus() {
        return status;
    }

    public List<SearchChinese> getData() {
        return data;
    }

    /**
     * One Chinese meaning and its words.
     */
    public static class SearchChinese {
        private String cn;
        /**
         * English words that carry this meaning.
         */
        private List<String> words;

        public String getCn() {
            return cn;
        }

        public List<String> getWords() {
            return words;
        }
    }
}
