/*
 * Restores a device's system settings from one or more backup databases. restore() runs five steps
 * in a fixed order: locale, whitelisted Settings.System rows, audio state, APN rows and time zone.
 * Each step passes a table name and column description to the inherited restoreFromContentValues
 * or restoreRows, and a callback applies the rows read back. Sound settings stored as a display
 * name are turned into a MediaStore content URI, searched first in internal then external audio,
 * with the platform default as the fallback. The APN and time zone steps run only when the app
 * holds the matching permission, and the locale step only when HardwareUtils reports locale
 * support.
 */
package com.obtazo.android.biu.core.backupcore.restorer;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;

import com.obtazo.android.biu.common.HardwareUtils;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.DatabaseException;
import com.obtazo.android.biu.core.backupcore.database.SystemSettingDataDB;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class SystemSettingsRestorer extends AbsDataRestorer {
	public static final int RESTORE_OTHER_VOLUME = 1;
	public static final int RESTORE_RINGTONE_VOLUME = 2;
	/**
	 * As bits, RESTORE_ALL_VOLUME is the union of the other three values: 1 | 2 | 4 = 7.
	 */
	public static final int RESTORE_ALL_VOLUME = 7;
	public static final int RESTORE_EXTERNAL_VOLUME = 4;

	public SystemSettingsRestorer(List<File> restoreSrcDBList,
			final Context context) throws DatabaseException {
		super(restoreSrcDBList, context);

		// The inherited mDataDBList gets one SystemSettingDataDB per source file, in the same
		// order as the given list.
		mDataDBList = new ArrayList<>();

		for (File file : restoreSrcDBList) {
			mDataDBList.add(new SystemSettingDataDB(file));
		}
	}

	public SystemSettingsRestorer(File restoreSrcDBList, final Context context)
			throws DatabaseException {
		super(restoreSrcDBList, context);

		mDataDBList = new ArrayList<>();
		// The single-file form builds the same structure as the list constructor, with exactly one
		// database.
		mDataDBList.add(new SystemSettingDataDB(restoreSrcDBList));
	}

	/**
	 * A BIUException from any step ends the restore, so later steps do not run. The overwrite flag
	 * only reaches the settings and APN steps.
	 */
	@Override
	public void restore(boolean overwrite, boolean selectAll)
			throws BIUException, SQLiteException {
		restoreLocales();
		restoreSettingsSystem(overwrite);
		restoreVolume();
		restoreAPN(overwrite);
		restoreTimeZone();

	}

	/**
	 * Only the first row of the Locale table is used. If HardwareUtils reports no locale support,
	 * nothing is read.
	 */
	private void restoreLocales() throws BIUException {
		if (!HardwareUtils.supportLocales(mContext))
			return;

		restoreFromContentValues("Locale",
				SystemSettingDataDB.localeColumnDescription,
				new ContentValuesRestorer() {

					@Override
					public void restoreContentValues(List<ContentValues> valuesList)
							throws BIUException {

						if ((valuesList == null) || (valuesList.size() <= 0))
							return;

						ContentValues contentValues = valuesList.get(0);

						if (contentValues == null)
							return;

						String language = contentValues.getAsString("Language");
						String country = contentValues.getAsString("Country");
						String variant = contentValues.getAsString("Variant");

						// The system locale can only be changed through the hidden ActivityManagerNative API
						try {
							Class<?> activityManagerNative = Class
									.forName("android.app.ActivityManagerNative");
							Object am = activityManagerNative.getMethod("getDefault")
									.invoke(activityManagerNative);
							Object config = am.getClass()
									.getMethod("getConfiguration").invoke(am);
							config.getClass()
									.getDeclaredField("locale")
									.set(config, new Locale(language, country,
											variant));
							config.getClass().getDeclaredField("userSetLocale")
									.setBoolean(config, true);

							am.getClass()
									.getMethod("updateConfiguration",
											Configuration.class)
									.invoke(am, config);
						} catch (NoSuchMethodException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						}
					}
				});

	}

	/**
	 * Writes back only names listed in mSettingsWhiteList, one row at a time, as an update
	 * followed by an insert when needed.
	 */
	private void restoreSettingsSystem(boolean overwrite) throws BIUException {

		restoreFromContentValues("SettingsSystem",
				SystemSettingDataDB.nameValueNoidColumnsDescription,
				new ContentValuesRestorer() {

					@Override
					public void restoreContentValues(List<ContentValues> valuesList)
							throws BIUException {

						if ((valuesList == null) || valuesList.isEmpty())
							return;

						try {
							ContentResolver cr = mContext.getContentResolver();
							Uri destinationUri = getTableUri("SettingsSystem");

							// Without a destination URI no row can be written, so the whole step
							// fails instead of silently skipping.
							if (destinationUri == null)
								throw new BIUException(304, 20211);

							for (ContentValues contentValues : valuesList) {
								ContentValues updateParameters = new ContentValues();
								String value = contentValues.getAsString("value");
								String name = contentValues.getAsString("name");

								// A row with no name aborts the step with 20203. A name outside
								// the whitelist is only skipped.
								if (name == null)
									throw new BIUException(304, 20203);

								if (!mSettingsWhiteList.contains(name))
									continue;

								// A missing value is stored as SQL NULL, not dropped, so the
								// update still clears the existing setting.
								if (value != null) {
									updateParameters.put("value", value);
								} else {
									updateParameters.putNull("value");
								}

								// For ringtone, alarm_alert and notification_sound, a stored
								// display name such as Beep.ogg is replaced by a content URI
								// before writing. Any other name passes through unchanged.
								patchMediaValues(name, updateParameters);

								try {
									if (cr.update(destinationUri,
											updateParameters, "name=?",
											new String[] { name }) == 0) {
										// When no row named name exists yet, the row is inserted
										// from the patched values instead.
										updateParameters.put("name", name);
										cr.insert(destinationUri, updateParameters);
									}

								} catch (SecurityException e) {

								}

							}

						} catch (SQLiteException e) {
							throw new BIUException(304, 20206);
						} catch (IllegalArgumentException e) {
							throw new BIUException(304, 20203);
						} catch (UnsupportedOperationException e) {
							throw new BIUException(304, 20207);
						} catch (NullPointerException e) {
							throw new BIUException(304, 20208);
						}

					}
				});
	}

	private void restoreVolume() throws BIUException {

		restoreFromContentValues("Volume",
				SystemSettingDataDB.volumeColumnDescription,
				new ContentValuesRestorer() {

					@Override
					public void restoreContentValues(List<ContentValues> valuesList)
							throws BIUException {

						// Only the first row is applied. Every column is read as a boxed value and
						// unboxed into a primitive.
						if ((valuesList == null) || valuesList.isEmpty())
							return;

						ContentValues cv = valuesList.get(0);
						int mode = cv.getAsInteger("Mode");
						int ringerMode = cv.getAsInteger("RingerMode");
						int alarmVolume = cv.getAsInteger("AlarmVolume");
						int dtmfVolume = cv.getAsInteger("DtmfVolume");
						int musicVolume = cv.getAsInteger("MusicVolume");
						int notificationVolume = cv
								.getAsInteger("NotificationVolume");
						int ringVolume = cv.getAsInteger("RingVolume");
						int streamingVolume = cv.getAsInteger("StreamingVolume");
						int voiceCallVolume = cv.getAsInteger("VoiceCallVolume");
						int notificationVibrateType = cv
								.getAsInteger("NotificationVibrateType");
						int ringerVibrateType = cv
								.getAsInteger("RingerVibrateType");
						boolean isBluetoothScoOn = cv
								.getAsBoolean("isBluetoothScoOn");
						boolean isWiredHeadsetOn = cv
								.getAsBoolean("isWiredHeadsetOn");
						boolean isSpeakerphoneOn = cv
								.getAsBoolean("isSpeakerphoneOn");
						boolean isMicrophoneMute = cv
								.getAsBoolean("isMicrophoneMute");

						AudioManager audio = (AudioManager) mContext
								.getSystemService(Context.AUDIO_SERVICE);

						// The call mode is set first, then the music, system and voice-call
						// volumes, then the ringer mode, then the alarm, DTMF, notification and
						// ring volumes. Changes made before a later failure stay applied. The
						// StreamingVolume column feeds STREAM_SYSTEM.
						try {
							audio.setMode(mode);
							audio.setStreamVolume(
									AudioManager.STREAM_MUSIC,
									musicVolume, 0);
							audio.setStreamVolume(
									AudioManager.STREAM_SYSTEM,
									streamingVolume, 0);
							audio.setStreamVolume(
									AudioManager.STREAM_VOICE_CALL,
									voiceCallVolume, 0);
							audio.setRingerMode(ringerMode);
							audio.setStreamVolume(
									AudioManager.STREAM_ALARM, alarmVolume,
									0);
							audio.setStreamVolume(
									AudioManager.STREAM_DTMF, dtmfVolume, 0);
							audio.setStreamVolume(
									AudioManager.STREAM_NOTIFICATION,
									notificationVolume, 0);
							audio.setStreamVolume(
									AudioManager.STREAM_RING, ringVolume, 0);
							audio.setVibrateSetting(
									AudioManager.VIBRATE_TYPE_NOTIFICATION,
									notificationVibrateType);
							audio.setVibrateSetting(
									AudioManager.VIBRATE_TYPE_RINGER,
									ringerVibrateType);
							audio.setSpeakerphoneOn(isSpeakerphoneOn);
							audio.setMicrophoneMute(isMicrophoneMute);
							audio.setBluetoothScoOn(isBluetoothScoOn);
							// setWiredHeadsetOn is not part of the public API, so it is called by reflection
							Method setWiredHeadsetOn = null;
							try {
								setWiredHeadsetOn = audio.getClass()
										.getMethod("setWiredHeadsetOn",
												Boolean.TYPE);
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
								throw new BIUException(304, 20220,
										e.toString());
							}

							try {
								setWiredHeadsetOn.invoke(audio, isWiredHeadsetOn);
							} catch (IllegalAccessException e) {
								e.printStackTrace();
								throw new BIUException(304, 20204,
										e.toString());
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
								throw new BIUException(304, 20203,
										e.toString());
							} catch (InvocationTargetException e) {
								e.printStackTrace();
								throw new BIUException(304, 20221,
										e.toString());
							}

						} catch (SecurityException e) {
							throw new BIUException(307, 20500);
						}

					}
				});
	}

	/**
	 * Without WRITE_APN_SETTINGS the APN table is not read at all. Otherwise rows are copied by
	 * the inherited restoreRows, honouring overwrite.
	 */
	private void restoreAPN(boolean overwrite) throws BIUException {
		if (!supportAPN())
			return;

		restoreRows(overwrite, "APN", SystemSettingDataDB.apnPrefColumnDescription);
	}

	private void restoreTimeZone() throws BIUException {

		if (!supportTimeZone())
			return;

		// Only the first row's Timezone column is used. A null row leaves the time zone untouched.
		restoreFromContentValues("Timezone",
				SystemSettingDataDB.timezoneColumnDescription,
				new ContentValuesRestorer() {

					@Override
					public void restoreContentValues(
							List<ContentValues> valuesList) throws BIUException {

						if ((valuesList == null) || valuesList.isEmpty())
							return;

						ContentValues contentValues = valuesList.get(0);
						String timezone = null;

						if (contentValues != null) {
							timezone = contentValues.getAsString("Timezone");
							AlarmManager alarm = (AlarmManager) mContext
									.getSystemService(Context.ALARM_SERVICE);

							alarm.setTimeZone(timezone);
						}
					}
				});

	}

	/**
	 * These three values select which MediaStore audio flag column a lookup filters on.
	 * patchMediaValues picks one by setting name.
	 */
	private static final int MEDIATYPE_RINGTONE = 1;
	private static final int MEDIATYPE_ALARM = 2;
	private static final int MEDIATYPE_NOTIFICATION = 3;

	/**
	 * Setting names that restoreSettingsSystem may write. Any other name found in the backup is
	 * ignored. Matching is exact and case-sensitive, so SHOW_GTALK_SERVICE_STATUS must keep its
	 * capitals.
	 */
	private List<String> mSettingsWhiteList = Arrays.asList(new String[] {
			"accelerometer_rotation", "airplane_mode_on", "airplane_mode_radios",
			"alarm_alert", "always_finish_activities", "auto_time",
			"bluetooth_discoverability", "bluetooth_discoverability_timeout",
			"date_format", "debug_app", "dim_screen", "dtmf_tone",
			"end_button_behavior", "font_scale", "haptic_feedback_enabled",
			"mode_ringer", "mode_ringer_streams_affected",
			"mute_streams_affected", "next_alarm_formatted",
			"notification_sound", "bluetooth", "cell", "wifi", "ringtone",
			"screen_brightness", "screen_brightness_mode",
			"screen_off_timeout", "setup_wizard_has_run",
			"SHOW_GTALK_SERVICE_STATUS", "show_processes", "show_web_suggestions",
			"sound_effects_enabled", "stay_on_while_plugged_in",

			"auto_caps", "auto_punctuate", "auto_replace", "show_password",
			"time_12_24", "transition_animation_scale", "vibrate_on",
			"wait_for_debugger", "wallpaper_activity", "wifi_sleep_policy",
			"wifi_static_dns1", "wifi_static_dns2", "wifi_static_gateway",
			"wifi_static_ip", "wifi_static_netmask", "wifi_use_static_ip",
			"window_animation_scale", "notifications_use_ring_volume",
			"tty_mode", "time_source", "auto_answer" });

	private void patchMediaValues(String name, ContentValues contentValues)
			throws BIUException {
		if (TextUtils.isEmpty(name))
			return;

		if (name.equals("notification_sound"))
			patchMediaValue(contentValues, MEDIATYPE_NOTIFICATION);
		else if (name.equals("alarm_alert"))
			patchMediaValue(contentValues, MEDIATYPE_ALARM);
		else if (name.equals("ringtone"))
			patchMediaValue(contentValues, MEDIATYPE_RINGTONE);
	}

	private void patchMediaValue(ContentValues contentValues, int mediaType)
			throws BIUException {
		String uri = (String) contentValues.get("value");
		if (!TextUtils.isEmpty(uri) && !isContentUri(uri)) {
			String path = getMediaUri(mContext, uri, mediaType).toString();

			contentValues.remove("value");
			contentValues.put("value", path);
		}
	}

	private boolean isContentUri(String uri) {
		if (uri == null) {
			return false;
		}

		return uri.startsWith("content://");
	}

	/**
	 * Tries internal audio first, then external, and returns the first match. If both miss, or the
	 * path is null, it returns the platform default for the type. For example, an alarm name found
	 * nowhere becomes DEFAULT_ALARM_ALERT_URI.
	 */
	private Uri getMediaUri(Context context, String uriPath, int mediaType) {
		Uri defaultMediaUri = getDefaultMediaUri(mediaType);

		if (uriPath != null) {
			Uri mediaUri = getMediaUri(context, uriPath, mediaType, false);

			if (mediaUri != null) {
				return mediaUri;
			}

			mediaUri = getMediaUri(context, uriPath, mediaType, true);

			if (mediaUri != null) {
				return mediaUri;
			}
		}

		return defaultMediaUri;
	}

	private Uri getDefaultMediaUri(int mediaType) {
		Uri uri = null;
		// Any Throwable from the lookup, including an error raised by a missing constant, turns
		// into a null result.
		try {
			uri = getAPK8DefaultMediaUri(mediaType);
		} catch (Throwable e) {
			uri = null;
		}

		return uri;
	}

	/**
	 * Looks up one audio row by exact display name that is also flagged for the media type. For a
	 * ringtone the selection reads _display_name = ? AND is_ringtone <> 0. An unknown type returns
	 * null before any query.
	 */
	private Uri getMediaUri(Context context, String path, int mediaType,
			boolean external) {
		if (path == null) {
			return null;
		}

		Uri mediaBaseUri;
		String mediaTypeColumn;

		ContentResolver contentResolver = context.getContentResolver();
		String[] projections = { android.provider.MediaStore.Audio.Media._ID };

		switch (mediaType) {
		case MEDIATYPE_RINGTONE:
			mediaTypeColumn = android.provider.MediaStore.Audio.Media.IS_RINGTONE
					+ " <> 0";
			break;
		case MEDIATYPE_ALARM:
			mediaTypeColumn = android.provider.MediaStore.Audio.Media.IS_ALARM
					+ " <> 0";
			break;
		case MEDIATYPE_NOTIFICATION:
			mediaTypeColumn = android.provider.MediaStore.Audio.Media.IS_NOTIFICATION
					+ " <> 0";
			break;
		default:
			return null;
		}

		mediaBaseUri = (!external) ? (MediaStore.Audio.Media.INTERNAL_CONTENT_URI)
				: (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

		String selection = android.provider.MediaStore.Audio.Media.DISPLAY_NAME
				+ " = ?" + " AND " + mediaTypeColumn;
		String[] selectionArgs = { path };

		Cursor cursor = null;

		try {
			cursor = contentResolver.query(mediaBaseUri, projections, selection,
					selectionArgs, null);

			// No cursor or no rows means not found here, which lets the caller fall back to the
			// other volume or to the default.
			if ((cursor == null) || (cursor.getCount() == 0)) {
				return null;
			}

			// When several rows match, only the first is used. An _id of 42 on internal storage
			// yields the internal audio media URI with /42 appended.
			cursor.moveToFirst();
			String id = cursor.getString(cursor.getColumnIndex("_id"));
			return Uri.withAppendedPath(mediaBaseUri, id);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	private Uri getAPK8DefaultMediaUri(int mediaType) {
		switch (mediaType) {
		case MEDIATYPE_RINGTONE:
			return Settings.System.DEFAULT_RINGTONE_URI;
		case MEDIATYPE_ALARM:
			return Settings.System.DEFAULT_ALARM_ALERT_URI;
		case MEDIATYPE_NOTIFICATION:
			return Settings.System.DEFAULT_NOTIFICATION_URI;
		}

		// Any type outside the three known values falls back to the default ringtone URI.
		return Settings.System.DEFAULT_RINGTONE_URI;
	}

	private boolean supportTimeZone() {
		return checkPermission(mContext, "android.permission.SET_TIME_ZONE");
	}

	private boolean supportAPN() {
		return checkPermission(mContext, "android.permission.WRITE_APN_SETTINGS");
	}

	/**
	 * checkCallingOrSelfPermission also accepts a permission held by the calling process during an
	 * IPC, not only one held by this app.
	 */
	private boolean checkPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
