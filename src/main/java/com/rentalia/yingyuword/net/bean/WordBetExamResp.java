/*
 * Models a server response as an envelope of status code, message and a result payload, where the
 * payload is Parcelable so it can travel inside an Intent or Bundle. CREATOR rebuilds the payload
 * from a Parcel and writeToParcel writes it out. Both walk the seven fields in one fixed order
 * (pass, gain, periodGain, periodRank, correctRate, tips, remainTips), which differs from the
 * declaration order.
 */
package com.rentalia.yingyuword.net.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class WordBetExamResp {
    private int status;
    private String message;
    private WordBetExamResult data;

    public int getStatus() {

        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public WordBetExamResult getData() {
        return data;
    }

    public void setData(WordBetExamResult data) {
        this.data = data;
    }

    public static class WordBetExamResult implements Parcelable {
        private int pass;
        private float correctRate;
        private float gain;
        private float periodGain;
        private int periodRank;
        private String tips;
        private String remainTips;

        /**
         * Reads in exactly the order writeToParcel writes. Swapping two reads of the same type,
         * such as gain and periodGain, would silently put values in the wrong fields rather than
         * fail.
         */
        public static final Creator<WordBetExamResult> CREATOR = new Creator<WordBetExamResult>() {
            @Override
            public WordBetExamResult createFromParcel(Parcel in) {
                WordBetExamResult info = new WordBetExamResult();
                info.setPass(in.readInt());
                info.setGain(in.readFloat());
                info.setPeriodGain(in.readFloat());
                info.setPeriodRank(in.readInt());
                info.setCorrectRate(in.readFloat());
                info.setTips(in.readString());
                info.setRemainTips(in.readString());
                return info;
            }

            @Override
            public WordBetExamResult[] newArray(int size) {
                return new WordBetExamResult[size];
            }
        };

        public int getPass() {
            return pass;
        }

        public void setPass(int pass) {
            this.pass = pass;
        }

        public String getTips() {
            return tips;
        }

        public void setTips(String tips) {
            this.tips = tips;
        }

        public float getCorrectRate() {
            return correctRate;
        }

        public void setCorrectRate(float correctRate) {
            this.correctRate = correctRate;
        }

        public float getGain() {
            return gain;
        }

        public void setGain(float gain) {
            this.gain = gain;
        }

        public float getPeriodGain() {
            return periodGain;
        }

        public void setPeriodGain(float periodGain) {
            this.periodGain = periodGain;
        }

        public int getPeriodRank() {
            return periodRank;
        }

        public void setPeriodRank(int periodRank) {
            this.periodRank = periodRank;
        }

        public String getRemainTips() {
            return remainTips;
        }

        public void setRemainTips(String remainTips) {
            this.remainTips = remainTips;
        }

        /**
         * Returns 0 because the Parcel carries no file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the primitives first and the two strings last. Parcel.writeString accepts null,
         * and readString gives that null back.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.pass);
            dest.writeFloat(this.gain);
            dest.writeFloat(this.periodGain);
            dest.writeInt(this.periodRank);
            dest.writeFloat(this.correctRate);
            dest.writeString(this.tips);
            dest.writeString(this.remainTips);
        }
    }
}
