/*
 * Stores each source's selected flag as a boolean under the key "selected". Each source type has
 * its own preference store, and reads and writes go through the BasePreference helpers.
 */
package com.obtazo.android.biu.ui.backup.model;

import android.content.Context;

import com.obtazo.android.biu.common.BasePreference;

public class PreferenceSource extends BasePreference {

    private static final String PREFERENCE_NAME = "item";

    private static final String KEY_SELECTED = "selected";

    public static void saveSourceSelectedToPreference(Context context, 
                                                      SourceType sourceType, 
                                                      boolean item) {            
        saveBooleanToPreference(context, getPreferenceName(sourceType), KEY_SELECTED, item);
    }

    public static boolean getSourceSelectedFromPreference(Context context, 
                                                          SourceType sourceType, 
                                                          boolean defaultValue) {
        return getBooleanFromPreference(context, getPreferenceName(sourceType), KEY_SELECTED, defaultValue);
    }

    /**
     * The name is the prefix joined with the type's original source type ID; for example, an ID of
     * 3 gives "item3".
     */
    private static String getPreferenceName(SourceType sourceType) {
        return PREFERENCE_NAME +SourceType.getOriginalSourceTypeID(sourceType);
    }
}
