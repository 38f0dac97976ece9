/*
 * Extends AbstractBaseDB with a context table that maps each data table name to a URI string, and
 * creates or widens data tables when asked. The constructor opens the file and creates the context
 * table if it is missing. A subclass calls ensureDataTableExists before using a table; it creates
 * the table from a ColumnsDescription or from one generic layout, or adds the described columns
 * the table lacks. insertTableUrl and getTableUrl write and read one URI per table name.
 */
package com.obtazo.android.biu.core.backupcore.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.obtazo.android.biu.common.exception.DatabaseException;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

public abstract class AbstractDataDB extends AbstractBaseDB
{
    /**
     * The context table has three columns: an __ID autoincrement key, the data table name in
     * _table, and the URI text in url.
     */
    static final String TABLE_CONTEXT = "context";
    static final String COLUMN_PROVIDER_URL = "url";
    /**
     * A shared description for name/value tables: both columns are Strings, and name is marked as
     * both the primary column and the compare column.
     */
    public static final ColumnsDescription nameValueNoidColumnsDescription;

    public abstract int count() throws DatabaseException;

    /**
     * A missing table is created from the description, or from the generic content layout when the
     * description is null or empty. An existing table with a description only gains the columns it
     * lacks; an existing table with a null description is left as it is.
     */
    protected void ensureDataTableExists(String tableName, ColumnsDescription columnDescription)
        throws DatabaseException
    {
        if (!isExistingTable(tableName))
        {
            if (columnDescription == null || columnDescription.size() <= 0)
            {
                createDataContentTable(tableName);
            }
            else
            {
                createDataTable(tableName, columnDescription);
            }
        }
        else
        {
            if (columnDescription != null)
                enshureDescriptionMatches(tableName, columnDescription);
        }
    }

    /**
     * If the open opened nothing, isExistingTable returns false and execSQL does nothing, so the
     * constructor returns without a context table.
     */
    public AbstractDataDB(File dbFile) throws DatabaseException
    {
        super(dbFile);
        if (!isExistingTable(TABLE_CONTEXT))
        {
            StringBuilder sbSql = new StringBuilder();
            sbSql.append("CREATE TABLE ");
            sbSql.append(TABLE_CONTEXT);
            sbSql.append(" (");
            sbSql.append(AbstractBaseDB.__ID);
            sbSql.append(" INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL,");
            sbSql.append(AbstractBaseDB.COLUMN_TABLE_NAME);
            sbSql.append(" STRING,");
            sbSql.append(COLUMN_PROVIDER_URL);
            sbSql.append(" STRING);");
            execSQL(sbSql.toString());
        }
    }

    public void insertTableUrl(String tableName, String url)
        throws DatabaseException
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put(AbstractBaseDB.COLUMN_TABLE_NAME, tableName);
        contentValues.put(COLUMN_PROVIDER_URL, url);
        // The _table column has no unique constraint, so the __ID of the first row for the table
        // is reused to replace it. getTableUrl reads the first row returned.
        Cursor cursor = null;
        try
        {
            cursor = query(TABLE_CONTEXT, null, COLUMN_TABLE_NAME + "=?", new String[] { tableName }, null,
                  null, null);
            if (cursor != null && cursor.moveToFirst())
            {
                contentValues.put(AbstractBaseDB.__ID, cursor.getLong(cursor.getColumnIndex(AbstractBaseDB.__ID)));
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        // With __ID set, replace overwrites that existing row. Without it, a new row with a fresh
        // id is added for the table name.
        replace(TABLE_CONTEXT, null, contentValues);
    }

    /**
     * Returns null when no row names the table. Otherwise the first row's url text is parsed into
     * a Uri.
     */
    public Uri getTableUrl(String tableName)
        throws DatabaseException
    {
        Uri url = null;
        Cursor cursor = null;
        try
        {
            cursor = query(TABLE_CONTEXT, null, COLUMN_TABLE_NAME + "=?", new String[] { tableName }, null,
                  null, null);
            if (cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                url = Uri.parse(cursor.getString(cursor.getColumnIndex(COLUMN_PROVIDER_URL)));
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return url;
    }
    
    /**
     * Runs once when the class is loaded, so every subclass shares the same description object.
     */
    static
    {
        nameValueNoidColumnsDescription = nameValueNoidColumnsDescription();
    }

    private static ColumnsDescription nameValueNoidColumnsDescription()
    {
        ColumnsDescription description = new ColumnsDescription();
        description.put(AbstractBaseDB.COLUMN_NAME, String.class);
        description.put(AbstractBaseDB.COLUMN_VALUE, String.class);
        description.addPrimaryColumn(AbstractBaseDB.COLUMN_NAME);
        description.addCompareColumn(AbstractBaseDB.COLUMN_NAME);

        return description;
    }

    /**
     * The column definitions come entirely from columnDescription.getSqlColumnsDefinition().
     */
    private void createDataTable(String tableName, ColumnsDescription columnDescription)
        throws DatabaseException
    {
        StringBuffer sbSql = new StringBuffer();
        sbSql.append("CREATE TABLE ");
        sbSql.append(tableName);
        sbSql.append(" (");
        sbSql.append(columnDescription.getSqlColumnsDefinition());
        sbSql.append(");");
        execSQL(sbSql.toString());
    }

    /**
     * Used when no description is given. The fixed layout has an __ID key, row and column
     * integers, name and value strings, and an image blob.
     */
    private void createDataContentTable(String tableName)
        throws DatabaseException
    {
        StringBuilder sbSql = new StringBuilder();
        sbSql.append("CREATE TABLE ");
        sbSql.append(tableName);
        sbSql.append(" (");
        sbSql.append(AbstractBaseDB.__ID);
        sbSql.append(" INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL,");
        sbSql.append(AbstractBaseDB.COLUMN_ROW);
        sbSql.append(" INTEGER,");
        sbSql.append(AbstractBaseDB.COLUMN_COLUMN);
        sbSql.append(" INTEGER,");
        sbSql.append(AbstractBaseDB.COLUMN_NAME);
        sbSql.append(" STRING,");
        sbSql.append(AbstractBaseDB.COLUMN_VALUE);
        sbSql.append(" STRING,");
        sbSql.append(AbstractBaseDB.COLUMN_BLOB);
        sbSql.append(" BLOB);");

        execSQL(sbSql.toString());
    }

    private void enshureDescriptionMatches(String dateTableName, ColumnsDescription columnsDescription)
        throws DatabaseException
    {
        // The names are copied into a new Vector, so removing names here leaves the description's
        // own collection unchanged.
        Vector<String> newColumnNames = new Vector<String>(columnsDescription.getColumnNames());
        String pragmaInfoSql = "PRAGMA table_info(" + dateTableName + ")";
        Cursor c = null;
        try
        {
            c = rawQuery(pragmaInfoSql, null);
            if (c != null && c.moveToFirst())
            {
                do
                {
                    String existColumn = c.getString(c.getColumnIndex("name"));
                    newColumnNames.remove(existColumn);

                } while (c.moveToNext());
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }

        if (!newColumnNames.isEmpty())
        {
            Iterator<String> iterator = newColumnNames.iterator();
            while (iterator.hasNext())
            {
                String alterSql = "ALTER TABLE " + dateTableName + " ADD COLUMN "
                      + columnsDescription.getColumDefinition(iterator.next());
                execSQL(alterSql);
            }
        }
    }
}
