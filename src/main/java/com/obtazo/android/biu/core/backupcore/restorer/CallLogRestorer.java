package com.obtazo.android.biu.core.backupcore.restorer;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.DatabaseException;
import com.obtazo.android.biu.core.backupcore.database.AbstractDataDB;
import com.obtazo.android.biu.core.backupcore.database.CallLogDataDB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * restore all data with related metadb record,now support CallLog
 */
public class CallLogRestorer extends AbsDataRestorer {

    /**
     * Opens one CallLogDataDB per file, in list order. A file that fails to open stops
     * construction with DatabaseException.
     */
    public CallLogRestorer(List<File> metadbFileList, Context context)
            throws DatabaseException {
        super(metadbFileList, context);
        mDataDBList = new ArrayList<AbstractDataDB>();
        for (File metadbFile : metadbFileList) {
            mDataDBList.add(new CallLogDataDB(metadbFile));
        }
    }

    public CallLogRestorer(File metadbFileList, Context context)
            throws DatabaseException {
        super(metadbFileList, context);
        mDataDBList = new ArrayList<AbstractDataDB>();
        mDataDBList.add(new CallLogDataDB(metadbFileList));
    }

    @Override
    public void restore(boolean isOverwrite, boolean notNeedRestoreMEDIA)
            throws BIUException, SQLiteException {
        restoreCallLog(isOverwrite);
    }

    private void restoreCallLog(boolean isOverwriteExist) throws BIUException {
        // Restores the "CallLog" table. Rows that match on the description's compare columns are
        // updated only when isOverwriteExist is set, and the rest are inserted.
        restoreRows(isOverwriteExist, "CallLog",
                CallLogDataDB.callLogColumnDescription);
    }
}
