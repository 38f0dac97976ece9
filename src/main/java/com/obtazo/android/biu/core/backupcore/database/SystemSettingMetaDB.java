/*
 * Keeps the meta database for settings backups, with one meta table for each of the five
 * SystemSettingDataDB tables, each built from the matching table name and description.
 * getSuccessfulBackupIDList queries across all five tables. The per-table getters return last-row
 * mappings keyed by vectors of string pairs, and count counts system settings rows, as the data
 * database does.
 */
package com.obtazo.android.biu.core.backupcore.database;

import android.util.Pair;

import com.obtazo.android.biu.common.exception.DatabaseException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class SystemSettingMetaDB extends AbstractMetaDB {

    /* One instance of SystemSettingMetaDB handle one instance of database at instancing */
    public SystemSettingMetaDB(File file) throws DatabaseException {
        super(file);

        ensureMetaTableExists(SystemSettingDataDB.TABLE_APN, SystemSettingDataDB.apnPrefColumnDescription);
        ensureMetaTableExists(SystemSettingDataDB.TABLE_LOCALE, SystemSettingDataDB.localeColumnDescription);
        // System settings uses the description inherited through SystemSettingDataDB, so it
        // follows whatever nameValueNoidColumnsDescription defines.
        ensureMetaTableExists(SystemSettingDataDB.TABLE_SETTINGS_SYSTEM, SystemSettingDataDB.nameValueNoidColumnsDescription);
        ensureMetaTableExists(SystemSettingDataDB.TABLE_TIMEZONE, SystemSettingDataDB.timezoneColumnDescription);
        ensureMetaTableExists(SystemSettingDataDB.TABLE_VOLUME, SystemSettingDataDB.volumeColumnDescription);
    }

    @Override
    public List<Long> getSuccessfulBackupIDList() throws DatabaseException {
        // All five tables are named, so a table added to SystemSettingDataDB also has to be listed
        // here and ensured in the constructor.
        return super.getSuccessfulBackupIDList(new String[]{SystemSettingDataDB.TABLE_APN,
                    SystemSettingDataDB.TABLE_LOCALE,
                    SystemSettingDataDB.TABLE_SETTINGS_SYSTEM,
                    SystemSettingDataDB.TABLE_TIMEZONE,
                    SystemSettingDataDB.TABLE_VOLUME});
    }

    public HashMap<Vector<Pair<String, String>>, Meta> getAPNLastRowMapping() throws DatabaseException {
        return getLastRowMapping(SystemSettingDataDB.TABLE_APN, SystemSettingDataDB.apnPrefColumnDescription);
    }

    public HashMap<Vector<Pair<String, String>>, Meta> getLocaleLastRowMapping() throws DatabaseException {
        return getLastRowMapping(SystemSettingDataDB.TABLE_LOCALE, SystemSettingDataDB.localeColumnDescription);
    }

    public HashMap<Vector<Pair<String, String>>, Meta> getSystemSettingLastRowMapping() throws DatabaseException {
        return getLastRowMapping(SystemSettingDataDB.TABLE_SETTINGS_SYSTEM, SystemSettingDataDB.nameValueNoidColumnsDescription);
    }

    public HashMap<Vector<Pair<String, String>>, Meta> getTimeZoneLastRowMapping() throws DatabaseException {
        return getLastRowMapping(SystemSettingDataDB.TABLE_TIMEZONE, SystemSettingDataDB.timezoneColumnDescription);
    }

    public HashMap<Vector<Pair<String, String>>, Meta> getVolumeLastRowMapping() throws DatabaseException {
        return getLastRowMapping(SystemSettingDataDB.TABLE_VOLUME, SystemSettingDataDB.volumeColumnDescription);
    }

    @Override
    public int count() throws DatabaseException {
        // Uses the same table as SystemSettingDataDB.count, so both report the number of system
        // settings rows.
        return countTable(SystemSettingDataDB.TABLE_SETTINGS_SYSTEM);
    }
}
