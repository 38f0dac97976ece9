/*
 * Backs up system settings into a SystemSettingDataDB built on the new data file. It collects APN
 * rows from the telephony carriers provider, the current locale, Settings.System rows, the default
 * time zone ID and a single snapshot of audio state. index() runs the private steps in a fixed
 * order. Each step first records its table name and source URI with insertTableUrl, then copies
 * provider rows through the inherited indexRows or builds ContentValues for the inherited
 * index(table, columns, values). APN and time zone rows are written only when a permission check
 * passes. In count-only mode every step except Settings.System returns before touching the
 * database.
 */
package com.obtazo.android.biu.core.backupcore.indexer;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;

import com.obtazo.android.biu.common.HardwareUtils;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.DatabaseException;
import com.obtazo.android.biu.core.backupcore.database.SystemSettingDataDB;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class SystemSettingIndexer extends AbsDataIndexer{
    /**
     * Serves both as the query source for the APN rows and as the URL string stored for the "APN"
     * table.
     */
    public static final Uri APN_TABLE_URI = Uri.parse("content://telephony/carriers");

    public SystemSettingIndexer(File aOldDataDB, File aNewDataFile, Context aContext) throws DatabaseException {
        super(aOldDataDB, aNewDataFile, aContext);
        // Assigns the inherited mNewDataDB, so every insertTableUrl and index call in this class
        // writes into a database with this settings schema.
        mNewDataDB = new SystemSettingDataDB(aNewDataFile);
    }

    @Override
    public IndexedInfo index(boolean aCountOnly) throws BIUException, SQLiteException {
        IndexedInfo info = new IndexedInfo();

        indexAPN(aCountOnly);
        indexLocales(aCountOnly);

        // Only the Settings.System row count becomes mTotalCount; the other steps' return values
        // are dropped, so a locale or volume row never changes the reported total.
        info.mTotalCount = indexSystemSetting(aCountOnly);
        indexTimeZone(aCountOnly);
        indexVolume(aCountOnly);

        // The new file is listed for transfer only when something was indexed and
        // compareDataDBFileMD5 returns false; otherwise mIndexedFiles is not set here.
        if((info.mTotalCount > 0) && !compareDataDBFileMD5()){
            info.mIndexedFiles = new ArrayList<File>();
            info.mIndexedFiles.add(mNewDataDBFile);
        }

        return info;
    }

    private int indexAPN(boolean aCountOnly) throws BIUException{
        // In count-only mode nothing is written, not even the table URL entry.
        if(aCountOnly) {
            return 0;
        }

        // The table URL is recorded before the permission check, so without WRITE_APN_SETTINGS an
        // "APN" entry exists with zero rows.
        mNewDataDB.insertTableUrl("APN", APN_TABLE_URI.toString());
        return supportAPN() ?
                indexRows(aCountOnly,
                        "APN",
                        SystemSettingDataDB.apnPrefColumnDescription,
                        APN_TABLE_URI,
                        null,
                        null,
                        null,
                        null)
                : 0;
    }

    private int indexLocales(boolean aCountOnly) throws BIUException{
        if(aCountOnly) {
            return 0;
        }

        int count = 0;
        // Locale has no content provider, so its table URL is stored as null.
        mNewDataDB.insertTableUrl("Locale", null);

        if(HardwareUtils.supportLocales(mContext)) {
            List<ContentValues> extractedValues = new ArrayList<>();
            ContentValues contentValues = new ContentValues();

            // Prefers the system configuration's locale and falls back to this app's configuration
            // only when that is null.
            Locale locale = Resources.getSystem().getConfiguration().locale;
            if (null == locale) {
                locale = mContext.getResources().getConfiguration().locale;
            }
            contentValues.put("Language", locale.getLanguage());
            contentValues.put("Country", locale.getCountry());
            contentValues.put("Variant", locale.getVariant());
            // A fixed _id of 0 keeps the table to one row for the single current locale.
            contentValues.put("_id", 0);

            extractedValues.add(contentValues);
            // Always 1 here, since exactly one ContentValues was added.
            count = extractedValues.size();

            index("Locale",
                    SystemSettingDataDB.localeColumnDescription,
                    extractedValues);
        }

        return count;
    }

    private int indexSystemSetting(boolean aCountOnly) throws BIUException{
        // Unlike the other steps there is no count-only guard, so this table URL is written even
        // when only counting.
        mNewDataDB.insertTableUrl("SettingsSystem", Settings.System.CONTENT_URI.toString());
        return indexRows(aCountOnly,
                "SettingsSystem",
                SystemSettingDataDB.nameValueNoidColumnsDescription,
                Settings.System.CONTENT_URI,
                null,
                null,
                null,
                null);
    }

    private int indexTimeZone(final boolean aCountOnly) throws BIUException {
        if(aCountOnly) {
            return 0;
        }

        int count = 0;
        mNewDataDB.insertTableUrl("Timezone", null);

        // Without SET_TIME_ZONE held by the caller or this process, the table URL is kept but no
        // row is written and 0 is returned.
        if(supportTimeZone()) {
            List<ContentValues> extractedValues = new ArrayList<>();
            ContentValues contentValues = new ContentValues();
            // Stores only the zone ID string, such as "America/New_York", not its offset.
            contentValues.put("Timezone", TimeZone.getDefault().getID());

            extractedValues.add(contentValues);
            count = extractedValues.size();
            index("Timezone",
                    SystemSettingDataDB.timezoneColumnDescription,
                    extractedValues);
        }

        return count;
    }

    private int indexVolume(boolean aCountOnly) throws BIUException{
        if(aCountOnly) {
            return 0;
        }

        // Volume has no permission gate, so outside count-only mode one row is always written.
        mNewDataDB.insertTableUrl("Volume", null);

        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        List<ContentValues> extractedValues = new ArrayList<>();
        ContentValues contentValues = new ContentValues();
        // One row holds the audio mode, ringer mode, seven stream volumes, two vibrate settings
        // and four on/off flags.
        contentValues.put("Mode"                    , am.getMode());
        contentValues.put("RingerMode"              , am.getRingerMode());
        contentValues.put("AlarmVolume"             , am.getStreamVolume(AudioManager.STREAM_ALARM));
        contentValues.put("DtmfVolume"              , am.getStreamVolume(AudioManager.STREAM_DTMF));
        contentValues.put("MusicVolume"             , am.getStreamVolume(AudioManager.STREAM_MUSIC));
        contentValues.put("NotificationVolume"      , am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        contentValues.put("RingVolume"              , am.getStreamVolume(AudioManager.STREAM_RING));
        contentValues.put("StreamingVolume"         , am.getStreamVolume(AudioManager.STREAM_SYSTEM));
        contentValues.put("VoiceCallVolume"         , am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        contentValues.put("NotificationVibrateType" , am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION));
        contentValues.put("RingerVibrateType"       , am.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));
        contentValues.put("isBluetoothScoOn"        , am.isBluetoothScoOn());

        // isWiredHeadsetOn() is looked up and called by reflection
        Boolean isWiredHeadsetOn = null;
        try {
            // Each reflection failure is rethrown as BIUException 304 with its own detail code
            // (20220 missing method, 20203, 20204, 20221 for invoke errors), so the whole index()
            // call fails rather than storing a partial row.
            final Method method = am.getClass().getMethod("isWiredHeadsetOn");
            try {
                isWiredHeadsetOn = (Boolean) method.invoke(am);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                throw new BIUException(304, 20203, e.toString());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new BIUException(304, 20204, e.toString());
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                throw new BIUException(304, 20221, e.toString());
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new BIUException(304, 20220, e.toString());
        }

        contentValues.put("isWiredHeadsetOn"   , isWiredHeadsetOn);
        contentValues.put("isSpeakerphoneOn"   , am.isSpeakerphoneOn());
        contentValues.put("isMicrophoneMute"   , am.isMicrophoneMute());
        // As with the locale, _id 0 keeps the table to one row.
        contentValues.put("_id", 0);

        extractedValues.add(contentValues);
        int count = extractedValues.size();

        index("Volume",
                SystemSettingDataDB.volumeColumnDescription,
                extractedValues);

        return count;
    }

    private boolean supportTimeZone(){
        return checkPermission(mContext, "android.permission.SET_TIME_ZONE");
    }

    private boolean supportAPN(){
        return checkPermission(mContext, "android.permission.WRITE_APN_SETTINGS");
    }

    /**
     * Granted if either the current IPC caller or this app's own process holds the permission.
     */
    private static boolean checkPermission(Context context, String permission) {
        return (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }
}
