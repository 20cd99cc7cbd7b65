/*
 * Stand-in for the iFlytek MSC recognition result, which no registry serves: the JSON text of one
 * part of a result.
 */
package com.iflytek.cloud;

public class RecognizerResult {

    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
