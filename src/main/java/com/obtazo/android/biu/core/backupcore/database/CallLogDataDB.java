package com.obtazo.android.biu.core.backupcore.database;

import android.provider.BaseColumns;
import android.provider.CallLog;

import com.obtazo.android.biu.common.exception.DatabaseException;

import java.io.File;

/**
 * Data database holding the backed up call log entries.
 */ 
public class CallLogDataDB extends AbstractDataDB {

	/** The table name of the call log table. */
	public static final String TABLE_CALL_LOG = "CallLog";

	/** The columns description for CallLog. */
	public static final ColumnsDescription callLogColumnDescription = prepareCallLogColumnDescription(); 

	/**
	 * Prepare the table {@link #TABLE_CALL_LOG}'s columns description.
	 * <p>
	 * The {@link #TABLE_CALL_LOG} has the following columns:
	 * <b>
	 * <ul>
	 * <li>	_id
	 * <li>	date
	 * <li>	duration
	 * <li>	new
	 * <li>	number
	 * <li>	type
	 * </ul>
	 */
	private static ColumnsDescription prepareCallLogColumnDescription() {
		// Columns are created in put order. DATE is stored as TEXT. The compare columns date,
		// number and type become NOT NULL in the table definition.
		ColumnsDescription description = new ColumnsDescription();
		description.put(BaseColumns._ID, Long.class);
		description.put(CallLog.Calls.DATE, String.class);
		description.put(CallLog.Calls.DURATION, Long.class);
		description.put(CallLog.Calls.NEW, Integer.class);
		description.put(CallLog.Calls.NUMBER, String.class);
		description.put(CallLog.Calls.TYPE, Integer.class);
		description.addPrimaryColumn(BaseColumns._ID);
		description.addCompareColumn(CallLog.Calls.DATE);
		description.addCompareColumn(CallLog.Calls.NUMBER);
		description.addCompareColumn(CallLog.Calls.TYPE);
		return description;
	}
	
	/**
	 * Use the given <code>databaseFile</code> to construct.
	 * <p>
	 * The logic behind is:<br>
	 * 1.Create all the tables(including:{@link #TABLE_CALL_LOG}) if they doesn't exist. 
	 * 
	 * @param databaseFile The database file.
	 * 
	 * @throws DatabaseException If fail to {@link AbstractDataDB#AbstractDataDB(File)}.
	 */
	public CallLogDataDB(File databaseFile) throws DatabaseException {
		super(databaseFile);
		
		// The table is created only when it does not exist yet.
		ensureDataTableExists(TABLE_CALL_LOG, callLogColumnDescription);
	}

	@Override
	public int count() throws DatabaseException {
		return countTable(TABLE_CALL_LOG);
	}
	
	

}
