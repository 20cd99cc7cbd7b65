/*
 * Wraps Android's TextToSpeech engine as a lazily created singleton that speaks English text and
 * reports progress to one SpeakCallback. The constructor starts engine init and builds muted and
 * normal volume parameters in both the HashMap form used before Lollipop and the Bundle form used
 * from Lollipop on. onInit marks the speaker ready only if English is available, then sets pitch,
 * rate and the progress listener. speak picks the muted or normal set from the muted flag and
 * flushes any queued speech.
 */
package com.rentalia.yingyuword.speech;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;

public class SystemSpeaker implements TextToSpeech.OnInitListener {

    private static SystemSpeaker instance;
    private TextToSpeech tts;
    private boolean ready;//初始化是否成功
    private SpeakCallback callback;

    //静音
    private boolean muted;
    /**
     * Volume 0 and 1.0 sets; the HashMap copies also get the utterance id written into them on
     * each pre-Lollipop speak call.
     */
    private HashMap<String, String> mutedParams;
    private HashMap<String, String> normalParams;
    private Bundle mutedBundle;
    private Bundle normalBundle;

    private UtteranceProgressListener progressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            if (callback != null) {
                callback.onStart();
            }
        }

        @Override
        public void onDone(String utteranceId) {
            if (callback != null) {
                callback.onDone();
            }
        }

        @Override
        public void onError(String utteranceId) {
            if (callback != null) {
                // Reports error code -1 and passes the utterance id, which speak sets to the
                // spoken text, as the error info.
                callback.onError(-1, utteranceId);
            }
        }
    };

    public static SystemSpeaker getInstance(Context context) {
        if (instance == null) {
            instance = new SystemSpeaker(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * tts takes this object as its listener, so onInit can run after the constructor returns.
     */
    public SystemSpeaker(Context context) {
        tts = new TextToSpeech(context, this);
        // 用于设置静音的参数
        mutedParams = new HashMap();
        normalParams = new HashMap();
        mutedParams.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "0");
        normalParams.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, "1.0");

        mutedBundle = new Bundle();
        normalBundle = new Bundle();
        mutedBundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0);
        normalBundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
    }


    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            ready = true;
            // ready is set before setLanguage and cleared again if English data is missing or
            // unsupported; in that case rate, pitch and the progress listener are not applied.
            int result = tts.setLanguage(Locale.ENGLISH);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                ready = false;
                return;
            }
            applyParameters();
        } else {
            ready = false;
        }
    }


    public boolean isReady() {
        return ready;
    }

    public void setCallback(SpeakCallback callback) {
        this.callback = callback;
    }


    /**
     * Does not check ready. The text itself is the utterance id, so two identical strings share an
     * id, and QUEUE_FLUSH drops anything still queued so only the latest text plays.
     */
    public void speak(String value) {
        if (tts != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if(muted) {
                    tts.speak(value, TextToSpeech.QUEUE_FLUSH, mutedBundle, value);
                } else {
                    tts.speak(value, TextToSpeech.QUEUE_FLUSH, normalBundle, value);
                }
            }else {
                if(muted) {
                    mutedParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, value);
                    tts.speak(value, TextToSpeech.QUEUE_FLUSH, mutedParams);
                } else {
                    normalParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, value);
                    tts.speak(value, TextToSpeech.QUEUE_FLUSH, normalParams);
                }
            }
        }
    }

    public void stop() {
        if (tts != null) {
            tts.stop();
        }
    }

    /**
     * shutdown frees the engine; clearing instance makes getInstance build a new one.
     */
    public void release() {
        if (tts != null) {
            tts.shutdown();
        }
        ready = false;
        instance = null;
    }

    /**
     * Takes effect on the next speak call; speech already playing keeps its volume.
     */
    public void setMuted(boolean isMute) {
        this.muted = isMute;
    }

    private void applyParameters() {
        tts.setPitch(1.0f);
        // 0.8 is slower than the normal rate of 1.0.
        tts.setSpeechRate(0.8f);

        // Set only after a successful init with English available, so before that no SpeakCallback
        // events fire.
        tts.setOnUtteranceProgressListener(progressListener);//设置语音合成监听器

    }


}
