/*
 * Stand-in for the iFlytek MSC SpeechUtility, which no registry serves. It only records that the
 * app set the speech components up; the recognizer and synthesizer report an init error without it.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility utility;

    private SpeechUtility() {
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (utility == null) {
            utility = new SpeechUtility();
        }
        return utility;
    }

    public static SpeechUtility getUtility() {
        return utility;
    }
}
