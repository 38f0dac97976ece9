/*
 * Defines the backup-side store for device settings in five tables: APN entries, locale, system
 * settings name/value pairs, time zone and audio volume state. Every table except system settings
 * gets a column description built here; system settings uses nameValueNoidColumnsDescription,
 * which is inherited rather than declared in this class. The constructor ensures all five tables,
 * and count returns the number of system settings rows only. SystemSettingMetaDB reuses the same
 * names and descriptions for its meta tables.
 */
package com.obtazo.android.biu.core.backupcore.database;

import android.provider.BaseColumns;

import com.obtazo.android.biu.common.exception.DatabaseException;

import java.io.File;

@ SuppressWarnings("unused")
public class SystemSettingDataDB extends AbstractDataDB {
    // Holds the APN column names; _ID comes from BaseColumns, and these strings become the APN
    // table's columns through prepareApnPrefColumnDescription.
    public class ApnColumns implements BaseColumns {

        public static final String COLUMN_NAME = "name";
        public static final String COLUMN_APN = "apn";
        public static final String COLUMN_PROXY = "proxy";
        public static final String COLUMN_PORT = "port";
        public static final String COLUMN_MMSPROXY = "mmsproxy";
        public static final String COLUMN_MMSPORT = "mmsport";
        public static final String COLUMN_SERVER = "server";
        public static final String COLUMN_USER = "user";
        public static final String COLUMN_PASSWORD = "password";
        public static final String COLUMN_MMSC = "mmsc";
        public static final String COLUMN_MCC = "mcc";
        public static final String COLUMN_MNC = "mnc";
        public static final String COLUMN_NUMERIC = "numeric";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_CURRENT = "current";
    }

    public static final String TABLE_APN = "APN";

    public static final ColumnsDescription apnPrefColumnDescription = prepareApnPrefColumnDescription();

    // Every APN field is stored as a String, ports and mcc/mnc included, and only _id is Long.
    private static final ColumnsDescription prepareApnPrefColumnDescription() {
        ColumnsDescription r = new ColumnsDescription();

        r.put(ApnColumns._ID, Long.class);
        r.put(ApnColumns.COLUMN_NAME, String.class);
        r.put(ApnColumns.COLUMN_APN, String.class);
        r.put(ApnColumns.COLUMN_PROXY, String.class);
        r.put(ApnColumns.COLUMN_PORT, String.class);
        r.put(ApnColumns.COLUMN_MMSPROXY, String.class);
        r.put(ApnColumns.COLUMN_MMSPORT, String.class);
        r.put(ApnColumns.COLUMN_SERVER, String.class);
        r.put(ApnColumns.COLUMN_USER, String.class);
        r.put(ApnColumns.COLUMN_PASSWORD, String.class);
        r.put(ApnColumns.COLUMN_MMSC, String.class);
        r.put(ApnColumns.COLUMN_MCC, String.class);
        r.put(ApnColumns.COLUMN_MNC, String.class);
        r.put(ApnColumns.COLUMN_NUMERIC, String.class);
        r.put(ApnColumns.COLUMN_TYPE, String.class);
        r.put(ApnColumns.COLUMN_CURRENT, String.class);

        //Primary for update
        r.addPrimaryColumn(ApnColumns._ID);

        //For compare
        r.addCompareColumn(ApnColumns.COLUMN_APN);
        // The compare set is the apn name plus its type, while updates key on _id.
        r.addCompareColumn(ApnColumns.COLUMN_TYPE);

        return r;
    }

    public static final String TABLE_LOCALE = "Locale";

    // Locale is split into language, variant and country columns, each stored as a String beside a
    // Long _id.
    public static final String LOCALE_LANGUAGE = "Language";
    public static final String LOCALE_VARIANT = "Variant";
    public static final String LOCALE_COUNTRY = "Country";

    public static final ColumnsDescription localeColumnDescription = localeColumnDescription();

    private static final ColumnsDescription localeColumnDescription() {
        ColumnsDescription r = new ColumnsDescription();

        r.put(BaseColumns._ID, Long.class);
        r.put(LOCALE_LANGUAGE, String.class);
        r.put(LOCALE_VARIANT, String.class);
        r.put(LOCALE_COUNTRY, String.class);

        //Primary for update
        r.addPrimaryColumn(BaseColumns._ID);

        return r;
    }

    // The system settings table has no description in this class; it is created from the inherited
    // nameValueNoidColumnsDescription.
    public static final String TABLE_SETTINGS_SYSTEM = "SettingsSystem";

    public static final String TABLE_VOLUME = "Volume";

