/*
 * Lists storage devices on a background thread and reports them to an OnDeviceChangeListener as
 * DeviceItem lists. It also has helpers that read or set the selected item. Both lookups take the
 * storage type StorageModel reports as selected, check that the storage is accessible and list its
 * devices. Each device whose phone ID matches this phone is marked selected; if none matches, the
 * first device is. An inaccessible PC, cloud or SD card storage reaches the callback as a
 * BIUException.
 */
package com.obtazo.android.biu.ui.backup.model;

import android.content.Context;
import android.os.Looper;

import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.IStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.SDCardStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice.IStorageDevice;
import com.obtazo.android.biu.common.HardwareUtils;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.ui.backup.listeners.OnDeviceChangeListener;

import java.util.ArrayList;

public class DeviceModel {

    /**
     * The callback runs on the new worker thread, not on the caller's thread. It gets either the
     * list, which is null when nothing was found, or the caught exception.
     */
    public static void getDevices(Context context, StorageType type, OnDeviceChangeListener callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread a Looper if it has none; this thread never calls loop().
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                try {
                    StorageType type = StorageModel.getInstance().getSelectedItem().getType();
                    ArrayList<DeviceItem> deviceItems = listDevices(context, type, false);
                    if (callback != null)
                        callback.onDeviceChanged(true , deviceItems, null);
                }
                catch (BIUException ex) {
                    if (callback != null)
                        callback.onDeviceChanged(false , null, ex);
                }
            }
        }).start();
    }

    /**
     * Same flow as getDevices but lists with forRestore set, which switches to the SD card restore
     * listing when the current storage is an SD card.
     */
    public static void getDevicesForRestore(Context context, StorageType type, OnDeviceChangeListener callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                try {
                    StorageType type = StorageModel.getInstance().getSelectedItem().getType();
                    ArrayList<DeviceItem> deviceItems = listDevices(context, type, true);
                    if (callback != null)
                        callback.onDeviceChanged(true , deviceItems, null);
                }
                catch (BIUException ex) {
                    if (callback != null)
                        callback.onDeviceChanged(false , null, ex);
                }                
            }
        }).start();
    }

    /**
     * 
     * @return a DeviceItem list with status, null for no found devices
     * @throws BIUException
     */
    private static ArrayList<DeviceItem> listDevices(Context context, StorageType type, boolean forRestore) throws BIUException {

        StorageService storageService = StorageService.getInstance();
        IStorage storage = storageService.getStorage(type);
        // An inaccessible PC, cloud or SD card storage throws a BIUException with a code for that
        // type; any other inaccessible type returns null instead.
        if (!storage.isAccessible()) {

            if (type == StorageType.PC) {
                throw new BIUException(104);
            }
            else if (type == StorageType.CLOUD_POGO) {
                throw new BIUException(103);
            }
            else if (type == StorageType.SDCARD) {
                throw new BIUException(102);
            }
            return null;
        }

        ArrayList<IStorageDevice> devices = null;
        // The restore listing is picked from the current storage's type, not the looked-up one.
        // The cast therefore needs the looked-up storage to be an SDCardStorage whenever the
        // current storage is an SD card.
        if (forRestore && (StorageService.getInstance().getCurrentStorage().getType() == StorageType.SDCARD))
            devices = ((SDCardStorage)storage).listDevicesForRestore(true);
        else
           devices = storage.listDevices(true);

        // No devices gives null rather than an empty list, and callers pass that null on as a
        // successful result.
        if (devices == null || devices.size() == 0) {
            return null;
        }

        ArrayList<DeviceItem> deviceItems = new ArrayList<DeviceItem>();

        // Each device whose phone ID equals this phone's identity is marked selected, so more than
        // one entry can be selected.
        String phoneId = HardwareUtils.getPhoneIdentity(context);
        boolean isExist = false;
        for (IStorageDevice info : devices) {
            boolean isSelected = false;
            if (info.getPhoneID().equals(phoneId)) {
                isExist = true;
                isSelected = true;
            }
            deviceItems.add(new DeviceItem(info.getName(), info.getDescriptionName(), isSelected));
        }

        // With no match the first entry is selected, so a non-empty result always has at least one
        // selected item.
        if (!isExist) {
            deviceItems.get(0).setSelected(true);
        }
        return deviceItems;
    }

    /**
     * Returns the first selected item; null, an empty list or no selection all give null.
     */
    public static DeviceItem getSelectedItem(ArrayList<DeviceItem> items) {
        if (items == null || items.size() == 0) {
            return null;
        }

        for (DeviceItem item : items) {
            if (item.getSelected()) {
                return item;
            }
        }
        return null;
    }

    /**
     * An out-of-range index, such as -1 or the list size, leaves every flag unchanged. Otherwise
     * exactly that index is selected and all others are cleared.
     */
    public static void setSelectedItem(ArrayList<DeviceItem> items, int selectedIndex) {
        if (items == null || items.size() == 0) {
            return;
        }

        int size = items.size();
        if (selectedIndex < 0 || selectedIndex >= size) {
            return;
        }

        for (int i = 0; i < size; i++) {
            DeviceItem item = items.get(i);
            if (i == selectedIndex) {
                item.setSelected(true);
            }
            else {
                item.setSelected(false);
            }
        }
    }

    /**
     * Selects every item whose description name equals the argument and clears the rest, so no
     * match clears all. An item with a null description name throws NullPointerException.
     */
    public static void setSelectedItem(ArrayList<DeviceItem> items, String descriptionName) {

        if (items == null || items.size() == 0) {
            return;
        }

        for (DeviceItem i : items) {
            if (i.getDescriptionName().equals(descriptionName)) {
                i.setSelected(true);
            }
            else {
                i.setSelected(false);
            }
        }
    }
}
