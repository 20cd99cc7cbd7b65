/*
 * Holds the word player's settings as public int fields, each starting from one of the constants
 * below. Callers copy a config with clone and compare two copies with isCoreValueChanged.
 */
package com.rentalia.yingyuword.entity;

public class VocabularyPlayConfig implements Cloneable{

    //顺序播放单词
    public static final int PLAY_ORDER_LINE = 0;
    //随机播放单词
    public static final int PLAY_ORDER_RANDOM = 1;

    //自动播放模式
    public static final int PLAY_MODE_AUTO = 0;
    //手动播放模式
    public static final int PLAY_MODE_MANUAL = 1;

    //正常音量
    public static final int PLAY_VOLUME_NORMAL = 0;
    //静音
    public static final int PLAY_VOLUME_SILENT = 1;

    public static final int WORD_VOICE_ACCENT_EN = 0;
    public static final int WORD_VOICE_ACCENT_US = 1;

    public static final int DEFAULT_WORD_PLAY_COUNT = 3;

    /**
     * An instance constant, unlike the others, so each object carries its own copy; it seeds
     * playTimeout with 5.
     */
    private final int DEFAULT_PLAY_TIMEOUT = 5;
    private static final int DEFAULT_ITEM_PLAY_COUNT = 1;//播放次数

    /**
     * 播放器配置
     */
    public int playVolume = PLAY_VOLUME_NORMAL;  //音量
    public int playMode = PLAY_MODE_AUTO; //播放模式
    /**
     * 单词发音口音
     * 0 - 英式
     * 1 - 美式
     */
    public int wordVoiceAccent = WORD_VOICE_ACCENT_EN;
    /**
     * 播放顺序
     */
    public int playOrderMode = PLAY_ORDER_LINE;
    /**
     * 每个条目播放次数
     */
    public int itemPlayCount = DEFAULT_ITEM_PLAY_COUNT;
    /**
     * 超时时间
     */
    public int playTimeout = DEFAULT_PLAY_TIMEOUT;

    /**
     * Compares only volume, per-item play count and timeout, so differences in playMode,
     * wordVoiceAccent or playOrderMode alone return false. A null config throws
     * NullPointerException.
     */
    public boolean isCoreValueChanged(VocabularyPlayConfig config){
        return config.playVolume != playVolume || config.itemPlayCount != itemPlayCount || config.playTimeout != playTimeout;
    }

    @Override
    public VocabularyPlayConfig clone() {
        // Object.clone makes a field-by-field copy, which is complete here because every field is
        // a primitive; since the class implements Cloneable, super.clone does not throw and null
        // is not returned.
        VocabularyPlayConfig cloneObj = null;
        try {
            cloneObj  = (VocabularyPlayConfig) super.clone();
        } catch (CloneNotSupportedException e) {
        }
        return cloneObj;
    }
}
