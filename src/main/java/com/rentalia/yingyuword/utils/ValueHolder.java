package com.rentalia.yingyuword.utils;

/**
 * Mutable box used as an out-parameter, as in DeviceUtils.requestUrl filling a response body.
 */
public class ValueHolder<T> {

    /**
     * Holds a value inside this object. If the value is a primitive, such as int or
     * boolean, use the respective wrapper class.
     */
    public T value;

    /**
     * Creates a new ValueHolder object with a specified value.
     * @param value the value to hold
     */
    public ValueHolder(T value) {
        this.value = value;
    }
}
