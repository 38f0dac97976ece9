/*
 * Keeps the user's backup settings in memory and in the private "settings" preference file. Fields
 * start at built-in defaults, and load() overwrites them from the file, using those same defaults
 * for keys never written, so the getters show stored values only after load() runs. Each setter
 * updates its field and then commits that one key at once. Change dates for each handler are kept
 * apart, in the default preference file, under keys built from the handler name.
 */
package com.obtazo.android.biu.ui.backup.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.Locale;

public class SettingsModel {

	public static final String KEY_ENABLE_AUTO_BACKUP = "enableAutoBackup";
	public static final String KEY_BACKUP_DAYS = "backupDays";
	public static final String KEY_BACKUP_WHEN_CHARGING = "backupWhenCharging";
	public static final String KEY_STOP_BACKUP_WEHN_BATTERY_BELOW = "stopBackupWhenBatteryBelow";
	public static final String KEY_BACKUP_SCHEDULE = "backupSchedule";
	public static final String KEY_REMINDER_ME = "reminderMe";
	public static final String KEY_ENABLE_NOTIFICATION = "enableNotification";
	public static final String KEY_LAST_BACKUP_DATE = "lastBackupDate";
	public static final String KEY_REMINDER_DAYS = "reminderDays";
	public static final String KEY_CLOUD_ONLY_WIFI = "cloudOnlyWifi";
	public static final String KEY_SDCARD_USAGE = "sdcardUsage";
	public static final String KEY_SDCARD_ALLSIZESEEKBAR = "allSizeSeekBar";
	public static final String KEY_LOCALE = "locale";
	
	public static final String KEY_SOURCE = "source";
	public static final String KEY_TARGET = "target";
	
	/**
	 * Application context, so this model does not keep an activity alive.
	 */
	private Context mContext;
	
	private boolean enableAutoBackup;
	private boolean enableNotification = true;
	/**
	 * Minutes after midnight: 20 * 60 = 1200 stands for 20:00.
	 */
	private int backupSchedule = 20 * 60; //20:00;
	private int backupDays = 1;
	private boolean backupWhenCharging = true;
	private int stopBackupWhenBatteryBelow = 30;
	private boolean reminderMe = true;
	private int reminderDays = 7;
	private Date lastBackupDate;
	private int sdcardUsage = 0;
	private int allSizeSeekBar = 0;
	private boolean cloudOnlyWifi = true;
	private String locale;

	/**
	 * Persisted under KEY_SOURCE and KEY_TARGET; both stay false until they are set or loaded.
	 */
	private boolean hasSelectSource = false;
	private boolean hasSelectTarget = false;


	public SettingsModel(Context context) {
		mContext = context.getApplicationContext();
	}
	
	public boolean isEnableAutoBackup() {
		return enableAutoBackup;
	}

