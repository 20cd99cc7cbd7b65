package com.rentalia.yingyuword.net.bean;

/**
 * Response of getMyCatelog: status and message.
 */
public class MineStudyCategoryResp {
    public int status;
    public String message;
}
