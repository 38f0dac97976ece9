/*
 * Static helpers that read and write one string, long, int or boolean value in a named
 * SharedPreferences file, which is opened with mode 0 (private). Each writer opens the file, puts
 * one key and commits it; each reader returns the stored value, or the caller's default when the
 * key is absent. With a null Context the writers do nothing and the readers return a fallback
 * without touching storage. The clear helpers do not remove keys; they overwrite them with an
 * empty string or a zero.
 */
package com.obtazo.android.biu.common;

import android.content.Context;
import android.content.SharedPreferences;

public class BasePreference {

    /**
     * commit() writes to disk on the calling thread and blocks until the write is done, so it
     * should not run on a thread that must stay responsive; its boolean result is ignored here.
     */
    protected static void saveStringToPreference(Context context, String preferenceName, String key,String value) {
        if(context == null)
            return;

        SharedPreferences pref = context.getSharedPreferences(preferenceName, 0);
        if(pref == null)
            return;

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * An absent key yields defaultValue, but a key stored with another type, such as a long, makes
     * getString throw ClassCastException.
     */
    protected static String getStringFromPreference(Context context, String preferenceName, String key, String defaultValue){
        if(context == null)
            return null;

        SharedPreferences pref = context.getSharedPreferences(preferenceName, 0);
        if(pref == null)
            return defaultValue;
        return pref.getString(key,defaultValue);
    }

    /**
     * Stores an empty string instead of removing the key, so a later read returns "" rather than
     * the caller's default.
     */
    protected static void clearStringToPreference(Context context, String preferenceName, String key) {
        saveStringToPreference(context,preferenceName, key,"");
    }

    protected static void saveLongToPreference(Context context, String preferenceName, String key,long value) {
        if(context == null)
            return;

        SharedPreferences pref = context.getSharedPreferences(preferenceName, 0);
        if(pref == null)
            return;

        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * getLong throws ClassCastException if the key holds an int written by saveIntToPreference, so
     * each key must be read with the same type it was written with.
     */
    protected static long getLongFromPreference(Context context, String preferenceName, String key,long defaultValue){
        if(context == null)
            return 0;

        SharedPreferences pref = context.getSharedPreferences(preferenceName, 0);
        if(pref == null)
            return defaultValue;
        return pref.getLong(key,defaultValue);
    }

    /**
     * Writes 0L, so after a clear getLongFromPreference returns 0 even when the caller passes a
     * different default.
     */
    protected static void clearLongToPreference(Context context, String preferenceName, String key) {
        saveLongToPreference(context,preferenceName, key,0L);
    }

    protected static void saveIntToPreference(Context context, String preferenceName, String key,int value) {
        if(context == null)
            return;

        SharedPreferences pref = context.getSharedPreferences(preferenceName, 0);
        if(pref == null)
            return;

        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    protected static int getIntFromPreference(Context context, String preferenceName, String key,int defaultValue){
        if(context == null)
            return 0;

        SharedPreferences pref = context.getSharedPreferences(preferenceName, 0);
        if(pref == null)
            return defaultValue;
        return pref.getInt(key,defaultValue);
    }

    /**
     * Same as the long case: after a clear an int read returns 0, not the caller's default.
     */
    protected static void clearIntToPreference(Context context, String preferenceName, String key) {
        saveIntToPreference(context,preferenceName, key,0);
    }

    /**
     * Both a null context and a missing key yield defaultValue.
     */
    protected static boolean getBooleanFromPreference(Context context, String preferenceName, String key,boolean defaultValue){
        if (context == null)
            return defaultValue;

        SharedPreferences pref = context.getSharedPreferences(preferenceName, 0);
        if (pref == null)
            return defaultValue;
        return pref.getBoolean(key,defaultValue);
    }

    protected static void saveBooleanToPreference(Context context, String preferenceName, String key,boolean value){
        if(context == null)
            return;

        SharedPreferences pref = context.getSharedPreferences(preferenceName, 0);
        if(pref == null)
            return;

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
}
