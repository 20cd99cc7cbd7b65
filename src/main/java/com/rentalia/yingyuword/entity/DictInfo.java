/*
 * Holds one dictionary entry's id, word, first-letter and short-meaning fields; two instances are
 * equal when their mId values match, whatever their other fields hold.
 */
package com.rentalia.yingyuword.entity;

public class DictInfo {
   
    public int mId;
    
    public String mWord;
   
    public String mFirstLetter;
    
    public String mShiyiSimple;
    
    @Override
    public boolean equals(Object obj) {
        if(obj == null){
            return false;
        }
        if(obj instanceof DictInfo){
            DictInfo compare = (DictInfo)obj;
            return mId==compare.mId;
        }
        return false;
    }
}
