/*
 * Holds one SQLite file open in read-write mode and passes queries, inserts, updates, replaces,
 * deletes and raw SQL through to it. A subclass opens the file by constructing with it, and
 * openDatabase can later switch to another file after closing the current one. The list forms of
 * insert and replace write all rows inside one transaction. isExistingTable and countTable are
 * built on rawQuery and give subclasses such as AbstractDataDB the schema checks they need before
 * creating or changing tables.
 */
package com.obtazo.android.biu.core.backupcore.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.obtazo.android.biu.common.exception.DatabaseException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one SQLiteDatabase. Every operation locks on this instance and wraps SQLiteException
 * in DatabaseException. When no database is open, methods return defaults instead of throwing:
 * null, 0 or -1.
 */
public abstract class AbstractBaseDB
{
    /**
     * These column names are shared with subclasses; AbstractDataDB uses them to build its context
     * table and its generic content tables, with __ID as the autoincrement primary key.
     */
    public static final String COLUMN_TABLE_NAME = "_table";
    public static final String COLUMN_BLOB = "image";
    public static final String COLUMN_COLUMN = "column";
    public static final String COLUMN_ROW = "row";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_VALUE = "value";
    public static final String __ID = "__ID";

    /**
     * Set to the last file that opened successfully and kept after close, so deleteDatabaseFile
     * knows which file to remove.
     */
    private File mDatabaseFile;

    /**
     * Null when no database is open or after close(); each wrapper checks it and returns its
     * default instead of using it.
     */
    private SQLiteDatabase mSQLiteDatabase;

    /**
     * A null file opens nothing, so the object is built with no database and every operation
     * returns its default.
     */
    public AbstractBaseDB(File databaseFile) throws DatabaseException
    {
        openDatabase(databaseFile);
    }

    /**
     * Closes the handle, if one is still held, when the object is collected.
     */
    @Override
    protected void finalize() throws Throwable
    {
        close();
        super.finalize();
    }

    /**
     * A null file is ignored and keeps the current database. Otherwise, missing parent directories
     * are created, the current handle is closed, and the new file is opened. If the open fails,
     * the old handle is already closed while mDatabaseFile still names the old file.
     */
    public synchronized void openDatabase(File databaseFile)
        throws DatabaseException
    {
        if (databaseFile != null)
        {
            // databaseFile must include a parent directory in its path, since getParentFile() is
            // used here without a null check.
            if (!databaseFile.getParentFile().exists())
            {
            	databaseFile.getParentFile().mkdirs();
            }
            // The old handle is closed before the field is replaced so that it is not left open
            // with no reference to it.
            close();
            try
            {
                // Open read-write, create the file if missing, and skip localized collators
                mSQLiteDatabase = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null,
                      SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY
                            | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
            catch (SQLiteException e)
            {
                throw new DatabaseException(e);
            }
            // Assigned only after the open succeeds, so a failed open keeps the previous file
            // name.
            mDatabaseFile = databaseFile;
        }
    }
    
    /**
     * True only while a handle exists and reports itself open; close() sets the field to null, so
     * this turns false.
     */
    public boolean isDatabaseReady()
    {
        return mSQLiteDatabase != null && mSQLiteDatabase.isOpen();
    }

    public void close()
    {
        synchronized (this)
        {
            if (mSQLiteDatabase != null)
            {
                mSQLiteDatabase.close();
                mSQLiteDatabase = null;
            }
        }
    }
    
    /**
     * Returns false without deleting anything when no handle is held, even if the file exists on
     * disk. Otherwise, it closes the handle and calls SQLiteDatabase.deleteDatabase, which also
     * removes the file's journal and related side files.
     */
    public synchronized boolean deleteDatabaseFile()
    {
        if (mSQLiteDatabase != null)
        {
            synchronized (mSQLiteDatabase)
            {
                if (mSQLiteDatabase.isOpen())
                    close();
                return SQLiteDatabase.deleteDatabase(mDatabaseFile);
            }
        } else
        {
            return false;
        }
    }

    public File getDatabaseFile()
    {
        return mDatabaseFile;
    }

    public SQLiteDatabase getDatabase()
    {
        return mSQLiteDatabase;
    }

    /**
     * Returns null when no database is open. Otherwise the caller owns the returned cursor and
     * must close it.
     */
    public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String having, String orderBy)
        throws DatabaseException
    {
        Cursor cursor = null;
        synchronized (this)
        {
            if (mSQLiteDatabase != null)
            {
                try
                {
                    cursor = mSQLiteDatabase.query(tableName, columns, selection, selectionArgs, groupBy, having,
                                orderBy);
                }
                catch (SQLiteException e)
                {
                    throw new DatabaseException(e);
                }
            }
        }
        return cursor;
    }

