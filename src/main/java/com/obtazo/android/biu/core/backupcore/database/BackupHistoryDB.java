/*
 * Records the history of backup, restore and remove operations in a SQLite database, each tied to
 * a backup target by a numeric target ID. The constructor creates the backup, restore, remove,
 * target and handler_restore tables when they are missing. getTargetID turns a target URI into its
 * ID, adding a target row the first time a URI is seen. The store methods then each write one
 * history object through replace. BackupHistory.getDefaultInfo fills a record with this device's
 * build data, and the nested column classes hold the names shared by the CREATE statements and the
 * writes.
 */
package com.obtazo.android.biu.core.backupcore.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.Settings;

import com.obtazo.android.biu.common.HardwareUtils;
import com.obtazo.android.biu.common.exception.DatabaseException;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;
import com.obtazo.android.biu.encryption.BIUEncryptionService;

import java.io.File;

public class BackupHistoryDB extends AbstractBaseDB {

    /**
     * One row of the backup table; storeBackupStatus maps each field to a BackupColumns name, and
     * targetID with backupID forms the row's key.
     */
    public static class BackupHistory {

        public String backupStatus;
        public String title;
        public String manufacturer;
        public String board;
        public String device;
        public String model;
        public String product;
        public int SDKversion;
        public String androidID;
        public String user;
        public long   backupID;
        public String backupTargetURI;
        public long   backupDate;
        public long   targetID;
        public long   userSerial;
        public int enc;

        /**
         * Leaves targetID and backupID at -1, the URI null and the date 0 for the caller to set.
         * It marks the status as started and copies the manufacturer, board, device, model,
         * product and SDK level from Build.
         */
        public static BackupHistory getDefaultInfo(Context ctx) {
            BackupHistory info = new BackupHistory();
            info.targetID = -1;
            info.backupID = -1;
            info.backupTargetURI = null;
            info.backupDate = 0;
            info.backupStatus = OperationState.STATUS_START.getDescription();
            info.title = "";
            info.manufacturer = Build.MANUFACTURER;
            info.board = Build.BOARD;
            info.device = Build.DEVICE;
            info.model = Build.MODEL;
            info.product = Build.PRODUCT;
            info.SDKversion = Build.VERSION.SDK_INT;
            // The ID is read from the system settings through the content resolver of ctx.
            info.androidID = Settings.System.getString(ctx.getContentResolver(), Settings.System.ANDROID_ID);
            info.user = "";
            info.userSerial = HardwareUtils.getUserSerial(ctx);
            info.enc = getEncryptionMethod(ctx);
            return info;
        }

        /**
         * The mode comes from the shared BIUEncryptionService instance; ctx is not read.
         */
        public static int getEncryptionMethod(Context ctx) {
            return BIUEncryptionService.getInstance().getEncryptionMode();
        }
    }

    /**
     * removeID is 0 or less until storeRemoveStatus writes the row, after which it holds what
     * replace returned.
     */
    public static class RemoveHistory {
        public long removeID;
        public long   targetID;
        public long   removeDate;
    }

    /**
     * restoreID follows the same rule through storeRestoreStatus; resoreDate and resoreStatus are
     * written to the date and status columns.
     */
    public static class RestoreHistory {
        public long restoreID;
        public long   targetID;
        public long   backupID;
        public long resoreDate;
        public String resoreStatus;
    }

    /**
     * backupHandlerID is the primary key in handler_restore, and the inherited restoreID links the
     * row to its restore record.
     */
    public static class HandlerRestoreHistory extends RestoreHistory {
        public String backupHandlerID;
    }

    /**
     * Each of these tables is created by the constructor if missing.
     */
    private static final String TABLE_NAME_BACKUP = "backup";
    private static final String TABLE_NAME_RESTORE = "restore";
    private static final String TABLE_NAME_REMOVE = "remove";
    private static final String TABLE_NAME_TARGET = "target";
    private static final String TABLE_NAME_HANDLER_RESTORE = "handler_restore";

