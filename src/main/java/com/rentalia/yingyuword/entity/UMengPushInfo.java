/*
 * Exposes an int type and a boolean message flag through getters only.
 */
package com.rentalia.yingyuword.entity;

public class UMengPushInfo {

    private int type;
    private boolean message;

    public int getType() {
        return type;
    }

    public boolean getMessage() {
        return message;
    }
}
