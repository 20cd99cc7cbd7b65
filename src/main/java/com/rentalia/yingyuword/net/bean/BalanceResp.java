package com.rentalia.yingyuword.net.bean;

/**
 * Coin balance, returned by getBalance and withdraw. The JSON key is spelled blance.
 */
public class BalanceResp {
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
     * Balance after the call.
     */
    public static class Data {
        /**
         * Keep the misspelt name: it is the JSON key. A float, so the balance can be fractional.
         */
        private float blance;

        public float getBlance() {
            return blance;
        }
    }
}
