package com.rentalia.yingyuword.net.bean;

import com.rentalia.yingyuword.entity.PractiseWordInfo;

/**
 * Response wrapper for the word of the day; also cached as JSON and read from an asset.
 */
public class DailyWordInfo {
    private int status;
    private String message;
    /**
     * The word has the same shape as a practice word, so code for those reads it too.
     */
    private PractiseWordInfo.PractiseWord data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public PractiseWordInfo.PractiseWord getData() {
        return data;
    }
}
