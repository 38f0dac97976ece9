/*
 * Keeps the meta database for SMS backups: one meta table built from SmsDataDB's SMS table name
 * and description, a successful-backup ID query over that table, its last-row mapping and a row
 * count.
 */
package com.obtazo.android.biu.core.backupcore.database;

import android.util.Pair;

import com.obtazo.android.biu.common.exception.DatabaseException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class SmsMetaDB extends AbstractMetaDB {

    /* One instance of SmsMetaDB handle one instance of database at instancing */
    public SmsMetaDB(File file) throws DatabaseException {
        super(file);

        ensureMetaTableExists(SmsDataDB.TABLE_SMS, SmsDataDB.smsColumnsDescription);
    }

    @Override
    public List<Long> getSuccessfulBackupIDList() throws DatabaseException {
        // Only the SMS table is passed, since it is the sole table in this backup type.
        return super.getSuccessfulBackupIDList(new String[]{SmsDataDB.TABLE_SMS});
    }

    public HashMap<Vector<Pair<String, String>> ,Meta> getSmsLastRowMapping() throws DatabaseException {
        return getLastRowMapping(SmsDataDB.TABLE_SMS, SmsDataDB.smsColumnsDescription);
    }

    @Override
    public int count() throws DatabaseException {
        return countTable(SmsDataDB.TABLE_SMS);
    }
}
