/*
 * Stand-in for the iFlytek MSC error, which no registry serves; the codes are the stand-in's own.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {

    /** SpeechUtility.createUtility was not called. */
    public static final int ERROR_NOT_SET_UP = 20001;
    /** Listening ended with no speech heard. */
    public static final int ERROR_NO_SPEECH = 20002;
    /** Android's text-to-speech did not start or failed. */
    public static final int ERROR_TTS = 20003;

    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? getMessage() + " (" + errorCode + ")" : getMessage();
    }
}
