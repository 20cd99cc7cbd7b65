/*
 * Wraps an iFlytek cloud SpeechRecognizer as a lazily created singleton for English dictation.
 * Creating the recognizer starts asynchronous init; onInit records the code, sets ready and
 * reapplies parameters, and startListening, stopListening and cancel do nothing until ready is
 * true. Recognizer events go to one RecognizerCallback, and each result is reduced to plain text
 * plus its sn value before being passed on. release destroys the engine and clears the singleton,
 * so the next getInstance builds a new one.
 */
package com.rentalia.yingyuword.speech;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import com.rentalia.yingyuword.analytics.AnalyticsHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CloudRecognizer {

    private static CloudRecognizer instance;
    private boolean ready;//初始化是否成功
    private int initCode;//初始化状态码
    private Context context;

    private String resultType = "json";
    private String engineType = "cloud";

    private RecognizerCallback callback;

    private SpeechRecognizer recognizer;

    /**
     * Runs once the engine finishes initializing; a nonzero code leaves ready false and logs a
     * speech_init_error analytics event carrying that code.
     */
    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            initCode = code;
            // 0 表示初始化成功
            if (code == 0) {
                ready = true;
                // Applied again after a successful init, on top of the constructor's own call.
                applyParameters();
            } else {
                ready = false;
                AnalyticsHelper.logEventWithParam(context, "speech_init_error", "ret", "code:" + code);
            }
        }

    };

    private RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int i, byte[] bytes) {

        }

        @Override
        public void onBeginOfSpeech() {
            if (callback != null) {
                callback.onSpeechBegin();
            }
        }

        @Override
        public void onEndOfSpeech() {
            if (callback != null) {
                callback.onSpeechEnd();
            }
        }

        @Override
        public void onResult(RecognizerResult recognizerResult, boolean isLast) {
            // isLast is passed through so callers can tell the final chunk of a session from
            // earlier ones.
            handleResult(recognizerResult,isLast);
        }

        @Override
        public void onError(SpeechError speechError) {
            if (callback != null) {
                callback.onSpeechError(speechError.getErrorCode(), speechError.getPlainDescription(true));
            }
        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {

        }
    };




    /**
     * Creates the instance on the first call from the application context; later calls ignore the
     * context argument.
     */
    public static CloudRecognizer getInstance(Context context) {
        if (instance == null) {
            instance = new CloudRecognizer(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The application context is kept only for the analytics call made in initListener.
     */
    public CloudRecognizer(Context context) {
        this.context = context.getApplicationContext();
        // initListener fires later with the init result, so ready is false until then.
        recognizer = SpeechRecognizer.createRecognizer(context, initListener);
        applyParameters();
    }

    public boolean isReady() {
        return ready;
    }

    public int getInitCode() {
        return initCode;
    }

    public void setCallback(RecognizerCallback callback) {
        this.callback = callback;
    }

    /**
     * Silently ignored before a successful init or after release, so no callback fires in that
     * case.
     */
    public void startListening() {
        if(ready && recognizer != null) {
            recognizer.startListening(recognizerListener);
        }
    }

    public void stopListening() {
        if(ready && recognizer != null) {
            recognizer.stopListening();
        }
    }

    public void cancel(){
        if(ready && recognizer != null) {
            recognizer.cancel();
        }
    }

    /**
     * Cancels any running session before destroying the engine; clearing instance makes
     * getInstance build a fresh recognizer next time.
     */
    public void release() {
        if (recognizer != null) {
            recognizer.cancel();
            recognizer.destroy();
        }
        ready = false;
        instance = null;
    }

    /**
     * The params null call clears earlier settings first, then each key is set again. vad_bos and
     * vad_eos are in milliseconds, so 5000 gives five seconds of silence before timing out at the
     * start or stopping at the end.
     */
    private void applyParameters() {
        //设置听写参数
        recognizer.setParameter("params", null);//清空参数
        recognizer.setParameter("engine_type", engineType);//根据引擎设置相应参数
        recognizer.setParameter("result_type",resultType);
        recognizer.setParameter("language", "en_us");
        recognizer.setParameter("accent",null);
        //设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        recognizer.setParameter("vad_bos", "5000");
        //设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        recognizer.setParameter("vad_eos", "5000");
        //设置标点符号:设置为无标点符号
        recognizer.setParameter("asr_ptt", "0");
    }

    /**
     * 处理识别结果
     */
    private void handleResult(RecognizerResult recognizerResult, boolean isLast) {
        // The result string is parsed twice, once for text and once for sn. A missing sn makes
        // optString return an empty string, parseInt throws, and sn stays 0 while the text still
        // reaches the callback.
        String text = parseResultText(recognizerResult.getResultString());
        int sn = 0;
        try {
            JSONObject resultJson = new JSONObject(recognizerResult.getResultString());
            sn = Integer.parseInt(resultJson.optString("sn"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (callback != null) {
            callback.onSpeechResult(sn, text, isLast);
        }
    }

    /**
     * 解析识别出来的结果文本
     */
    private String parseResultText(String json) {
        // Joins the w value of the first cw candidate in each ws entry, so ws
        // [{cw:[{w:"hel"}]},{cw:[{w:"lo"}]}] gives "hello". A parse failure returns whatever text
        // was built before it, empty if it failed at once.
        StringBuffer ret = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject jsonObject = new JSONObject(tokener);
            JSONArray words = jsonObject.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                ret.append(obj.getString("w"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }


    /**
     * 识别结果回调
     */
    public interface RecognizerCallback {
        public void onSpeechBegin();//开始识别

        /**
         * sn is 0 when the result carried no parsable sn.
         */
        public void onSpeechResult(int sn, String result, boolean isLast);//返回结果

        public void onSpeechError(int errorCode, String errorInfo);//出错

        public void onSpeechEnd();//结束识别


    }

}
