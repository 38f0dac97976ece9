/*
 * Stores and reads the chosen local storage volume as a string under KEY_LOCALSTORAGE in the
 * "settings" preference file, using BasePreference's helpers; reading with nothing stored returns
 * the empty default.
 */
package com.obtazo.android.biu.ui.backup.activity.setting;

import android.content.Context;

import com.obtazo.android.biu.common.BasePreference;

/**
 * Represents settings that stored in preference file.
 * */
public class PreferenceSettings  extends BasePreference {
    public static final String KEY_PREFERENCES_NAME = "settings";

    public static final String KEY_LOCALSTORAGE = "local_storage";

    public static void setStorageVolumnToPreference(final Context context, String value){
        saveStringToPreference(context, KEY_PREFERENCES_NAME, KEY_LOCALSTORAGE, value);
    }

    public static String getStorageVolumnFromPreference(final Context context){
        return getStringFromPreference(context, KEY_PREFERENCES_NAME, KEY_LOCALSTORAGE, "");
    }
}
