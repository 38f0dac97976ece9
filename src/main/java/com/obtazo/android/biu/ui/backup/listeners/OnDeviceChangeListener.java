/*
 * Callback for a device lookup: on success it passes a device list, which may be null; on failure
 * it passes null and an exception.
 */
package com.obtazo.android.biu.ui.backup.listeners;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.ui.backup.model.DeviceItem;

import java.util.ArrayList;

public interface OnDeviceChangeListener {
    void onDeviceChanged(boolean isSuccess, ArrayList<DeviceItem> deviceList, BIUException ex);
}
