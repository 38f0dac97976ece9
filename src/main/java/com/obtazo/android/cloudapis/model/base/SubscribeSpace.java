package com.obtazo.android.cloudapis.model.base;

/**
 * Storage space of a subscription in bytes. Either value may be missing (null).
 */
public class SubscribeSpace {

    private Long capacity;
    private Long used;

    public Long getCapacity() {
        return capacity;
    }

    public void setCapacity(Long capacity) {
        this.capacity = capacity;
    }

    public Long getUsed() {
        return used;
    }

    public void setUsed(Long used) {
        this.used = used;
    }

    /**
     * Equal to an object of the same class with the same capacity and used values; two nulls are
     * equal.
     */
    @Override
    public boolean equals(Object rhs) {
        if (this == rhs) {
            return true;
        }
        if (rhs == null || rhs.getClass() != this.getClass()) {
            return false;
        }
        SubscribeSpace other = (SubscribeSpace) rhs;
        return (capacity == null ? other.getCapacity() == null : capacity.equals(other.getCapacity()))
                && (used == null ? other.getUsed() == null : used.equals(other.getUsed()));
    }

    @Override
    public int hashCode() {
        return 31 * (capacity == null ? 0 : capacity.hashCode()) + (used == null ? 0 : used.hashCode());
    }
}
