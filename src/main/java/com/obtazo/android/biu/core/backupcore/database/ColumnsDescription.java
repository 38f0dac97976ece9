package com.obtazo.android.biu.core.backupcore.database;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Utilities class for table columns definition.
 */
public class ColumnsDescription {

	/**
	 * LinkedHashMap keeps insertion order. Column names and the generated SQL follow the order of
	 * the put calls.
	 */
	private HashMap<String, Class<?>> mDescription = new LinkedHashMap<String, Class<?>>();;
	private Vector<String> mPrimaryColumns = new Vector<String>();
	private Vector<String> mCompareColumns = new Vector<String>();
	
	/**
	 * Adds the given <code>column</code> with a specified data type.
	 * @param column Specify column name.
	 * @param type Specify data type.
	 */
	public Class<?> put(String column, Class<?> type) {
		// Putting an existing column replaces its type, returns the previous type and keeps its
		// original position.
		return mDescription.put(column, type);
	}
	
	/**
	 * Check does the column exists in the record.
	 * @param column Specify the column name.
	 * @return True if the table contains the specified column, otherwise return false.
	 */
	public boolean contains(String column) {
		return mDescription.containsKey(column);
	}
	
	/**
	 * Adds the given <code>column</code> to primary columns.
	 * @param column Specify column name.
	 */
	public void addPrimaryColumn(String column) {
		// Duplicates are ignored, so the primary key lists each column once. The column is not
		// checked against the described columns.
		if (!mPrimaryColumns.contains(column)) {
			mPrimaryColumns.add(column);
		}
	}
	
	/**
	 * Adds the given <code>column</code> to compare columns.
	 * @param column Specify column name.
	 */
	public void addCompareColumn(String column) {
		if (!mCompareColumns.contains(column)) {
			mCompareColumns.add(column);
		}
	}
	
	/**
	 * Get the total number of columns.
	 * @return The total number of columns
	 */
	public int size() {
		return mDescription.size();
	}
	
	/**
	 * Get all columns names as a vector list.
	 * @return Columns names vector list.
	 */
	public Vector<String> getColumnNames() {
		Vector<String> names = new Vector<String>();
		for (String name : mDescription.keySet()) {
			names.add(name);
		}
		return names;
	}
	
	/**
	 * Get all columns for compare.
	 * @return All compare columns.
	 */
	public String[] getCompareColumns() {
		// Returns null, not an empty array, when no compare columns were added.
		if (mCompareColumns.isEmpty()) {
			return null;
		}
		String[] compareColumns = new String[mCompareColumns.size()];
		return mCompareColumns.toArray(compareColumns);
	}
	
	/**
	 * Get all compare columns names as a vector list.
	 * @return Compare columns names vector list.
	 */
	public Vector<String> getCompareColumnNames() {
		// Returns the internal vector itself, so changes made by the caller alter this
		// description.
		return mCompareColumns;
	}
	
	/**
	 * Get all primary columns names as a vector list.
	 * @return Primary columns names vector list.
	 */
	public Vector<String> getPrimaryColumnNames() {
		return mPrimaryColumns;
	}
	
	/**
	 * Check does the column is a compare column.
	 * @param column Specify column name.
	 * @return True if the specified column is a compare column, otherwise return false.
	 */
	public boolean isCompareColumn(String column) {
		return mCompareColumns.contains(column);
	}
	
	/**
	 * Check does the column is a primary column.
	 * @param column Specify column name.
	 * @return True if the specified column is a primary column, otherwise return false.
	 */
	public boolean isPrimaryColumn(String column) {
		return mPrimaryColumns.contains(column);
	}
	
	/**
	 * Get the column type.
	 * @param column Specify column name.
	 * @return The column data type.
	 */
	public Class<?> getColumnType(String column) {
		return mDescription.get(column);
	}
	
	/**
	 * Get the whole columns definition for the table.
	 * @return Columns definition for the table.
	 */
	public String getSqlColumnsDefinition() {
		// Builds the column list for CREATE TABLE. For the call log description it yields "_id
		// INTEGER, date TEXT NOT NULL, duration INTEGER, new INTEGER, number TEXT NOT NULL, type
		// INTEGER NOT NULL, PRIMARY KEY ( _id)".
		StringBuffer columnDefinition = new StringBuffer();
		Vector<String> columnsNames = getColumnNames();
		// Add entire columns and its type (except PRIMARY KEY).
		for (String column : columnsNames) {
			if (columnDefinition.length() > 0) {
				columnDefinition.append(", ");
			}
			columnDefinition.append(getColumDefinition(column));
			if (isCompareColumn(column)) {
				columnDefinition.append(" NOT NULL");
			}
		}
		StringBuffer primaryKeys = new StringBuffer();
		// Add primary key if they exist.
		for (String key : mPrimaryColumns) {
			if (primaryKeys.length() > 0) {
				primaryKeys.append(", ");
			}
			primaryKeys.append(key);
		}
		if (primaryKeys.length() > 0) {
			columnDefinition.append(", PRIMARY KEY ( ").append(primaryKeys).append(")");
		}
		return columnDefinition.toString();
	}
	
	/**
	 * Gets the column definition
	 * @param column Column name
	 * @return The column definition with a specified column name
	 */
	public String getColumDefinition(String column) {
		// The column must have been added with put first. Otherwise the type is null, and
		// getColumType throws a NullPointerException.
		return getColumDefinition(column, getColumnType(column));
	}
	
	/**
	 * Gets the column definition.
	 * @param column The column name.
	 * @param type The column type.
	 * @return The column definition with a specified column name and column type.
	 */
	public String getColumDefinition(String column, Class<?> type) {
		StringBuffer columnDefinition = new StringBuffer();
		// Add column and its type.
		columnDefinition.append(column).append(" ").append(getColumType(type));
		return columnDefinition.toString();
	}
	
	
	/**
	 * Gets the column type.
	 * @param type The column type.
	 * @return The column type in SQL statement.
	 */
	public String getColumType(Class<?> type) {
		// Integer and Long map to INTEGER and String maps to TEXT. Any other class, including
		// other numeric wrappers, maps to BLOB.
		if (isNumericType(type)) {
			return "INTEGER";
		} else if (String.class.isAssignableFrom(type)) {
			return "TEXT";
		} else {
			return "BLOB";
		}
	}
	
	/**
	 * Check does the column type is numeric.
	 * @return True if the <code>type</code> is a numeric type, otherwise ruturn false.
	 */
	private boolean isNumericType(Class<?> type) {
		if (Integer.class.isAssignableFrom(type)) {
			return true;
		}
		if (Long.class.isAssignableFrom(type)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Check does the column type is text-based.
	 * @return True if the column type is a text-based type, otherwise ruturn false.
	 */
	public boolean isTextbasedType(Class<?> type) {
		// Returns true exactly for the classes that getColumType maps to INTEGER or TEXT, and
		// false for the ones that become BLOB.
		if (String.class.isAssignableFrom(type)) {
			return true;
		}
		if (Integer.class.isAssignableFrom(type)) {
			return true;
		}
		if (Long.class.isAssignableFrom(type)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Check does the column type is text-based.
	 * @return True if the column type is a text-based type, otherwise ruturn false.
	 */
	public boolean isTextbasedType(String column) {
		return isTextbasedType(getColumnType(column));
	}
}
