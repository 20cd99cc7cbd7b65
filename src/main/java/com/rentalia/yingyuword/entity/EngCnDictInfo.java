/*
 * Holds a word and its id together with a list of EngCnCiXing groups.
 */
package com.rentalia.yingyuword.entity;

import java.util.List;

/**
 * 单词的中英文对照释义
 */
public class EngCnDictInfo {

    public int mId;

    // 单词
    public String mWord;

    public List<EngCnCiXing> mShiyi;


}
