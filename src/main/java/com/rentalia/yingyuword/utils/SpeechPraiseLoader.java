/*
 * Reads the speech_praise.json asset, decodes it as text and parses it with Gson into a
 * SpeechPraiseConfig. Any failure is printed and gives null.
 */
package com.rentalia.yingyuword.utils;

import android.content.Context;

import com.rentalia.yingyuword.entity.SpeechPraiseConfig;

import java.io.IOException;
import java.io.InputStream;

public class SpeechPraiseLoader {
    private static final String CONFIG_FILE_NAME = "speech_praise.json";

    public static SpeechPraiseConfig loadConfig(Context context) {
        InputStream inStream = null;
        try {
            inStream = context.getResources().getAssets().open(CONFIG_FILE_NAME);
            // The buffer is sized from available(), so it holds as many bytes as the stream
            // reports it can give without blocking.
            byte[] buffer = new byte[inStream.available()];//int available() 返回下一次不需阻塞地从此输入流读取的字节数。
            int len = -1;
            int temp = 0;
            while ((len = inStream.read(buffer)) != -1) {
                temp = temp + len;
            }
            inStream.close();

            // Builds the string from the counted bytes using the platform default charset.
            String json = new String(buffer, 0, temp);
            com.google.gson.Gson gson = new com.google.gson.Gson();
            SpeechPraiseConfig config = gson.fromJson(json, SpeechPraiseConfig.class);

            return config;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream again when an exception skipped the close above; close errors are
            // printed.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }
}
