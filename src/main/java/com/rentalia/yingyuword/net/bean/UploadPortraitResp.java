package com.rentalia.yingyuword.net.bean;

/**
 * Response of uploadAvatar, with the URL of the uploaded picture.
 */
public class UploadPortraitResp {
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
     * Uploaded picture.
     */
    public static class Data {
        /**
         * URL of the picture just uploaded. The held UserInfo does not change with this response.
         */
        private String avatar;

        public String getAvatar() {
            return avatar;
        }
    }
}
