/*
 * Maps each PC connection state to a fixed integer index and a text description, with lookups from
 * either one that fall back to DisConnected when nothing matches.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage;

import android.text.TextUtils;

public enum PCConnectionState {
    BackingUp(0, "StateIsBackingUp"),
    Restoring(1, "StateIsRestoring"),
    Monitoring(2, "StateIsMonitoring"),
    Connected(3, "StateIsConnnected"),
    DisConnected(4, "StateIsDisconnected"),
    Removing(5, "StateIsRemoving");

    private String mDescription;
    private int mIndex;

    PCConnectionState(int index, String description) {
        mDescription = description;
        mIndex = index;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * Linear scan over values(); an unknown index such as 9 yields DisConnected, not null.
     */
    public static PCConnectionState getStorageState(int index) {
        PCConnectionState value = PCConnectionState.DisConnected;
        for (int i = 0; i < PCConnectionState.values().length; i ++) {
            if (PCConnectionState.values()[i].getIndex() == index) {
                value = PCConnectionState.values()[i];
                break;
            }
        }
        return value;
    }

    /**
     * Compares descriptions ignoring case, so "stateisrestoring" gives Restoring; null, empty or
     * unmatched text gives DisConnected.
     */
    public static PCConnectionState getStorageType(String description) {
        PCConnectionState value = PCConnectionState.DisConnected;
        if (!TextUtils.isEmpty(description)) {
            for (int i = 0; i < PCConnectionState.values().length; i ++) {
                if (PCConnectionState.values()[i].getDescription().equalsIgnoreCase(description)) {
                    value = PCConnectionState.values()[i];
                    break;
                }
            }
        }
        return value;
    }
}
