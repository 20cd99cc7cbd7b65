package com.rentalia.yingyuword.net.bean;

import java.util.List;

/**
 * Response wrapper for one page of coin income or expense records.
 */
public class TransactionItemResp {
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
     * One page of records.
     */
    public static class Data {
        /**
         * One page only, income or expense, whichever the request asked for. Callers append later
         * pages.
         */
        private List<TransactionItem> transactions;

        public List<TransactionItem> getTransactions() {
            return transactions;
        }
    }

    /**
     * One record; createdTime is in ms.
     */
    public static class TransactionItem {
        private String remark;
        /**
         * In ms, so it goes straight into Date or Calendar with no scaling.
         */
        private long createdTime;
        /**
         * A float, so fractional coin amounts are kept.
         */
        private float amount;

        public String getRemark() {
            return remark;
        }

        public long getCreatedTime() {
            return createdTime;
        }

        public float getAmount() {
            return amount;
        }
    }
}