    /**
     * Returns the number of deleted rows, or 0 when no database is open.
     */
    public int delete(String tableName, String whereClause, String[] whereArgs)
        throws DatabaseException
    {
        int deletedRowCount = 0;
        synchronized (this)
        {
            if (mSQLiteDatabase != null)
            {
                try
                {
                    deletedRowCount = mSQLiteDatabase.delete(tableName, whereClause, whereArgs);
                }
                catch (SQLiteException e)
                {
                    throw new DatabaseException(e);
                }
            }
        }
        return deletedRowCount;
    }

    /**
     * Returns the new row id, or -1 both when no database is open and when SQLiteDatabase.insert
     * reports a failed row.
     */
    public long insert(String tableName, String nullColumnHack, ContentValues cv)
        throws DatabaseException
    {
        long row = -1;
        synchronized (this)
        {
            if (mSQLiteDatabase != null)
            {
                try
                {
                    row = mSQLiteDatabase.insert(tableName, nullColumnHack, cv);
                }
                catch (SQLiteException e)
                {
                    throw new DatabaseException(e);
                }
            }
        }
        return row;
    }
    
    /**
     * Returns null when no database is open or the list is null or empty. Otherwise it returns one
     * id per ContentValues in list order, with -1 for any row that SQLiteDatabase.insert reports
     * as failed.
     */
    public List<Long> insert(String tableName, String nullColumnHack, List<ContentValues> cvs)
            throws DatabaseException
    {
	    List<Long> rows = null;
	    synchronized (this)
	    {
	        if (mSQLiteDatabase != null && cvs != null && cvs.size() > 0)
	        {
		        rows = new ArrayList<Long>();
		        mSQLiteDatabase.beginTransaction();
		        try 
		        {
		        	for (ContentValues cv : cvs)
		        	{
		        		rows.add(mSQLiteDatabase.insert(tableName, nullColumnHack, cv));
		        	}
                    // Marked successful only after every row has been tried; a thrown exception
                    // skips this, so the finally block rolls back the whole batch.
                    mSQLiteDatabase.setTransactionSuccessful();

                } 
		        catch (SQLiteException e)
                {
                    throw new DatabaseException(e);
                }
                finally
                {
		        	// Always runs. It commits the batch if it was marked successful and rolls it
		        	// back otherwise.
		        	mSQLiteDatabase.endTransaction();
                }
	        }
	    }
	    
	    return rows;
    }

    /**
     * Returns the number of changed rows, or 0 when no database is open.
     */
    public int update(String tableName, ContentValues cv, String whereClause, String[] whereArgs)
        throws DatabaseException
    {
        int updatedRowCount = 0;
        synchronized (this)
        {
            if (mSQLiteDatabase != null)
            {
                try
                {
                    updatedRowCount = mSQLiteDatabase.update(tableName, cv, whereClause, whereArgs);
                }
                catch (SQLiteException e)
                {
                    throw new DatabaseException(e);
                }
            }
        }
        return updatedRowCount;
    }
    
