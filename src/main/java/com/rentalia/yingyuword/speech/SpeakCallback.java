/*
 * Receives playback start, completion and error events from CloudSpeaker and SystemSpeaker.
 */
package com.rentalia.yingyuword.speech;

/**
 * 文本播放结果回调
 */
public interface SpeakCallback {
    public void onStart();

    public void onDone();

    public void onError(int errorCode, String errorInfo);
}
