/*
 * Copies content-provider rows into a data database and checks whether it changed since the last
 * backup. A subclass sets mNewDataDB, then indexRows queries a URI, builds ContentValues per row
 * via addContentValue and patchContentValues, and passes them in batches to index for writing.
 * compareDataDBFileMD5 then closes the database and compares MD5 digests of the old and new files.
 */
package com.obtazo.android.biu.core.backupcore.indexer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.database.AbstractDataDB;
import com.obtazo.android.biu.core.backupcore.database.ColumnsDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public abstract class AbsDataIndexer extends AbsBaseIndexer{
	
	/**
	 * Never assigned here; a subclass constructor must set it before index or compareDataDBFileMD5
	 * run, as both use it directly.
	 */
	AbstractDataDB	mNewDataDB;
	File 		mOldDataDBFile;
	File 		mNewDataDBFile;
	
	/**
	 * Rows per batch passed to index; for 120 cursor rows, indexRows writes batches of 50, 50 and
	 * 20.
	 */
	public static final int mTransactionSize = 50;
	
	public AbsDataIndexer(File oldDataDB, File newDataDB, Context context) {
		super(context);
		mOldDataDBFile = oldDataDB;
		mNewDataDBFile = newDataDB;
	}
	
	/**
	 * index collection of values as table's items in a single DATA DB for DataBackup
	 * @param tableName
	 * @param columnsDescription
	 * @param values
	 * @throws BIUException 
	 */
	void index(String tableName, 
							ColumnsDescription columnsDescription,
							List<ContentValues> values) 
						throws BIUException {
		
		// With a ColumnsDescription, rows keep their shape minus keys the table lacks; those keys
		// are found from the batch's first row only and removed from every row. Without one, each
		// field becomes a row of row index, column position, name and a string or byte value: two
		// records of three fields give six rows, (0,0) to (1,2).
		List<ContentValues> indexRows = new ArrayList<ContentValues>();
		if (columnsDescription != null) {
			List<String> unexist = null;
			Vector<String> columns = columnsDescription.getColumnNames();
			for (ContentValues contentValue : values) {
				if (unexist == null) {
					unexist = new ArrayList<String>();
					for (Map.Entry<String, Object> entry : contentValue.valueSet()) {
						String columnName = entry.getKey();
						if (columns.contains(columnName)== false) {
							if (unexist.contains(columnName) == false) {
								unexist.add(columnName);
							}
						}
					}
				}
				if (unexist.isEmpty() == false) {
					for (String column : unexist) {
						contentValue.remove(column);
					}
				}
				indexRows.add(contentValue);
			}
		}
		else {
			
			int rowIndex = 0;
			for (ContentValues contentValues : values) {
				int colIndex = 0;
				
				for (Map.Entry<String, Object> entry : contentValues.valueSet()) {
					String nameString = entry.getKey();
					Object valueObj = entry.getValue();
					
					String strValue = null;
					byte[] imgValue = null;
					try {
						if (valueObj instanceof byte[]) {
							imgValue = (byte[])valueObj;
						}
						else if (valueObj != null) {
							strValue = valueObj.toString();
						}
					}
					catch (Exception e) {
						if (valueObj instanceof byte[]) {
							imgValue = (byte[])valueObj;
						}
					}
					
					ContentValues newContentValues = new ContentValues();
					
					newContentValues.put("row", rowIndex);
					newContentValues.put("column", 
											colIndex++);
					newContentValues.put("name", nameString);
					if (strValue != null) {
						newContentValues.put("value", 
								strValue);
					}
					if (imgValue != null) {
						newContentValues.put("image", 
								imgValue);
					}
					
					indexRows.add(newContentValues);
				}
				
				rowIndex++;
			}
		}
		
		if (indexRows.size() > 0) {
			mNewDataDB.replace(tableName, null, indexRows);
		}
	}	
	
	boolean compareDataDBFileMD5() throws BIUException {
		
		// Closed before hashing so the file is read after the database is released.
		mNewDataDB.close();
		
		byte[] md5OldFile = getFileMD5(mOldDataDBFile);
		byte[] md5NewFile = getFileMD5(mNewDataDBFile);
		
		// A missing new file counts as unchanged, so nothing is uploaded; a missing old file gives
		// a null digest that differs from any real one.
		if(md5NewFile == null) {
			return true;
		}
		return Arrays.equals(md5OldFile, md5NewFile);
	}
	

    private byte[] getFileMD5(File file) throws BIUException {
    	// Returns null for a null or absent file; otherwise reads in 1024-byte chunks and returns
    	// the 16-byte MD5 digest.
    	if(file == null || file.exists() == false) {
    		return null;
    	}
    	
    	MessageDigest digest = null;
    	FileInputStream in = null;
    	byte[] buffer = new byte[1024];
    	int len;
    	try {
    		digest = MessageDigest.getInstance("MD5");
    		in = new FileInputStream(file);
    		while ((len = in.read(buffer, 0, 1024)) != -1) {
    			digest.update(buffer, 0, len);;
    		}
    	}
    	catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    		throw new BIUException(304, 20219, e.toString());
    	} 
    	catch (IOException e) {
    		e.printStackTrace();
    		throw new BIUException(303, 20103, e.toString());
    	}
    	finally {
    		if(in != null) {
    			try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
    	
    	return digest.digest();
    }
	
	int indexRows(boolean justCountInfo, String tableName,
			ColumnsDescription columnsDescription, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) 
					throws BIUException {
		
		Cursor cursor = null;
		int			nRows = 0;
		
		try {
			cursor = mContext.getContentResolver().query(
										uri, 
										projection, selection, 
										selectionArgs, 
										sortOrder);
	        // A null or empty cursor yields 0; in count-only mode the count is returned without
	        // reading any values.
	        if (cursor != null && cursor.getCount() > 0) {
	        	nRows = cursor.getCount();
	        	
	        	if (justCountInfo == false)
	        	{
	        		ArrayList<ContentValues> values = new ArrayList<ContentValues>();
	        		
	        		cursor.moveToFirst();
	        		do {
	        			int columnCount = cursor.getColumnCount();
						ContentValues _contentValues = new ContentValues();
						for(int index = 0; index < columnCount; index++) {
							addContentValue(cursor, uri, index, _contentValues);
						}
						
						patchContentValues(_contentValues);

						values.add(_contentValues);
						// Flushes each full batch and clears the list so at most mTransactionSize
						// rows are held at once.
						if(mTransactionSize == values.size()) {
							index(tableName, columnsDescription, values);
							values.clear();
						}
	        		} while (cursor.moveToNext());

	        		// Writes the final partial batch left after the loop.
	        		if(values.isEmpty() == false) {
	        			index(tableName, columnsDescription, values);
	        		}
	        	}
	        }
        }
		finally
		{
			// Closed on every path, including when index or addContentValue throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		return nRows;
	}
	
	/**
	 * extend this method to change the ContentValues of some column if needed
	 * @param contentValues
	 */
	void patchContentValues(ContentValues contentValues) {
	}
	
	/**
	 * Stores the column under its cursor name: null as a null value, otherwise as a string,
	 * falling back to a blob when the string read throws SQLiteException; if the blob read fails
	 * too, the key is set to null before BIUException is thrown.
	 */
	private String addContentValue(Cursor cursor, Uri uri, int columnIndex, ContentValues out) throws BIUException {
		String name = cursor.getColumnName(columnIndex);
		if(cursor.isNull(columnIndex)) {
			out.putNull(name);
			return name;
		}
		try {
			String stringValue = cursor.getString(columnIndex);
			out.put(name, stringValue);
		} 
		catch (SQLiteException e) {
			try {
				byte[] bytes = cursor.getBlob(columnIndex);
				out.put(name, bytes);
			} catch (SQLiteException e1) {
				out.putNull(name);
				throw new BIUException(304, 20206, e1.toString());
			}
		}
		
		return name;
	}
}
