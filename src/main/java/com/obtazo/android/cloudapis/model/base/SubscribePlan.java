package com.obtazo.android.cloudapis.model.base;

import android.text.TextUtils;

/**
 * Plan of a subscription, e.g. "Unlimited PRO".
 */
public class SubscribePlan {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Equal to an object of the same class with the same name; two null names are equal.
     */
    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) {
            return true;
        }
        if (rhs == null || rhs.getClass() != this.getClass()) {
            return false;
        }
        return TextUtils.equals(this.name, ((SubscribePlan) rhs).getName());
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
