/*
 * Pairs a name string with a list of EngCnJieShi entries, one level of a word's definition data.
 */
package com.rentalia.yingyuword.entity;

import java.util.List;

public class EngCnCiXing {

    public String mCiXingName;

    public List<EngCnJieShi> mCiXingJieShi;
}
