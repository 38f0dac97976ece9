package com.obtazo.utm4j.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's own preferences file, opened by name and mode through the given context.
 */
public class SharedPrefs {

    private final SharedPreferences mPrefs;

    public SharedPrefs(Context context, String name, int mode) {
        mPrefs = context.getSharedPreferences(name, mode);
    }
}
