/*
 * Keeps bookkeeping for backed-up rows in a SQLite database. For each destination table, a meta
 * table stores each row's primary-key values under prefixed column names, a checksum blob and the
 * backup ID that last wrote the row. ensureMetaTableExists creates such a table on demand, and
 * getLastRowMapping reads all its rows back into a map keyed by those key values.
 * getSuccessfulBackupIDList merges backup IDs across several meta tables. getMetaDbColumns and
 * getMetaValues rely on the same column order (key columns, then checksum, then backup ID), so
 * they must change together.
 */
package com.obtazo.android.biu.core.backupcore.database;

import android.database.Cursor;
import android.util.Pair;

import com.obtazo.android.biu.common.exception.DatabaseException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public abstract class AbstractMetaDB extends AbstractBaseDB {

    public static final String BACKUP_ID = "backup__ID";
    public static final String DATA_CHECKSUM = "checksum";
    public static final String TABLE_META_INFO = "__info";
    public static final String  DATA_ROW_NDX = "dataRow_";

    /**
     * @throws DatabaseException
     */
    public AbstractMetaDB(final File dataBaseFile) throws DatabaseException {
        super(dataBaseFile);
        // isExistingTable is checked first because a plain CREATE TABLE on a table that already
        // exists fails in SQLite; reopening an existing file keeps the rows of __info.
        if (!isExistingTable(TABLE_META_INFO)) {
            execSQL("CREATE TABLE " + TABLE_META_INFO + " ("
                + "__ID" + " INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL," + "_table" + " STRING," + "value" + " STRING" + ");");
        }
    }

    /**
     * @return number of entries in meta table
     * @throws DatabaseException
     */
    public abstract int count() throws DatabaseException;

    /**
     * get all successfully finished backups exist in DB
     * @return list of IDs
     * @throws DatabaseException
     */
    public abstract List<Long> getSuccessfulBackupIDList() throws DatabaseException;

    /**
     * get list of successfully finished backup for specified table
     * @param backupMetaTableList - names of tables
     * @return list of IDs
     * @throws DatabaseException
     */
    protected List<Long> getSuccessfulBackupIDList(final String[] backupMetaTableList) throws DatabaseException {
        // Stays null when no table names are given, so a null result (nothing asked) differs from
        // an empty list (tables hold no rows).
        List<Long> successfulBackupList = null;
        if (backupMetaTableList != null && backupMetaTableList.length > 0) {
            successfulBackupList = new ArrayList<Long>();
            for (String metaTable : backupMetaTableList) {
                Cursor cur = null;
                try {
                    // If query keeps SQLiteDatabase's argument order, BACKUP_ID in the fifth slot
                    // is a group-by, so each table yields each ID once. The contains check then
                    // drops IDs already seen in an earlier table. Example: tables holding {3, 1}
                    // and {1, 7} collect [3, 1, 7], which is sorted to [1, 3, 7].
                    cur = query(metaTable, new String[]{BACKUP_ID}, null, null, BACKUP_ID, null, null);
                    if (cur != null && cur.getCount() > 0) {
                        cur.moveToFirst();
                        do {
                            // The column is declared STRING, so the value is read as text and
                            // parsed; text that is not a decimal number makes Long.valueOf throw
                            // NumberFormatException.
                            Long backupID = Long.valueOf(cur.getString(0));
                            if (!successfulBackupList.contains(backupID)) {
                                successfulBackupList.add(backupID);
                            }
                        } while (cur.moveToNext());
                    }
                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
            }
        }
        if (successfulBackupList != null) {
            Collections.sort(successfulBackupList);
        }
        return successfulBackupList;
    }

    /**
     * get mapping of all the row_ids from destination table to backupIDs they were updated / inserted by AND the checksums
     * @param backupMetaTable - destination table name
     * @param curTableCD - destination columns description
     * @throws DatabaseException
     */
    public HashMap<Vector<Pair<String, String>>, Meta> getLastRowMapping(final String backupMetaTable,
                                                                                         final ColumnsDescription curTableCD)
            throws DatabaseException {
        // Returns null when the table name is null or empty, the description is null, or it has no
        // primary columns; a meta table with no rows gives an empty map.
        HashMap<Vector<Pair<String, String>>, Meta> indexesMap = null;
        if (backupMetaTable != null && backupMetaTable.length() > 0 && curTableCD != null) {
            Vector<String> primaryColumnNames = curTableCD.getPrimaryColumnNames();
            if (primaryColumnNames != null && primaryColumnNames.size() > 0) {
                indexesMap = new HashMap<Vector<Pair<String, String>>, Meta>();
                String[] metaColumnNames = getMetaDbColumns(primaryColumnNames);
                Cursor cur = null;
                try {
                    cur = query(backupMetaTable, metaColumnNames, null, null, null, null, null);
                    if (cur != null && cur.getCount() > 0) {
                        cur.moveToFirst();
                        do {
                            Pair<Vector<Pair<String, String>>, Meta> metaValues = getMetaValues(primaryColumnNames, cur);
                            // Keys are Vectors of (column name, value) pairs compared element by
                            // element, so a lookup must build its key in the same column order as
                            // getPrimaryColumnNames. If two rows give equal keys, the later row
                            // replaces the earlier one.
                            indexesMap.put(metaValues.first, metaValues.second);
                        } while (cur.moveToNext());
                    }
                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
            }
        }
        return indexesMap;
    }

    /**
     * get list of columns describing row, the last metta info include: checksum and last backupId these entry was updated
     * @param primaryColumnNames
     */
    private String[] getMetaDbColumns(final Vector<String> primaryColumnNames) {
        // Example: primary columns [id, name] give [dataRow_id, dataRow_name, checksum,
        // backup__ID], so the array has two extra slots.
        final String[] metaColumnNames = new String[primaryColumnNames.size() + 2];
        int ndx = 0;
        for (; ndx < primaryColumnNames.size(); ndx++) {
            metaColumnNames[ndx] = DATA_ROW_NDX + primaryColumnNames.get(ndx);
        }
        metaColumnNames[ndx] = DATA_CHECKSUM;
        metaColumnNames[ndx + 1] = BACKUP_ID;
        return metaColumnNames;
    }

    /**
     * parse cursor and return combination of row identifier values and meta info
     * @param primaryColumnNames
     * @param curTable - cursor
     */
    private Pair<Vector<Pair<String, String>>, Meta> getMetaValues(final Vector<String> primaryColumnNames, final Cursor curTable) {
        int ndx = 0;
        Vector<Pair<String, String>> primaryValues = new Vector<Pair<String, String>>();
        for (; ndx < primaryColumnNames.size(); ndx++) {
            primaryValues.add(new Pair<String, String>(primaryColumnNames.get(ndx), curTable.getString(ndx)));
        }
        // After the loop, ndx equals the primary column count, so the checksum sits at ndx and the
        // backup ID at ndx + 1, matching getMetaDbColumns. Key values are read as strings whatever
        // their stored type.
        byte[] checkSum = curTable.getBlob(ndx);
        Long backupID = curTable.getLong(ndx + 1);
        Meta meta = new Meta();
        meta.backupID = backupID;
        meta.checksum = checkSum;
        return new Pair<Vector<Pair<String, String>>, Meta>(primaryValues, meta);
    }

    /**
     * ensure destination meta table exists
     * @param backupMetaTable - table name for create
     * @param curTableCD - description for in-table data
     * @throws DatabaseException
     */
    protected void ensureMetaTableExists(final String backupMetaTable, final ColumnsDescription curTableCD) throws DatabaseException {
        // An existing table is left as it is, so its columns are never changed to match a newer
        // description.
        if (!isExistingTable(backupMetaTable)) {
            createrMetaTable(backupMetaTable, curTableCD);
        }
    }

    /**
     * create meta table
     * @param backupMetaTable - table name
     * @param curTableCD - table description
     * @throws DatabaseException
     */
    private void createrMetaTable(final String backupMetaTable, final ColumnsDescription curTableCD) throws DatabaseException {
        if (curTableCD != null) {
            Vector<String> primaryColumnNames = curTableCD.getPrimaryColumnNames();
            // When the description is null or has no primary columns, no table is created and
            // nothing is reported.
            if (primaryColumnNames != null && !primaryColumnNames.isEmpty()) {
                StringBuffer metaTableColumns = new StringBuffer();
                StringBuffer metaTablePrimaryKeys = new StringBuffer();
                for (String primaryColumnName : primaryColumnNames) {
                    final String colName = DATA_ROW_NDX + primaryColumnName;
                    // Each key column takes the dataRow_ prefix but keeps the source column's
                    // type. Together these columns form the composite primary key, so the meta
                    // table holds one row per source row key.
                    final String colDefinition = curTableCD.getColumDefinition(colName, curTableCD.getColumnType(primaryColumnName));
                    if (metaTableColumns.length() > 0) {
                        metaTableColumns.append(", ");
                    }
                    metaTableColumns.append(colDefinition).append(" NOT NULL");
                    if (metaTablePrimaryKeys.length() > 0) {
                        metaTablePrimaryKeys.append(", ");
                    }
                    metaTablePrimaryKeys.append(colName);
                }

                // Example: for primary column id the statement becomes CREATE TABLE <name>
                // (<definition of dataRow_id> NOT NULL, checksum BLOB, backup__ID STRING,  PRIMARY
                // KEY (dataRow_id)).
                metaTableColumns.append(", ").append(DATA_CHECKSUM).append(" BLOB, ")
                    .append(BACKUP_ID).append(" STRING, ")
                    .append(" PRIMARY KEY ").append("(").append(metaTablePrimaryKeys.toString()).append(")");

                execSQL("CREATE TABLE " + backupMetaTable + " (" + metaTableColumns.toString() + ");");
            }
        }
    }

    /**
     * metadata description
     */
    public static class Meta {

        /**
         * Holds -1 until getMetaValues overwrites it for each row it reads.
         */
        public Long backupID = -1L;
        public byte[] checksum;
    }
}
