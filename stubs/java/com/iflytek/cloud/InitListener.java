/*
 * Stand-in for the iFlytek MSC init listener, which no registry serves. Code 0 means ready.
 */
package com.iflytek.cloud;

public interface InitListener {

    void onInit(int code);
}
