/*
 * Supplies a wheel with its item strings, the item count and the longest item's length.
 */
package com.rentalia.yingyuword.view;

/**
 * @Description: 滚轮适配器
 */

public interface WheelAdapter {
    String getItem(int index);
    int getItemCount();
    int getMaxItemLength();
}
