/*
 * Wraps the profile response: the server's status and message and the UserInfo in data, all read
 * through getters with no setters.
 */
package com.rentalia.yingyuword.net.bean;

import com.rentalia.yingyuword.user.UserInfo;

/**
 * Response wrapper for the signed-in user's profile.
 */
public class UserInfoDetailResp {
    private int status;
    private String message;
    private UserInfo data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public UserInfo getData() {
        return data;
    }
}
