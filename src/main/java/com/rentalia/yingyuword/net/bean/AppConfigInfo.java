/*
 * Response envelope of status, message, and a data object holding one integer key.
 */
package com.rentalia.yingyuword.net.bean;

public class AppConfigInfo {
    public Data data;
    public String message;
    public int status;

    public static class Data {
        public int key;
    }
}
