package com.rentalia.yingyuword.net.bean;

/**
 * WeChat account bound for withdrawals; data may be null when none is bound.
 */
public class WxAccountResp {
    private int status;
    private String message;
    /**
     * Null when no account is bound, so check it before reading openid or nickname.
     */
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
     * Bound WeChat account.
     */
    public static class Data {
        private String openid;
        private String nickname;

        public String getOpenid() {
            return openid;
        }

        public String getNickname() {
            return nickname;
        }
    }
}
