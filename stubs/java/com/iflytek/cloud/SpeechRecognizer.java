/*
 * Stand-in for the iFlytek MSC SpeechRecognizer, which no registry serves. There is no microphone
 * or recognition service here: listening reports its begin, a silent volume and its end through
 * the app's RecognizerListener on the main thread, then the text said through hear() as one final
 * result in the JSON form the app parses, or an error when nothing was said.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognizer {

    private static String heard;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecognizerListener listener;

    /**
     * What the user says in the next listening session; with no microphone, a test's own call
     * says it.
     */
    public static void hear(String text) {
        heard = text;
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener initListener) {
        final SpeechRecognizer recognizer = new SpeechRecognizer();
        final int code = SpeechUtility.getUtility() != null ? 0 : SpeechError.ERROR_NOT_SET_UP;
        recognizer.handler.post(new Runnable() {
            @Override
            public void run() {
                initListener.onInit(code);
            }
        });
        return recognizer;
    }

    /**
     * No audio is recognised here, so the engine settings change nothing.
     */
    public boolean setParameter(String key, String value) {
        return true;
    }

    public int startListening(final RecognizerListener l) {
        listener = l;
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onBeginOfSpeech();
                l.onVolumeChanged(0, new byte[0]);
            }
        });
        return 0;
    }

    public void stopListening() {
        final RecognizerListener l = listener;
        if (l == null) {
            return;
        }
        listener = null;
        final String text = heard;
        heard = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                l.onEndOfSpeech();
                if (TextUtils.isEmpty(text)) {
                    l.onError(new SpeechError(SpeechError.ERROR_NO_SPEECH, "No speech was heard"));
                } else {
                    l.onResult(new RecognizerResult(toJson(text)), true);
                }
            }
        });
    }

    public void cancel() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean destroy() {
        cancel();
        return true;
    }

    private static String toJson(String text) {
        try {
            JSONArray candidates = new JSONArray().put(new JSONObject().put("w", text));
            JSONArray words = new JSONArray().put(new JSONObject().put("cw", candidates));
            return new JSONObject().put("sn", 1).put("ls", true).put("ws", words).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