    /**
     * Looks up the ID stored for uri. If none exists, it inserts a target row and returns whatever
     * insert returns. The uri column is not unique, so if duplicates exist the first row the
     * cursor returns wins.
     */
    public long getTargetID(String uri) throws DatabaseException{
        final String[] columns = new String[]{ TargetColumns.COLUMN_TARGET_ID };
        final String clause = TargetColumns.COLUMN_TARGET_URI + "=?";
        final String[] clauseParams = new String[]{uri};
        long targetId;

        Cursor cur = null;

        try {
            cur = query(TABLE_NAME_TARGET, columns, clause, clauseParams, null, null, null);

            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                targetId = cur.getLong(0);
            } else {
                ContentValues values = new ContentValues();
                values.put(TargetColumns.COLUMN_TARGET_URI, uri);

                // Only the uri is given; AUTOINCREMENT fills targetID.
                targetId = insert(TABLE_NAME_TARGET, null, values);
            }
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return targetId;
    }

    /**
     * A null history writes nothing. The backup table's key is (targetID, _ID), so storing again
     * with the same pair meets the existing row. If replace follows SQLite's INSERT OR REPLACE,
     * storing target 2 and backup 10 with one status and then another leaves a single row for (2,
     * 10) holding the later status.
     */
    public void storeBackupStatus(BackupHistory history) throws DatabaseException{
        if (history != null) {
            final ContentValues values = new ContentValues();

            values.put(BackupColumns.COLUMN_TARGET_ID, history.targetID);
            // The backup ID goes into the BaseColumns _ID column, which is not autoincrement here,
            // so its value always comes from the caller; the default -1 still satisfies NOT NULL.
            values.put(BackupColumns._ID, history.backupID);
            values.put(BackupColumns.COLUMN_URI, history.backupTargetURI);
            values.put(BackupColumns.COLUMN_BACKUP_DATE, history.backupDate);
            values.put(BackupColumns.COLUMN_STATUS, history.backupStatus);
            values.put(BackupColumns.COLUMN_TITLE, history.title);
            values.put(BackupColumns.COLUMN_MANUFACTURER, history.manufacturer);
            values.put(BackupColumns.COLUMN_BOARD, history.board);
            values.put(BackupColumns.COLUMN_DEVICE, history.device);
            values.put(BackupColumns.COLUMN_MODEL, history.model);
            values.put(BackupColumns.COLUMN_PRODUCT, history.product);
            values.put(BackupColumns.COLUMN_SDK_VERSION, history.SDKversion);
            values.put(BackupColumns.COLUMN_ANDROID_ID, history.androidID);
            values.put(BackupColumns.COLUMN_USER, history.user);
            values.put(BackupColumns.COLUMN_USER_SERIAL, history.userSerial);
            values.put(BackupColumns.COLUMN_ENCRYPTION, history.enc);

            replace(TABLE_NAME_BACKUP, null, values);
        }
    }

    /**
     * A null history writes nothing and returns -1. Otherwise the result of replace is written
     * back to history.restoreID, so passing the same object again sends that _ID. Example: a first
     * call with restoreID 0 leaves _ID out; if replace returns the new row ID, as
     * SQLiteDatabase.replace does (say 5), the next call includes _ID 5 and rewrites that row.
     */
    public long storeRestoreStatus(RestoreHistory history) throws DatabaseException{
        if (history != null) {
            final ContentValues values = new ContentValues();

            if (history.restoreID > 0) {
                values.put(RestoreColumns._ID, history.restoreID);
            }
            values.put(RestoreColumns.COLUMN_TARGET_ID, history.targetID);
            values.put(RestoreColumns.COLUMN_BACKUP, history.backupID);
            values.put(RestoreColumns.COLUMN_DATE, history.resoreDate);
            values.put(RestoreColumns.COLUMN_STATUS, history.resoreStatus);

            history.restoreID = replace(TABLE_NAME_RESTORE, null, values);
        }

        return history != null ?  history.restoreID : -1;
    }

    /**
     * Works like storeRestoreStatus: a removeID above 0 targets that row, otherwise the table
     * assigns one. The result is written back and returned, and a null history gives -1.
     */
    public long storeRemoveStatus(RemoveHistory history) throws DatabaseException{
        if (history != null) {
            final ContentValues values = new ContentValues();

            if (history.removeID > 0) {
                values.put(RemoveColumns._ID, history.removeID);
            }
            values.put(RemoveColumns.COLUMN_TARGET_ID, history.targetID);
            values.put(RemoveColumns.COLUMN_DATE, history.removeDate);

            history.removeID = replace(TABLE_NAME_REMOVE, null, values);
        }

        return history != null ?  history.removeID : -1;
    }

