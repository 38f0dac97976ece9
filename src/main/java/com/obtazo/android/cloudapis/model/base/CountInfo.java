package com.obtazo.android.cloudapis.model.base;

/**
 * Details of a list, search or collection reply: the total number of matching items, which may
 * exceed the number returned in one page.
 */
public class CountInfo {

    private long total;

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
