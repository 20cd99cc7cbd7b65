/*
 * Stand-in for the iFlytek MSC SpeechSynthesizer, which no registry serves. It hands the text to
 * Android's TextToSpeech with the app's volume, speed, pitch and stream settings, and reports the
 * start and the end (or an error) through the app's SynthesizerListener on the main thread.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;

public class SpeechSynthesizer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextToSpeech tts;
    private int volume;
    private int speed;
    private int pitch;
    private int stream;
    private SynthesizerListener listener;
    private String utteranceId;
    private int utterances;

    private SpeechSynthesizer(Context context, final InitListener initListener) {
        setParameter("params", null);
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                final int code = status == TextToSpeech.SUCCESS ? 0 : SpeechError.ERROR_TTS;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        initListener.onInit(code);
                    }
                });
            }
        });
        // Only the start and the end of speech reach the SynthesizerListener here;
        // onBufferProgress and onSpeakProgress are never called, unlike the iFlytek SDK, which
        // reports buffering and playback progress while it speaks.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
                report(id, false, null);
            }

            @Override
            public void onDone(String id) {
                report(id, true, null);
            }

            @Override
            public void onError(String id) {
                report(id, true, new SpeechError(SpeechError.ERROR_TTS, "Text-to-speech failed"));
            }
        });
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener initListener) {
        return new SpeechSynthesizer(context, initListener);
    }

    /**
     * Volume, speed and pitch run from 0 to 100 (50 is the normal speed and pitch); "params" with
     * null restores the defaults. Other keys change nothing here.
     */
    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            volume = 100;
            speed = 50;
            pitch = 50;
            stream = AudioManager.STREAM_MUSIC;
        } else if ("volume".equals(key)) {
            volume = Integer.parseInt(value);
        } else if ("speed".equals(key)) {
            speed = Integer.parseInt(value);
        } else if ("pitch".equals(key)) {
            pitch = Integer.parseInt(value);
        } else if ("stream_type".equals(key)) {
            stream = Integer.parseInt(value);
        }
        return true;
    }

    public int startSpeaking(String text, SynthesizerListener l) {
        listener = l;
        utteranceId = String.valueOf(++utterances);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(volume / 100f));
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(stream));
        tts.setSpeechRate(speed / 50f);
        tts.setPitch(pitch / 50f);
        if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, params) != TextToSpeech.SUCCESS) {
            report(utteranceId, true, new SpeechError(SpeechError.ERROR_TTS, "Text-to-speech is not ready"));
            return SpeechError.ERROR_TTS;
        }
        return 0;
    }

    public void stopSpeaking() {
        utteranceId = null;
        tts.stop();
    }

    public boolean destroy() {
        stopSpeaking();
        tts.shutdown();
        return true;
    }

    /**
     * Reports on the main thread, and only for the utterance last started and not stopped.
     */
    private void report(final String id, final boolean end, final SpeechError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null || !id.equals(utteranceId)) {
                    return;
                }
                if (!end) {
                    listener.onSpeakBegin();
                } else {
                    utteranceId = null;
                    listener.onCompleted(error);
                }
            }
        });
    }
}
