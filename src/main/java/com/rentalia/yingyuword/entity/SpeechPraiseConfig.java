package com.rentalia.yingyuword.entity;

import java.util.List;

/**
 * Voice praise settings, read from the server, the cache or the bundled asset: a version and the
 * audio to play for a right answer (answer 1) at a given streak (countMod) or for a wrong one
 * (answer 0).
 */
public class SpeechPraiseConfig {
    /**
     * status is 200 on success, as RespException assumes; the data is read only then.
     */
    private int status;
    private String message;
    private Data data;

    public int getStatus() {
        return status;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private int version;
        private List<SpeechPraise> config;

        public int getVersion() {
            return version;
        }

        public List<SpeechPraise> getConfig() {
            return config;
        }
    }

    /**
     * audio is an http URL or the name of a raw resource.
     */
    public static class SpeechPraise {
        /**
         * answer is 1 for a right answer and 0 for a wrong one; countMod is the streak an answer-1
         * entry is for.
         */
        private int answer;
        private int countMod;
        private String audio;

        public int getAnswer() {
            return answer;
        }

        public int getCountMod() {
            return countMod;
        }

        /**
         * A URL or a raw resource name, so callers must tell the two apart before playing it.
         */
        public String getAudio() {
            return audio;
        }
    }
}