    /**
     * Keyed by backupHandlerID, so later calls for the same handler rewrite its one row. A null
     * handler ID breaks the NOT NULL primary key and is rejected by the table. The long fields
     * always supply a value for their NOT NULL columns.
     */
    public void storeHandlerRestoreStatus(HandlerRestoreHistory history) throws  DatabaseException{
        if (history != null) {
            final ContentValues values = new ContentValues();

            values.put(HandlerRestoreColumns.COLUMN_HANDLERID, history.backupHandlerID);
            values.put(HandlerRestoreColumns.COLUMN_RESTOREID, history.restoreID);
            values.put(HandlerRestoreColumns.COLUMN_TARGET_ID, history.targetID);
            values.put(HandlerRestoreColumns.COLUMN_BACKUP, history.backupID);
            values.put(HandlerRestoreColumns.COLUMN_DATE, history.resoreDate);
            values.put(HandlerRestoreColumns.COLUMN_STATUS, history.resoreStatus);

            replace(TABLE_NAME_HANDLER_RESTORE, null, values);
        }
    }

    /**
     * Each missing table is created in turn; tables already present keep their data and schema.
     */
    public BackupHistoryDB(File dbFile) throws DatabaseException{
        super(dbFile);

        ensureBackupTableExists();
        ensureRestoreTableExists();
        ensureRemoveTableExists();
        ensureTargetTableExists();
        ensureHandlerRestoreTableExists();
    }

    /**
     * The key is the pair (targetID, _ID) with no autoincrement, so the same backup ID may appear
     * once under each target.
     */
    private void ensureBackupTableExists() throws DatabaseException{
        if(!isExistingTable(TABLE_NAME_BACKUP)) {
            String commandBuilder = "CREATE TABLE " + TABLE_NAME_BACKUP +
                " (" +
                BackupColumns.COLUMN_TARGET_ID + " INTEGER NOT NULL," +
                BackupColumns._ID + " INTEGER NOT NULL," +
                BackupColumns.COLUMN_URI + " STRING, " +
                BackupColumns.COLUMN_BACKUP_DATE + " INTEGER, " +
                BackupColumns.COLUMN_STATUS + " STRING, " +
                BackupColumns.COLUMN_TITLE + " STRING, " +
                BackupColumns.COLUMN_MANUFACTURER + " STRING, " +
                BackupColumns.COLUMN_BOARD + " STRING, " +
                BackupColumns.COLUMN_DEVICE + " STRING, " +
                BackupColumns.COLUMN_MODEL + " STRING, " +
                BackupColumns.COLUMN_PRODUCT + " STRING, " +
                BackupColumns.COLUMN_SDK_VERSION + " STRING, " +
                BackupColumns.COLUMN_ANDROID_ID + " STRING, " +
                BackupColumns.COLUMN_USER + " STRING, " +
                BackupColumns.COLUMN_USER_SERIAL + " STRING, " +
                BackupColumns.COLUMN_ENCRYPTION + " INTEGER, " +
                " PRIMARY KEY " + "(" +
                BackupColumns.COLUMN_TARGET_ID + ", " + BackupColumns._ID + ")" +
                ");";

            execSQL(commandBuilder);
        }
    }

    private void ensureRestoreTableExists() throws DatabaseException{
        if(!isExistingTable(TABLE_NAME_RESTORE)) {
            // _ID is filled from the history only for a record already stored; otherwise
            // AUTOINCREMENT assigns it.
            String commandBuilder =  "CREATE TABLE " + TABLE_NAME_RESTORE +
                " (" +
                RestoreColumns._ID +  " INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL, "
                + RestoreColumns.COLUMN_TARGET_ID + " INTEGER, "
                + RestoreColumns.COLUMN_BACKUP + " INTEGER NOT NULL, "
                + RestoreColumns.COLUMN_DATE + " INTEGER, "
                + RestoreColumns.COLUMN_STATUS + " STRING "
                + ");";

            execSQL(commandBuilder);
        }
    }

    private void ensureRemoveTableExists() throws DatabaseException{
        if(!isExistingTable(TABLE_NAME_REMOVE)){
            // The ID is assigned by AUTOINCREMENT unless storeRemoveStatus passes an existing
            // removeID.
            String commandBuilder =  "CREATE TABLE " + TABLE_NAME_REMOVE +
                " (" +
                RemoveColumns._ID +  " INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL, "
                + RemoveColumns.COLUMN_TARGET_ID + " INTEGER, "
                + RemoveColumns.COLUMN_DATE + " INTEGER "
                + ");";

            execSQL(commandBuilder);
        }
    }