    /**
     * SQLiteDatabase.replace inserts the row, or replaces the existing row that conflicts on a
     * unique or primary key. It returns the row id, or -1 when no database is open or the row
     * fails.
     */
    public long replace(String tableName, String nullColumnHack, ContentValues cv) throws DatabaseException 
    {
        long row = -1;
        synchronized (this)
        {
            if (mSQLiteDatabase != null)
            {
                try
                {
                    row = mSQLiteDatabase.replace(tableName, nullColumnHack, cv);
                }
                catch (SQLiteException e)
                {
                    throw new DatabaseException(e);
                }
            }
        }
        return row;
    }
    
    
    /**
     * Follows the same rules as the list form of insert: null for no database or an empty list,
     * one id per row, and all rows in one transaction that rolls back on an exception.
     */
    public List<Long> replace(String tableName, String nullColumnHack, List<ContentValues> cvs)

    throws DatabaseException
    {
	    List<Long> rows = null;
	    synchronized (this)
	    {
	        if (mSQLiteDatabase != null && cvs != null && cvs.size() > 0)
	        {
		        rows = new ArrayList<Long>();
		        mSQLiteDatabase.beginTransaction();
		        try 
		        {
		        	for (ContentValues cv : cvs)
		        	{
		        		rows.add(mSQLiteDatabase.replace(tableName, nullColumnHack, cv));
		        	}

                    mSQLiteDatabase.setTransactionSuccessful();
                } 
		        catch (SQLiteException e)
                {
                    throw new DatabaseException(e);
                }
		        finally
		        {
		        	mSQLiteDatabase.endTransaction();
		        }
	        }
	    }
	    return rows;
    }

    /**
     * A null or empty statement, or no open database, does nothing. SQLException is caught here,
     * which also covers SQLiteException.
     */
    public void execSQL(String sql)
        throws DatabaseException
    {
        synchronized (this)
        {
            if (sql != null && sql.length() > 0 && mSQLiteDatabase != null)
            {
                try
                {
                    mSQLiteDatabase.execSQL(sql);
                }
                catch (SQLException e)
                {
                    throw new DatabaseException(e);
                }
            }
        }

    }

    /**
     * The method rawQuery() may throw SQLException and we redefined the exception class</br> uniformly to
     * DatabaseException, so the exception must be captured by the callers. The 'sql' param </br> must be selection
     * sentence
     */
    public Cursor rawQuery(String sql, String[] selectionArgs)
        throws DatabaseException
    {
        // Stays null when sql is null or empty or no database is open, so callers must check for
        // null before using the cursor.
        Cursor cursor = null;
        synchronized (this)
        {
            if (sql != null && sql.length() > 0 && mSQLiteDatabase != null)
            {
                try
                {
                    cursor = mSQLiteDatabase.rawQuery(sql, selectionArgs);
                }
                catch (SQLException e)
                {
                    throw new DatabaseException(e);
                }
            }
        }

        return cursor;
    }

    /**
     * Counts rows in sqlite_master with type "table" and the given name, passed as bound
     * arguments. It returns false for a null or empty name or a database that is closed.
     */
    protected boolean isExistingTable(String tableName)
        throws DatabaseException
    {
        if (tableName != null && tableName.length() > 0 && mSQLiteDatabase != null && mSQLiteDatabase.isOpen())
        {
            Cursor cursor = null;
            // Starts at -1, so a null or empty cursor or a caught IllegalStateException leaves the
            // result false.
            int count = -1;
            try
            {
                cursor = rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] { "table", tableName });
                if (cursor != null && cursor.moveToFirst())
                {
                    count = cursor.getInt(0);
                }
            }
            catch (IllegalStateException e)
            {
                // the database may already be closed; treat the table as missing
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }

            return count > 0;
        }
        return false;
    }

    /**
     * The table name goes into the SQL text rather than being bound, so it must be a plain table
     * name. Returns 0 for an empty name or when no database is open, because rawQuery then gives
     * null.
     */
    protected int countTable(String tableName)
        throws DatabaseException
    {
        int count = 0;
        if (tableName != null && tableName.length() > 0)
        {
            Cursor cursor = null;
            try
            {
                cursor = rawQuery("SELECT count(*) FROM " + tableName, null);
                if (cursor != null && cursor.moveToFirst())
                {
                    count = cursor.getInt(0);
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        return count;
    }
}
