package com.rentalia.yingyuword.net.bean;

import java.util.List;

/**
 * Response of getMyCatelog: status, message and the user's study category (its id, 0 when none
 * is chosen, and the names along its path).
 */
public class MineStudyCategoryResp {
    public int status;
    public String message;
    public Data data;

    public static class Data {
        /**
         * 0 when the user has chosen no category. The fields are public and read directly.
         */
        public int catelogId;
        public List<String> categoryNames;
    }
}
