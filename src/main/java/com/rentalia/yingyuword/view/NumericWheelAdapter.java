/*
 * Supplies a WheelView with the consecutive integers from minValue to maxValue inclusive as text,
 * optionally through a String.format pattern.
 */
package com.rentalia.yingyuword.view;

public class NumericWheelAdapter implements WheelAdapter {
    /** The default max value */
    public static final int DEFAULT_MAX_VALUE = 9;

    /** The default min value */
    private static final int DEFAULT_MIN_VALUE = 0;

    private int minValue;
    private int maxValue;
    private String format;

    public NumericWheelAdapter() {
        this(DEFAULT_MIN_VALUE, DEFAULT_MAX_VALUE);
    }

    public NumericWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, null);
    }

    public NumericWheelAdapter(int minValue, int maxValue, String format){
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
    }

    @Override
    public String getItem(int index) {
        // Indexes outside 0 to count-1 give null; for the range 1 to 31, index 4 gives "5".
        if (index >= 0 && index < getItemCount()) {
            int value = minValue + index;
            return format != null ? String.format(format, value) : Integer.toString(value);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return maxValue - minValue + 1;
    }

    @Override
    public int getMaxItemLength() {
        // Width in characters of the widest value: for -5 to 12, the larger magnitude 12 has two
        // digits, plus one for the minus sign, giving 3.
        int length = Integer.toString(Math.max(Math.abs(maxValue), Math.abs(minValue))).length();
        if(minValue < 0){
            length++;
        }
        return length;
    }
}
