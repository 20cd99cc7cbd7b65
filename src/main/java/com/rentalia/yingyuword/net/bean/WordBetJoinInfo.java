package com.rentalia.yingyuword.net.bean;

/**
 * Response of regActivity; data is the amount to pay for the chosen mode.
 */
public class WordBetJoinInfo {
    private int status;
    private String message;
    /**
     * The amount to pay, a whole number, for the mode asked for.
     */
    private int data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public int getData() {
        return data;
    }
}
