/*
 * Holds the server's list of practice words and the word model that screens hand to each other.
 * PractiseWord and its nested WordTrans and WordSentences are Parcelable. Each writeToParcel
 * writes its fields in a fixed order, and the matching CREATOR reads them back in that same order,
 * so the two must always change together. The outer wrapper, WordTrans and WordSentences expose
 * getters only, while PractiseWord also has setters for every field.
 */
package com.rentalia.yingyuword.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Response wrapper for a list of words to study: status, message and the words.
 */
public class PractiseWordInfo {
    private int status;
    private String message;
    private List<PractiseWord> data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * data stays null unless something fills it; there is no default empty list.
     */
    public List<PractiseWord> getData() {
        return data;
    }

    /**
     * One word with its phonetics, audio URLs, meanings and example sentences. It travels in
     * Intents, so it is Parcelable; select and markWrongPractise are set by the screens only.
     */
    public static class PractiseWord implements Parcelable {
        private int wordId;
        private String word;
        private String evo;
        private String avo;
        private String evoAudio;
        private String avoAudio;
        /**
         * These lists may be null; writeTypedList then writes a length of -1, and
         * createTypedArrayList reads that back as null, so null survives a round trip.
         */
        private List<WordTrans> trans;
        private List<WordSentences> sentences;
        private long time;
        /**
         * select and markWrongPractise are parcelled too, so a screen's marks survive being passed
         * in an Intent.
         */
        private boolean select;
        private boolean markWrongPractise;

        /**
         * Reads the fields in exactly the order writeToParcel writes them. Any mismatch shifts
         * every later read and yields wrong values or a failure.
         */
        public static final Creator<PractiseWord> CREATOR = new Creator<PractiseWord>() {
            @Override
            public PractiseWord createFromParcel(Parcel in) {
                PractiseWord word = new PractiseWord();
                word.wordId = in.readInt();
                word.word = in.readString();
                word.evo = in.readString();
                word.avo = in.readString();
                word.evoAudio = in.readString();
                word.avoAudio = in.readString();
                // Elements are rebuilt by WordTrans.CREATOR, which must match
                // WordTrans.writeToParcel, and likewise for WordSentences on the next line.
                word.trans = in.createTypedArrayList(WordTrans.CREATOR);
                word.sentences = in.createTypedArrayList(WordSentences.CREATOR);
                word.time = in.readLong();
                // Each boolean travels as one byte: 1 for true and 0 for false. Any nonzero byte
                // reads back as true.
                word.select = in.readByte() != 0;
                word.markWrongPractise = in.readByte() != 0;
                return word;
            }

            @Override
            public PractiseWord[] newArray(int size) {
                return new PractiseWord[size];
            }
        };

        /**
         * CREATOR starts from this constructor, so fields begin at 0, null or false before the
         * parcel values are assigned.
         */
        public PractiseWord() {
        }

        public int getWordId() {
            return wordId;
        }

        public void setWordId(int wordId) {
            this.wordId = wordId;
        }

        public String getWord() {
            return word;
        }

        public void setWord(String word) {
            this.word = word;
        }

        public String getEvo() {
            return evo;
        }

        public void setEvo(String evo) {
            this.evo = evo;
        }

        public String getAvo() {
            return avo;
        }

        public void setAvo(String avo) {
            this.avo = avo;
        }

        public String getEvoAudio() {
            return evoAudio;
        }

        public void setEvoAudio(String evoAudio) {
            this.evoAudio = evoAudio;
        }

        public String getAvoAudio() {
            return avoAudio;
        }

        public void setAvoAudio(String avoAudio) {
            this.avoAudio = avoAudio;
        }

        public List<WordTrans> getTrans() {
            return trans;
        }

        public void setTrans(List<WordTrans> trans) {
            this.trans = trans;
        }

        public List<WordSentences> getSentences() {
            return sentences;
        }

        public void setSentences(List<WordSentences> sentences) {
            this.sentences = sentences;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public boolean isSelect() {
            return select;
        }

        public void setSelect(boolean select) {
            this.select = select;
        }

        public boolean isMarkWrongPractise() {
            return markWrongPractise;
        }

        public void setMarkWrongPractise(boolean markWrongPractise) {
            this.markWrongPractise = markWrongPractise;
        }

        @Override
        public int describeContents() {
            // 0 means the contents hold no file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order is: id, word, two phonetics, two audio URLs, meanings, sentences, time,
            // then the two flags as bytes.
            dest.writeInt(wordId);
            dest.writeString(word);
            dest.writeString(evo);
            dest.writeString(avo);
            dest.writeString(evoAudio);
            dest.writeString(avoAudio);
            // A null list is written as length -1 rather than failing.
            dest.writeTypedList(trans);
            dest.writeTypedList(sentences);
            dest.writeLong(time);
            dest.writeByte((byte) (select ? 1 : 0));
            dest.writeByte((byte) (markWrongPractise ? 1 : 0));
        }
    }

    /**
     * One part of speech (pos, e.g. "n") with its Chinese meaning.
     */
    public static class WordTrans implements Parcelable {
        private String pos;
        private String cn;

        /**
         * Reads pos and then cn, the same order writeToParcel writes them.
         */
        public static final Creator<WordTrans> CREATOR = new Creator<WordTrans>() {
            @Override
            public WordTrans createFromParcel(Parcel in) {
                WordTrans trans = new WordTrans();
                trans.pos = in.readString();
                trans.cn = in.readString();
                return trans;
            }

            @Override
            public WordTrans[] newArray(int size) {
                return new WordTrans[size];
            }
        };

        public String getPos() {
            return pos;
        }

        public String getCn() {
            return cn;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(pos);
            dest.writeString(cn);
        }
    }

    /**
     * One example sentence with its Chinese translation.
     */
    public static class WordSentences implements Parcelable {
        private String content;
        private String cn;

        /**
         * Reads content and then cn, the same order writeToParcel writes them.
         */
        public static final Creator<WordSentences> CREATOR = new Creator<WordSentences>() {
            @Override
            public WordSentences createFromParcel(Parcel in) {
                WordSentences sentences = new WordSentences();
                sentences.content = in.readString();
                sentences.cn = in.readString();
                return sentences;
            }

            @Override
            public WordSentences[] newArray(int size) {
                return new WordSentences[size];
            }
        };

        public String getContent() {
            return content;
        }

        public String getCn() {
            return cn;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(content);
            dest.writeString(cn);
        }
    }
}
