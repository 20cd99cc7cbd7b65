/*
 * Wraps an iFlytek cloud SpeechSynthesizer as a lazily created singleton that reads text aloud
 * with fixed voice, speed, pitch and volume settings. Init runs asynchronously; onInit records the
 * code and reapplies parameters on success. Playback start, completion and errors go to one
 * SpeakCallback. Unlike the recognizer, speak and stop check only that the synthesizer exists, not
 * ready.
 */
package com.rentalia.yingyuword.speech;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

public class CloudSpeaker {

    private static CloudSpeaker instance;
    private boolean ready;//初始化是否成功
    private int initCode;//初始化状态码

    private String voiceName = "vixq";
    private String engineType = "cloud";

    private SpeakCallback callback;

    private SpeechSynthesizer synthesizer;

    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            initCode = code;
            // 0 表示初始化成功
            if (code == 0) {
                ready = true;
                applyParameters();
            } else {
                ready = false;
            }
        }

    };

    private SynthesizerListener speakListener = new SynthesizerListener() {
        //开始放音
        public void onSpeakBegin() {
            if (callback != null) {
                callback.onStart();
            }
        }

        //暂停播放
        public void onSpeakPaused() {
        }

        //继续播放
        public void onSpeakResumed() {
        }

        //合成进度
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {

        }

        //播放进度
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
        }

        //播放结束
        @Override
        public void onCompleted(SpeechError error) {
            // A null error means playback finished normally; otherwise the error code and
            // description go to onError instead of onDone.
            if (callback != null) {
                if (error == null) {
                    callback.onDone();
                } else {
                    callback.onError(error.getErrorCode(), error.getPlainDescription(true));
                }
            }

        }

        //预留接口
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * Creates the instance on the first call; later calls ignore the context argument.
     */
    public static CloudSpeaker getInstance(Context context) {
        if (instance == null) {
            instance = new CloudSpeaker(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The context is not stored; only the SDK receives it.
     */
    public CloudSpeaker(Context context) {
        synthesizer = SpeechSynthesizer.createSynthesizer(context, initListener);
        applyParameters();
    }

    public boolean isReady() {
        return ready;
    }

    public int getInitCode() {
        return initCode;
    }

    public void setCallback(SpeakCallback callback) {
        this.callback = callback;
    }

    /**
     * Each call starts a new utterance with speakListener, so whichever callback is set at event
     * time receives its events.
     */
    public void speak(String content) {
        if (synthesizer != null) {
            synthesizer.startSpeaking(content, speakListener);
        }
    }

    public void stop() {
        if (synthesizer != null) {
            synthesizer.stopSpeaking();
        }
    }

    /**
     * Stops playback before destroying; clearing instance lets getInstance build a new
     * synthesizer.
     */
    public void release() {
        if (synthesizer != null) {
            synthesizer.stopSpeaking();
            synthesizer.destroy();
        }
        ready = false;
        instance = null;
    }

    /**
     * Clears earlier parameters first, then sets each again; volume 100 here also undoes an
     * earlier setMuted(true) whenever parameters are reapplied.
     */
    private void applyParameters() {
        synthesizer.setParameter("params", null);//清空参数
        synthesizer.setParameter("engine_type", engineType);//根据合成引擎设置相应参数
        synthesizer.setParameter("voice_name", voiceName);//设置发音人
        synthesizer.setParameter("speed", "50");//设置语速
        synthesizer.setParameter("pitch", "50");//设置音调
        synthesizer.setParameter("volume", "100");//设置音量
        // 设置播放器音频流类型
        synthesizer.setParameter("stream_type", "3");
        // 设置播放合成音频打断音乐播放
        synthesizer.setParameter("request_audio_focus", "true");

    }

    /**
     * Changes only the volume parameter for later speak calls; a successful onInit afterwards
     * resets it to 100 through applyParameters.
     */
    public void setMuted(boolean muted) {
        if (muted) {
            synthesizer.setParameter("volume", "0");
        } else {
            synthesizer.setParameter("volume", "100");
        }
    }

}
