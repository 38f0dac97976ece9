/*
 * Indexes the system call log into a call-log data database and reports that file for upload only
 * when its MD5 differs from the previous copy.
 */
package com.obtazo.android.biu.core.backupcore.indexer;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.provider.CallLog;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.DatabaseException;
import com.obtazo.android.biu.core.backupcore.database.CallLogDataDB;

import java.io.File;
import java.util.ArrayList;

public class CallLogIndexer extends AbsDataIndexer {

	public CallLogIndexer(File oldDataDB, File newDataDB, Context context) throws DatabaseException {
		super(oldDataDB, newDataDB, context);
		mNewDataDB = new CallLogDataDB(mNewDataDBFile);
	}

	@Override
	public IndexedInfo index(boolean justCountInfo)
			throws SQLiteException, BIUException {

		IndexedInfo out = new IndexedInfo();

		// The MD5 check runs even in count-only mode; with no rows, mIndexedFiles stays null.
		out.mTotalCount = indexCallLog(justCountInfo);
		if (out.mTotalCount > 0) {
			if (!compareDataDBFileMD5()) { // not equals, add new db file to upload files
				out.mIndexedFiles = new ArrayList<File>();
				out.mIndexedFiles.add(mNewDataDBFile);
			}
		}
		return out;
	}
	
	private int indexCallLog(boolean justCountInfo) throws BIUException{
		
		// Records the table's source URI, then indexes every column and row of the call log in
		// default order, since projection, selection and sort are null.
		mNewDataDB.insertTableUrl("CallLog", CallLog.Calls.CONTENT_URI.toString());
		
		return indexRows(
				justCountInfo, "CallLog", 
				CallLogDataDB.callLogColumnDescription, CallLog.Calls.CONTENT_URI, null, null, null, null);
	}
	
}
