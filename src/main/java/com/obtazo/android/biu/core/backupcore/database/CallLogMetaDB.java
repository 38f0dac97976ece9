package com.obtazo.android.biu.core.backupcore.database;

import android.util.Pair;

import com.obtazo.android.biu.common.exception.DatabaseException;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Meta database describing the backed up call log entries.
 */
public class CallLogMetaDB extends AbstractMetaDB {

	/**
	 * Use the given <code>databaseFile</code> to construct.
	 * <p>
	 * The logic behind is:<br>
	 * 1.Create all the tables(including:{@link CallLogDataDB#TABLE_CALL_LOG}) if they doesn't exist. 
	 * 
	 * @param databaseFile The database file.
	 * 
	 * @throws DatabaseException If fail to {@link AbstractMetaDB#AbstractMetaDB(File)}.
	 */
	public CallLogMetaDB(File databaseFile) throws DatabaseException {
		super(databaseFile);
		
		// The meta table uses the same column description as the data table, so changes to
		// callLogColumnDescription affect both databases.
		ensureMetaTableExists(CallLogDataDB.TABLE_CALL_LOG, CallLogDataDB.callLogColumnDescription);
	}

	@Override
	public List<Long> getSuccessfulBackupIDList() throws DatabaseException
	{
		// Only the call log table is consulted when listing successful backups.
		return super.getSuccessfulBackupIDList(new String[] {CallLogDataDB.TABLE_CALL_LOG});
	}
	
	/**
	 * Keys are built from the call log column description, so this depends on the same compare
	 * columns the data table uses.
	 */
	public HashMap<Vector<Pair<String, String>>, AbstractMetaDB.Meta> getCallLogLastRowMapping() throws DatabaseException
	{
		return super.getLastRowMapping(CallLogDataDB.TABLE_CALL_LOG, CallLogDataDB.callLogColumnDescription);
	}
	
	@Override
	public int count() throws DatabaseException
	{
		return countTable(CallLogDataDB.TABLE_CALL_LOG);
	}

}
