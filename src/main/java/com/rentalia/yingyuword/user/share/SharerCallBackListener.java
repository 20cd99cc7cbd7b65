/*
 * Receives the outcome of a share dialog: completed, cancelled or failed, with no result data.
 */
package com.rentalia.yingyuword.user.share;

public interface SharerCallBackListener {

    public void onUiListenerComplete();

    public void onUiListenerCancel();

    public void onUiListenerError();
}
