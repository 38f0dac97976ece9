/*
 * Remembers whether each storage target is selected, using one preference group per type named
 * "target" plus the type's former numeric ID. The getter and setter share the naming helper, so
 * they read and write the same group.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage;

import android.content.Context;

import com.obtazo.android.biu.common.BasePreference;

public class PreferenceStorage extends BasePreference {
    private static final String PREFS_NAME = "target";
    private static final String KEY_SELECTED = "selected";

    public static boolean getIsStorageSelected(Context context, StorageType storageType, boolean defaultValue)
    {
        String key = getPerferenceName(storageType);
        return getBooleanFromPreference(context,key,KEY_SELECTED,defaultValue);
    }

    public static void saveIsStorageSelected(Context context, StorageType storageType, boolean isSelected)
    {
        String key = getPerferenceName(storageType);
        saveBooleanToPreference(context, key, KEY_SELECTED, isSelected);
    }

    /**
     * SDCARD maps to former ID 3, giving group "target3"; CLOUD_POGO gives "target1" and PC gives
     * "target2".
     */
    private static String getPerferenceName(StorageType storageType){
        return PREFS_NAME + String.valueOf(StorageType.getOriginalStorageTypeID(storageType));
    }
}
