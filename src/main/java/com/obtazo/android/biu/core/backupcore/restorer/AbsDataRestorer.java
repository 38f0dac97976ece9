/*
 * Shared restore logic for restorers that copy rows from backup data databases into a content
 * provider. Subclass constructors fill mDataDBList with one data DB per file, and their restore
 * calls restoreRows with a table name and a ColumnsDescription. restoreFromContentValues reads
 * that table from each data DB, turns each record into a ContentValues and hands them to a
 * ContentValuesRestorer in groups of at most 50. The restorer built by restoreRows matches each
 * item against existing device rows by the compare columns, queues an update or an insert, and
 * applies each group as one provider batch. Failures surface as BIUException 304 with a detail
 * code.
 */
package com.obtazo.android.biu.core.backupcore.restorer;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.DatabaseException;
import com.obtazo.android.biu.core.backupcore.database.AbstractDataDB;
import com.obtazo.android.biu.core.backupcore.database.AbstractMetaDB;
import com.obtazo.android.biu.core.backupcore.database.CallLogMetaDB;
import com.obtazo.android.biu.core.backupcore.database.ColumnsDescription;
import com.obtazo.android.biu.core.backupcore.database.ContactsMetaDB;
import com.obtazo.android.biu.core.backupcore.database.SmsMetaDB;
import com.obtazo.android.biu.core.backupcore.database.SystemSettingMetaDB;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * To add a different restorer extends abs_data_restorer, you must implement restore(boolean, boolean)
 */
public abstract class AbsDataRestorer extends AbsBaseRestorer {

    /**
     * Holds one opened data DB per backup file and is filled by the subclass constructor. While it
     * is null or empty, restoreFromContentValues restores nothing and getTableUri returns null.
     */
    List<AbstractDataDB> mDataDBList;

    /**
     * These are the backup files the data DBs are opened from; the single-file constructor wraps
     * its file in a one-element list.
     */
    List<File> mDataDBFileList;

    public AbsDataRestorer(List<File> mDataDBFileList, Context context) {
        super(context);
        this.mDataDBFileList = mDataDBFileList;
    }

    /**
     * There would be two kinds of constructors, one for support multiple files, one for single file
     *
     * @param mDataDBFileList
     */
    public AbsDataRestorer(File mDataDBFileList, Context context) {
        super(context);
        this.mDataDBFileList = new ArrayList<File>();
        this.mDataDBFileList.add(mDataDBFileList);
    }

    /**
     * restore all data with related metadb record.<br>
     * rows that already exist on the device are updated when isOverwriteExist is set and otherwise
     * left as they are; the others are inserted.
     *
     * @param isOverwriteExist whether rows that already exist on the device are overwritten.
     * @param table            which table need to restore.
     * @param columns          column description,include column names and column types
     * @throws BIUException
     */
    protected void restoreRows(final boolean isOverwriteExist, final String table, final ColumnsDescription columns)
            throws BIUException {
        restoreFromContentValues(table, columns, new ContentValuesRestorer() {

            @Override
            public void restoreContentValues(List<ContentValues> valuesList) throws BIUException {
                try {
                    // An empty group returns before any lookup, so it needs neither a URI nor
                    // compare columns.
                    if (valuesList == null || valuesList.isEmpty()) {
                        return;
                    }
                    // The URI comes from the first data DB alone and is used for items from every
                    // file.
                    Uri url = getTableUri(table);
                    if (null == url) {
                        throw new BIUException(304, 20211);
                    }
                    // The compare columns decide whether a backed-up item already exists on the
                    // device. Every item must hold all of them, or the whole group fails with
                    // 20223 before its batch is applied.
                    String[] arrayCloumns = columns.getCompareColumns();
                    if (null == arrayCloumns || arrayCloumns.length <= 0) {
                        throw new BIUException(304, 20222);
                    }
                    ContentResolver resolver = mContext.getContentResolver();
                    final String[] PROJECTION = new String[]{"_id",};
                    String where;
                    String[] selectionArgs;
                    ArrayList<ContentProviderOperation> yourOps = new ArrayList<ContentProviderOperation>();
                    for (ContentValues values : valuesList) {
                        for (String column : arrayCloumns) {
                            if (!values.containsKey(column)) {
                                throw new BIUException(304, 20223);
                            }
                        }

                        // Keys the description doesn't name are stripped before the query and the
                        // operation are built, so only described columns reach the provider.
                        removeUnusedColumns(values, columns);
                        Cursor cur = null;
                        try {
                            where = getWhereString(arrayCloumns, values);
                            selectionArgs = getColumnsWhereArgs(arrayCloumns, values);

                            cur = resolver.query(url, PROJECTION, where, selectionArgs, null);
                            if (null != cur && cur.moveToFirst()) {
                                // Without overwrite a match is skipped, and the finally block
                                // still closes the cursor.
                                if (!isOverwriteExist) {
                                    continue;
                                }

                                //there already has a item, update it
                                values.put("_id", cur.getLong(0));
                                // The matched _id goes into both the values and the update
                                // selection, so only that one row changes.
                                yourOps.add(ContentProviderOperation.newUpdate(url).withValues(values)
                                        .withSelection("_id=" + cur.getLong(0), null).build());
                            } else {
                                // A backed-up _id is dropped so the provider assigns a fresh id
                                // for the inserted row.
                                values.remove("_id");
                                yourOps.add(ContentProviderOperation.newInsert(url).withValues(values).build());
                            }
                        } finally {
                            if (cur != null) {
                                cur.close();
                            }
                        }
                    }
                    if (!yourOps.isEmpty()) {
                        // There is one applyBatch per group of up to 50 items; groups applied
                        // earlier stay applied when a later group throws.
                        resolver.applyBatch(url.getAuthority(), yourOps);
                    }
                } catch (SQLiteException e) {
                    // Each database or provider failure maps to its own detail code under error
                    // 304.
                    throw new BIUException(304, 20206);
                } catch (IllegalArgumentException e) {
                    throw new BIUException(304, 20203);
                } catch (UnsupportedOperationException e) {
                    throw new BIUException(304, 20207);
                } catch (NullPointerException e) {
                    throw new BIUException(304, 20208);
                } catch (OperationApplicationException e) {
                    throw new BIUException(304, 20217);
                } catch (RemoteException e) {
                    throw new BIUException(304, 20205);
                }

            }
        });
    }

