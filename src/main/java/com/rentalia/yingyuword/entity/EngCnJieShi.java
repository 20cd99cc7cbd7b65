/*
 * Pairs one explanation string with a list of sample strings.
 */
package com.rentalia.yingyuword.entity;

import java.util.List;

public class EngCnJieShi {
    public String mJieShi;

    public List<String> mSamples;
}