    private void ensureTargetTableExists() throws DatabaseException{
        if(!isExistingTable(TABLE_NAME_TARGET)) {
            // targetID here is the source of the targetID values in the other tables. uri has no
            // unique constraint, so only the lookup in getTargetID before inserting keeps one row
            // per URI.
            String commandBuilder =  "CREATE TABLE " + TABLE_NAME_TARGET +
                " (" +
                TargetColumns.COLUMN_TARGET_ID +  " INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL,"
                + TargetColumns.COLUMN_TARGET_URI +  " STRING"
                + ");";

            execSQL(commandBuilder);
        }
    }

    private void ensureHandlerRestoreTableExists() throws DatabaseException{
        if(!isExistingTable(TABLE_NAME_HANDLER_RESTORE)) {
            // The handler ID string is the primary key, so this table keeps one status per handler
            // across all restores, not one per restore.
            String commandBuilder =  "CREATE TABLE " + TABLE_NAME_HANDLER_RESTORE +
                " (" +
                HandlerRestoreColumns.COLUMN_HANDLERID +  " STRING PRIMARY KEY NOT NULL, "
                + HandlerRestoreColumns.COLUMN_RESTOREID + " INTEGER NOT NULL, "
                + HandlerRestoreColumns.COLUMN_TARGET_ID + " INTEGER NOT NULL, "
                + HandlerRestoreColumns.COLUMN_BACKUP + " INTEGER NOT NULL, "
                + HandlerRestoreColumns.COLUMN_DATE + " INTEGER, "
                + HandlerRestoreColumns.COLUMN_STATUS + " STRING "
                + ");";

            execSQL(commandBuilder);
        }
    }

    /**
     * BaseColumns supplies _ID, which in the backup table holds the backup ID rather than a
     * generated row ID.
     */
    private static class BackupColumns implements BaseColumns {
        static final String COLUMN_TARGET_ID = "targetID";
        static final String COLUMN_URI = "backupTargetURI";
        static final String COLUMN_BACKUP_DATE = "backupDate";
        static final String COLUMN_STATUS = "backupStatus";
        static final String COLUMN_TITLE = "title";
        static final String COLUMN_MANUFACTURER = "manufacturer";
        static final String COLUMN_BOARD = "board";
        static final String COLUMN_DEVICE = "device";
        static final String COLUMN_MODEL = "model";
        static final String COLUMN_PRODUCT = "product";
        static final String COLUMN_SDK_VERSION = "SDK";
        static final String COLUMN_ANDROID_ID = "ANDROID_ID";
        static final String COLUMN_USER = "user";
        static final String COLUMN_USER_SERIAL = "userSerial";
        static final String COLUMN_ENCRYPTION = "enc";
    }

    /**
     * This class does not implement BaseColumns; its targetID column is the table's own key and
     * shares its name with the referring columns in the other tables.
     */
    private static class TargetColumns {
        static final String COLUMN_TARGET_ID = "targetID";
        static final String COLUMN_TARGET_URI = "uri";
    }

    private static class RestoreColumns implements BaseColumns {
        static final String COLUMN_TARGET_ID = "targetID";
        static final String COLUMN_BACKUP = "backup";
        static final String COLUMN_DATE = "date";
        /**
         * The status column is named backupStatus here too, so restore and handler_restore store
         * their status under that name.
         */
        static final String COLUMN_STATUS = "backupStatus";
    }

    /**
     * Inherits the restore column names and adds the restore link and the handler key. The _ID it
     * inherits through BaseColumns is not part of the handler_restore table.
     */
    private static class HandlerRestoreColumns extends RestoreColumns {
        static final String COLUMN_RESTOREID = "restoreID";
        static final String COLUMN_HANDLERID = "backupHandlerID";

        private HandlerRestoreColumns() {
        }
    }

    /**
     * The remove table uses only _ID, targetID and date.
     */
    private static class RemoveColumns implements BaseColumns {
        static final String COLUMN_TARGET_ID = "targetID";
        static final String COLUMN_DATE = "date";
    }


}