    /**
     * recover all data with related metadb record,such as contacts or log
     * group.
     *
     * @param table   which table need to restore.
     * @param columns column description,include column names and column types
     * @param restore defined how to restore
     * @throws BIUException
     */
    protected void restoreFromContentValues(final String table, ColumnsDescription columns,
                                            ContentValuesRestorer restore) throws BIUException {
        // One cursor variable serves all data DBs and is closed in each iteration's finally block,
        // also when continue skips an empty table.
        Cursor cursor = null;
        List<ContentValues> values = null;

        if (mDataDBList != null && mDataDBList.size() > 0) {
            Vector<String> colNames = null;

            // values is not cleared between data DBs, so a group can mix items from several files.
            values = new ArrayList<ContentValues>();

            for (AbstractDataDB dataDB : mDataDBList) {
                ContentValues item = new ContentValues();
                try {
                    cursor = dataDB.query(table, null, null, (String[]) null, null, null, null);
                    if (cursor == null) {
                        // A null cursor ends the restore with 20213 and skips the remaining data
                        // DBs.
                        throw new BIUException(304, 20213);
                    }
                    if (cursor.getCount() == 0) {
                        continue;
                    }

                    // Without a column description, the table is read as key-value records: each
                    // holds a row id, a field name and either a text value or image bytes.
                    // Consecutive records with the same row id form one item.
                    if (columns == null || columns.size() <= 0) {// can't get columns description
                        int preId = 0;

                        cursor.moveToFirst();
                        do {

                            int rowPos = cursor.getColumnIndex("row");
                            int namePos = cursor.getColumnIndex("name");
                            int valuePos = cursor.getColumnIndex("value");
                            int imagePos = cursor.getColumnIndex("image");

                            // Example: records (1, number), (1, date), (2, number) give one item
                            // with number and date for row 1 and one with number for row 2.
                            // Records of one row must be adjacent, because an id seen again after
                            // another id starts a new item.
                            int id = cursor.getInt(rowPos);
                            // A new row id closes the item of the previous row before this field
                            // is put. The item of the last row is closed after the loop.
                            if (preId != id) {
                                values.add(item);
                                item = new ContentValues();

                                preId = id;
                            }

                            String name = cursor.getString(namePos);
                            String val = cursor.getString(valuePos);
                            byte[] imageData = cursor.getBlob(imagePos);
                            if (val != null) {
                                item.put(name, val);
                            }
                            // When a field has both text and image bytes, the bytes win, since
                            // this second put replaces the same key.
                            if (imageData != null) {
                                item.put(name, imageData);
                            }

                            // restore in batches of 50 rows
                            if (50 == values.size()) {
                                restore.restoreContentValues(values);
                                values.clear();
                            }

                        } while (cursor.moveToNext());
                        values.add(item);
                    } else {
                        // With a description, each cursor row becomes one item holding the
                        // described columns that exist in the table.
                        cursor.moveToFirst();
                        do {
                            colNames = columns.getColumnNames();
                            for (String col : colNames) {
                                int colPos = cursor.getColumnIndex(col);
                                if (colPos < 0) {
                                    continue;
                                }
                                // Text-based types are read as strings and all other types as
                                // blobs.
                                if (columns.isTextbasedType(columns.getColumnType(col))) {
                                    String val = cursor.getString(colPos);

                                    item.put(col, val);
                                } else {
                                    byte[] val = cursor.getBlob(colPos);
                                    item.put(col, val);
                                }
                            }
                            values.add(item);
                            item = new ContentValues();

                            if (50 == values.size()) {
                                restore.restoreContentValues(values);
                                values.clear();
                            }
                        } while (cursor.moveToNext());
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            // Flushes the last, partial group left after all data DBs.
            if (null != values && !values.isEmpty()) {
                restore.restoreContentValues(values);
            }
        }
    }

    /**
     * get table url
     *
     * @param table could be data table or meta table.
     * @return url to access table.
     * @throws DatabaseException
     */
    protected Uri getTableUri(String table) throws DatabaseException {
        if (mDataDBList != null && !mDataDBList.isEmpty()) {
            AbstractDataDB db = mDataDBList.get(0);
            return db.getTableUrl(table);
        }
        return null;
    }

    /**
     * The callback receives each group, and the caller clears that same list right after the call
     * returns. An implementation must not keep a reference to the list.
     */
    public static interface ContentValuesRestorer {
        /**
         * restore metadb and data from a group of item,such as contact
         */
        public void restoreContentValues(List<ContentValues> items) throws BIUException;
    }

    /**
     * Opens the meta DB matching the source type and returns its successful backup ids. Any other
     * type returns null, which callers must handle.
     */
    public static List<Long> getSuccessfulBackupIDList(File metaDBFile, SourceType type)
            throws DatabaseException {
        AbstractMetaDB metaDB = null;
        switch (type) {
            case Contact:
                metaDB = new ContactsMetaDB(metaDBFile);
                break;
            case Message:
                metaDB = new SmsMetaDB(metaDBFile);
                break;
            case CallLog:
                metaDB = new CallLogMetaDB(metaDBFile);
                break;
            case SystemSetting:
                metaDB = new SystemSettingMetaDB(metaDBFile);
                break;
            default:
                break;
        }
        if (metaDB != null) {
            return metaDB.getSuccessfulBackupIDList();
        }
        return null;
    }

    /**
     * Keys are collected first and removed after the loop, so the entry set is not changed while
     * it is being iterated.
     */
    private void removeUnusedColumns(ContentValues values, ColumnsDescription cols) {
        Vector<String> unused = new Vector<String>();
        for (Map.Entry<String, Object> item : values.valueSet()) {
            String key = item.getKey();
            if (!cols.contains(key)) {
                unused.add(key);
            }
        }

        for (String un : unused) {
            values.remove(un);
        }
    }

    /**
     * Pairs with getColumnsWhereArgs: a null value becomes "col is null" with no argument, and any
     * other value becomes "col=?". For compare columns {number, date} with number null, this gives
     * "number is null AND date=?".
     */
    protected String getWhereString(String[] columns, ContentValues values) {
        if (columns == null || values == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String col : columns) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            if (values.get(col) == null) {
                sb.append(col).append(" is null");
            } else {
                sb.append(col).append("=?");
            }

        }

        return sb.toString();
    }

    /**
     * Adds one argument per non-null value, in column order. This keeps the arguments aligned with
     * the placeholders getWhereString writes; the example {number null, date} gives the single
     * argument for date.
     */
    protected String[] getColumnsWhereArgs(String[] columns, ContentValues values) {
        ArrayList<String> args = new ArrayList<String>();

        if (columns == null || values == null) {
            return new String[0];
        }

        for (String col : columns) {
            String val = values.getAsString(col);
            if (val != null) {
                args.add(val);
            }
        }
        return args.toArray(new String[0]);
    }

    /**
     * Reads the cursor's current row without moving it, typed as in the described path of
     * restoreFromContentValues. Returns null when either input is null.
     */
    protected ContentValues getContentValuesFromCurrentRow(Cursor cursor, ColumnsDescription columns) {
        if (cursor == null || columns == null) {
            return null;
        }

        Vector<String> colNames = columns.getColumnNames();

        ContentValues item = new ContentValues();
        for (String col : colNames) {
            int colPos = cursor.getColumnIndex(col);
            if (colPos < 0) {
                continue;
            }
            if (columns.isTextbasedType(columns.getColumnType(col))) {
                String val = cursor.getString(colPos);
                item.put(col, val);
            } else {
                byte[] val = cursor.getBlob(colPos);
                item.put(col, val);
            }
        }
        return item;
    }
}
