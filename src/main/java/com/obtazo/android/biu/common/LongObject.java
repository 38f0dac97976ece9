/*
 * Mutable holder for a long value, 0 by default, that callers can share and update by reference.
 */
package com.obtazo.android.biu.common;

public class LongObject {
    private long mValue;

    public LongObject() {
        mValue = 0;
    }

    public LongObject(long value) {
        mValue = value;
    }

    public long getValue() {
        return mValue;
    }

    public void setValue(long value) {
        mValue = value;
    }
}