	/**
	 * commit writes synchronously and blocks the caller until the file is written; every setter
	 * below follows the same pattern.
	 */
	public void setEnableAutoBackup(boolean enableAutoBackup) {
		this.enableAutoBackup = enableAutoBackup;
		
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_ENABLE_AUTO_BACKUP, enableAutoBackup);
		editor.commit();
	}
	
	public int getBackupDays() {
		return backupDays;
	}

	public void setBackupDays(int backupDays) {
		this.backupDays = backupDays;
		
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_BACKUP_DAYS, backupDays);
		editor.commit();
	}

	public boolean isBackupWhenCharging() {
		return backupWhenCharging;
	}

	public void setBackupWhenCharging(boolean backupWhenCharging) {
		this.backupWhenCharging = backupWhenCharging;

		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_BACKUP_WHEN_CHARGING, backupWhenCharging);
		editor.commit();
	}

	public int getStopBackupWhenBatteryBelow() {
		return stopBackupWhenBatteryBelow;
	}

	public void setStopBackupWhenBatteryBelow(int stopBackupWhenBatteryBelow) {
		this.stopBackupWhenBatteryBelow = stopBackupWhenBatteryBelow;
		
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_STOP_BACKUP_WEHN_BATTERY_BELOW, stopBackupWhenBatteryBelow);
		editor.commit();
	}

	/**
	 * Derived, not read from reminderMe: true only when auto backup is off and notifications are
	 * on, so it is false whenever auto backup is enabled. The value stored by setReminderMe is
	 * loaded but never returned here.
	 */
	public boolean isReminderMe() {
		return !isEnableAutoBackup() && isEnableNotification();
	}

	public void setReminderMe(boolean reminderMe) {
		this.reminderMe = reminderMe;
		
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_REMINDER_ME, reminderMe);
		editor.commit();
	}
	
	public int getReminderDays() {
		return reminderDays;
	}

	public void setReminderDays(int reminderDays) {
		this.reminderDays = reminderDays;
		
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_REMINDER_DAYS, this.reminderDays);
		editor.commit();
	}

	public int getBackupSchedule() {
		return backupSchedule;
	}

	public void setBackupSchedule(int backupSchedule) {
		this.backupSchedule = backupSchedule;
		
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_BACKUP_SCHEDULE, backupSchedule);
		editor.commit();
	}

	public boolean isEnableNotification() {
		return enableNotification;
	}

	public void setEnableNotification(boolean enableNotification) {
		this.enableNotification = enableNotification;

		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_ENABLE_NOTIFICATION, enableNotification);
		editor.commit();
	}

	public Date getLastBackupDate() {
		return lastBackupDate;
	}

	/**
	 * A null date is stored as 0, which load() turns back into null.
	 */
	public void setLastBackupDate(Date lastBackupDate) {
		this.lastBackupDate = lastBackupDate;
		
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(KEY_LAST_BACKUP_DATE, lastBackupDate == null ? 0 : lastBackupDate.getTime());
		editor.commit();
	}
	
	public int getSdcardUsage() {
		return sdcardUsage;
	}

	public void setSdcardUsage(int sdcardUsage) {
		this.sdcardUsage = sdcardUsage;

		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_SDCARD_USAGE, sdcardUsage);
		editor.commit();
	}
	
	public void setAllSizeSeekBar(int allSizeSeekBar) {
		this.allSizeSeekBar = allSizeSeekBar;

		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(KEY_SDCARD_ALLSIZESEEKBAR, allSizeSeekBar);
		editor.commit();
	}
	
	public int getAllSizeSeekBar() {
		return allSizeSeekBar;
	}

	public boolean isCloudOnlyWifi() {
		return cloudOnlyWifi;
	}

	public void setCloudOnlyWifi(boolean cloudOnlyWifi) {
		this.cloudOnlyWifi = cloudOnlyWifi;
		
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_CLOUD_ONLY_WIFI, cloudOnlyWifi);
		editor.commit();
	}

	/**
	 * Opened on each call; every setter except the handler date one, and load(), share this
	 * private file.
	 */
	public SharedPreferences getSharedPreferences() {
		return mContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
		
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_LOCALE, locale);
		editor.commit();
	}

	/**
	 * Each read falls back to the field's current value, so a missing key keeps the default or
	 * whatever was set before.
	 */
	public void load() {
		SharedPreferences prefs = getSharedPreferences();
		enableAutoBackup = prefs.getBoolean(KEY_ENABLE_AUTO_BACKUP, enableAutoBackup);
		backupDays = prefs.getInt(KEY_BACKUP_DAYS, backupDays);
		backupWhenCharging = prefs.getBoolean(KEY_BACKUP_WHEN_CHARGING, backupWhenCharging);
		stopBackupWhenBatteryBelow = prefs.getInt(KEY_STOP_BACKUP_WEHN_BATTERY_BELOW, stopBackupWhenBatteryBelow);
		reminderMe = prefs.getBoolean(KEY_REMINDER_ME, reminderMe);
		enableNotification = prefs.getBoolean(KEY_ENABLE_NOTIFICATION, enableNotification);
		backupSchedule = prefs.getInt(KEY_BACKUP_SCHEDULE, backupSchedule);
		// 0 means no backup was recorded, matching what setLastBackupDate writes for null.
		long lastBackupTime = prefs.getLong(KEY_LAST_BACKUP_DATE, 0);
		lastBackupDate = lastBackupTime == 0 ? null : new Date(lastBackupTime);
		reminderDays = prefs.getInt(KEY_REMINDER_DAYS, reminderDays);
		sdcardUsage = prefs.getInt(KEY_SDCARD_USAGE, sdcardUsage);
		allSizeSeekBar = prefs.getInt(KEY_SDCARD_ALLSIZESEEKBAR, allSizeSeekBar);
		cloudOnlyWifi = prefs.getBoolean(KEY_CLOUD_ONLY_WIFI, cloudOnlyWifi);

		// Unlike the other keys, a missing locale falls back to the device's default locale
		// string, such as en_US, not to the field.
		locale = prefs.getString(KEY_LOCALE, Locale.getDefault().toString());

		hasSelectSource = prefs.getBoolean(KEY_SOURCE, hasSelectSource);
		hasSelectTarget = prefs.getBoolean(KEY_TARGET, hasSelectTarget);
	}
	
	/**
	 * Reads the default preference file, not "settings", under handlerName + "_lastChangedDate",
	 * and returns 0 when the key was never set; for a handler named "sms" the key is
	 * sms_lastChangedDate.
	 */
	public long getHandlerLastChangedDate(String handlerName) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		return prefs.getLong(handlerName + "_lastChangedDate", 0);
	}
	
	/**
	 * Writes to the same default-file key that getHandlerLastChangedDate reads, and commits at
	 * once.
	 */
	public void setHandlerLastChangedDate(String handlerName, long lastChangedDate) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(handlerName + "_lastChangedDate", lastChangedDate);
		editor.commit();
	}

	public boolean isHasSelectSource() {
		return hasSelectSource;
	}

	public void setHasSelectSource(boolean hasSelectSource) {
		this.hasSelectSource = hasSelectSource;
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_SOURCE, hasSelectSource);
		editor.commit();

	}

	public boolean isHasSelectTarget() {
		return hasSelectTarget;
	}

	public void setHasSelectTarget(boolean hasSelectTarget) {
		this.hasSelectTarget = hasSelectTarget;
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(KEY_TARGET, hasSelectTarget);
		editor.commit();
	}

}