    public static final String VOLUME_IS_MICROPHONE_MUTE = "isMicrophoneMute";
    public static final String VOLUME_IS_SPEAKERPHONE_ON = "isSpeakerphoneOn";
    public static final String VOLUME_IS_WIRED_HEADSET_ON = "isWiredHeadsetOn";
    public static final String VOLUME_IS_BLUETOOTH_SCO_ON = "isBluetoothScoOn";
    public static final String VOLUME_RINGER_VIBRATE_TYPE = "RingerVibrateType";
    public static final String VOLUME_NOTIFICATION_VIBRATE_TYPE = "NotificationVibrateType";
    public static final String VOLUME_VOICE_CALL_VOLUME = "VoiceCallVolume";
    public static final String VOLUME_SYSTEM_VOLUME = "StreamingVolume";
    public static final String VOLUME_RING_VOLUME = "RingVolume";
    public static final String VOLUME_NOTIFICATION_VOLUME = "NotificationVolume";
    public static final String VOLUME_MUSIC_VOLUME = "MusicVolume";
    public static final String VOLUME_DTMF_VOLUME = "DtmfVolume";
    public static final String VOLUME_ALARM_VOLUME = "AlarmVolume";
    public static final String VOLUME_RINGER_MODE = "RingerMode";
    public static final String VOLUME_MODE = "Mode";

    public static final ColumnsDescription volumeColumnDescription = volumeColumnDescription();

    // Every volume column, flags and levels alike, is declared as String; only _id is Long, and it
    // is the sole primary column.
    private static final ColumnsDescription volumeColumnDescription() {
        ColumnsDescription r = new ColumnsDescription();

        r.put(BaseColumns._ID, Long.class);
        r.put(VOLUME_IS_MICROPHONE_MUTE, String.class);
        r.put(VOLUME_IS_SPEAKERPHONE_ON, String.class);
        r.put(VOLUME_IS_WIRED_HEADSET_ON, String.class);
        r.put(VOLUME_IS_BLUETOOTH_SCO_ON, String.class);
        r.put(VOLUME_RINGER_VIBRATE_TYPE, String.class);
        r.put(VOLUME_NOTIFICATION_VIBRATE_TYPE, String.class);
        r.put(VOLUME_VOICE_CALL_VOLUME, String.class);
        r.put(VOLUME_SYSTEM_VOLUME, String.class);
        r.put(VOLUME_RING_VOLUME, String.class);
        r.put(VOLUME_NOTIFICATION_VOLUME, String.class);
        r.put(VOLUME_MUSIC_VOLUME, String.class);
        r.put(VOLUME_DTMF_VOLUME, String.class);
        r.put(VOLUME_ALARM_VOLUME, String.class);
        r.put(VOLUME_RINGER_MODE, String.class);
        r.put(VOLUME_MODE, String.class);

        //Primary for update
        r.addPrimaryColumn(BaseColumns._ID);

        return r;
    }

    // TABLE_TIMEZONE and TIMEZONE hold the same string; one is used as the table name and the
    // other as its column name.
    public static final String TABLE_TIMEZONE = "Timezone";

    public static final String TIMEZONE = "Timezone";

    public static final ColumnsDescription timezoneColumnDescription = timezoneColumnDescription();

    // There is no _id here: the single timezone string is both the only column and the primary
    // column.
    private static final ColumnsDescription timezoneColumnDescription() {
        ColumnsDescription r = new ColumnsDescription();

        r.put(TIMEZONE, String.class);

        //Primary for update
        r.addPrimaryColumn(TIMEZONE);

        return r;
    }

    /* One instance of SystemSettingDataDB handle one instance of database at instancing */
    public SystemSettingDataDB(File file) throws DatabaseException {
        // Tables are ensured in a fixed order, and a DatabaseException from any call ends
        // construction. The table names used here must match those SystemSettingMetaDB passes for
        // its meta tables.
        super(file);

        ensureDataTableExists(TABLE_APN, apnPrefColumnDescription);
        ensureDataTableExists(TABLE_LOCALE, localeColumnDescription);
        ensureDataTableExists(TABLE_SETTINGS_SYSTEM, nameValueNoidColumnsDescription);
        ensureDataTableExists(TABLE_TIMEZONE, timezoneColumnDescription);
        ensureDataTableExists(TABLE_VOLUME, volumeColumnDescription);
    }

    @Override
    public int count() throws DatabaseException {
        // Only SettingsSystem rows are counted; APN, locale, time zone and volume rows do not
        // change the result.
        return countTable(TABLE_SETTINGS_SYSTEM);
    }
}
