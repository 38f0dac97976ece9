/*
 * Stores the chosen SD card volume's path, description, removable flag and primary flag as
 * separate keys in the "sdcard" preference group, with one getter and one setter per key. The
 * stored fields mirror those of StorageVolume, so a volume can be saved field by field and rebuilt
 * later. Nothing ties the keys together: each setter writes one key, and each getter falls back to
 * its own default when that key is absent.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage;

import android.content.Context;

import com.obtazo.android.biu.common.BasePreference;

public class PreferenceSDCard extends BasePreference {
    private static final String KEY_VOLUME_PATH = "Path";
    private static final String KEY_VOLUME_DESCRIPTION = "Desc";
    private static final String KEY_VOLUME_REMOVABLE = "Removable";
    private static final String KEY_VOLUME_PRIMARY = "Primary";
    private static final String PREFS_NAME = "sdcard";

    /**
     * Returns an empty string when no path has been saved.
     */
    public static String getVolumePathFromPreference(Context context)
    {
        return getStringFromPreference(context, PREFS_NAME, KEY_VOLUME_PATH, "");
    }

    public static void saveVolumePathToPreference(Context context, String path)
    {
        saveStringToPreference(context, PREFS_NAME, KEY_VOLUME_PATH, path);
    }

    public static String getVolumeDescriptionFromPreference(Context context)
    {
        return getStringFromPreference(context, PREFS_NAME, KEY_VOLUME_DESCRIPTION, "");
    }

    public static void saveVolumeDescriptionToPreference(Context context, String description)
    {
        saveStringToPreference(context, PREFS_NAME, KEY_VOLUME_DESCRIPTION, description);
    }

    public static boolean getVolumeRemovableFromPreference(Context context)
    {
        return getBooleanFromPreference(context, PREFS_NAME, KEY_VOLUME_REMOVABLE, false);
    }

    public static void saveVolumeRemovableToPreference(Context context, boolean isRemovable)
    {
        saveBooleanToPreference(context, PREFS_NAME, KEY_VOLUME_REMOVABLE, isRemovable);
    }

    /**
     * Defaults to true, unlike the removable flag, so a volume that was never saved reads as
     * primary and non-removable.
     */
    public static boolean getVolumePrimaryFromPreference(Context context)
    {
        return getBooleanFromPreference(context, PREFS_NAME, KEY_VOLUME_PRIMARY, true);
    }

    public static void saveVolumePrimaryToPreference(Context context, boolean isPrimary)
    {
        saveBooleanToPreference(context, PREFS_NAME, KEY_VOLUME_PRIMARY, isPrimary);
    }
}
