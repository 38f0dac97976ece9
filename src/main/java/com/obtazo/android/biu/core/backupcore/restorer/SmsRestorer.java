package com.obtazo.android.biu.core.backupcore.restorer;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.DatabaseException;
import com.obtazo.android.biu.core.backupcore.database.AbstractDataDB;
import com.obtazo.android.biu.core.backupcore.database.SmsDataDB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * restore all data with related metadb record,now support SMS
 */
public class SmsRestorer extends AbsDataRestorer {

    /**
     * Opens one SmsDataDB per file, in list order. A file that fails to open stops construction
     * with DatabaseException.
     */
    public SmsRestorer(List<File> metadbFileList, Context context)
            throws DatabaseException {
        super(metadbFileList, context);
        mDataDBList = new ArrayList<AbstractDataDB>();
        for (File metadbFile : metadbFileList) {
            mDataDBList.add(new SmsDataDB(metadbFile));
        }
    }

    public SmsRestorer(File metadbFileList, Context context)
            throws DatabaseException {
        super(metadbFileList, context);
        mDataDBList = new ArrayList<AbstractDataDB>();
        mDataDBList.add(new SmsDataDB(metadbFileList));
    }

    @Override
    public void restore(boolean isOverwrite, boolean notNeedRestoreMEDIA) throws BIUException, SQLiteException {
        restoreSms(isOverwrite);
    }

    private void restoreSms(boolean isOverwriteExist) throws BIUException {
        // Restores the "SMS" table. Rows that match on the description's compare columns are
        // updated only when isOverwriteExist is set, and the rest are inserted.
        restoreRows(isOverwriteExist, "SMS", SmsDataDB.smsColumnsDescription);

    }

}
