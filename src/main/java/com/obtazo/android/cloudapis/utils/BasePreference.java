/*
 * Static helpers that read and write single string, long, int and boolean values in a named
 * SharedPreferences file opened with MODE_PRIVATE. Every save writes one key and commits it
 * synchronously. Every read falls back to its default when the key is absent. With a null Context,
 * saves do nothing, while reads differ: the string read returns null, the long and int reads
 * return 0, and the boolean read returns the caller's default.
 */
package com.obtazo.android.cloudapis.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class BasePreference {

	/**
	 * commit() blocks until the value is written to disk. Its boolean result is ignored, so a
	 * failed write goes unnoticed.
	 */
	protected static void saveStringToPreference(Context context, String preferenceName, String key, String value) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(key, value);
				editor.commit();
			}
		}
	}

	/**
	 * A null context returns null, not defaultString, so callers must null-check even when they
	 * pass a default.
	 */
	protected static String getStringFromPreference(Context context, String preferenceName, String key, String defaultString) {
		if (context == null)
			return null;

		SharedPreferences sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		if (sp != null) {
			return sp.getString(key, defaultString);
		}

		return defaultString;
	}

	/**
	 * Writes an empty string instead of removing the key, so a later read returns "" rather than
	 * the default.
	 */
	protected static void clearStringToPreference(Context context, String preferenceName, String key) {
		saveStringToPreference(context, preferenceName, key, "");
	}

	protected static void saveLongToPreference(Context context, String preferenceName, String key, long value) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putLong(key, value);
				editor.commit();
			}
		}
	}

	/**
	 * A null context returns 0 regardless of defaultValue. For example, with defaultValue -1 the
	 * caller gets 0.
	 */
	protected static long getLongFromPreference(Context context, String preferenceName, String key, long defaultValue) {
		if (context == null)
			return 0;

		SharedPreferences sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		if (sp != null) {
			return sp.getLong(key, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * Stores 0 rather than removing the key, so a stored 0 cannot be told apart from a cleared
	 * value.
	 */
	protected static void clearLongToPreference(Context context, String preferenceName, String key) {
		saveLongToPreference(context, preferenceName, key, 0);
	}

	protected static void saveIntToPreference(Context context, String preferenceName, String key, int value) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt(key, value);
				editor.commit();
			}
		}
	}

	/**
	 * As with longs, a null context returns 0 and ignores defaultValue.
	 */
	protected static int getIntFromPreference(Context context, String preferenceName, String key, int defaultValue) {
		if (context == null)
			return 0;

		SharedPreferences sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		if (sp != null) {
			return sp.getInt(key, defaultValue);
		}
		return defaultValue;
	}

	/**
	 * Stores 0 rather than removing the key.
	 */
	protected static void clearIntToPreference(Context context, String preferenceName, String key) {
		saveIntToPreference(context, preferenceName, key, 0);
	}

	/**
	 * Unlike the numeric and string reads, a null context returns the caller's default here.
	 */
	protected static boolean getBooleanFromPreference(Context context, String preferenceName, String key, boolean defaultValue) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
			if (sp != null) {
				return sp.getBoolean(key, defaultValue);
			}
		}
		return defaultValue;
	}

	protected static void saveBooleanToPreference(Context context, String preferenceName, String key, boolean value) {
		if (context != null) {
			SharedPreferences sp = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(key, value);
				editor.commit();
			}
		}
	}
}
