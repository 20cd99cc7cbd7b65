/*
 * Bundles a word's basic DictQuery.DictWord record with its EngCnDictInfo explanation data.
 */
package com.rentalia.yingyuword.entity;

import com.rentalia.yingyuword.dictdb.DictQuery;

public class WordDetailNetworkInfo {

    // 单词的基本信息
    public DictQuery.DictWord mBasicsWordInfo;

    // 单词对应的中英文解释
    public EngCnDictInfo mECDictInfo;


}
