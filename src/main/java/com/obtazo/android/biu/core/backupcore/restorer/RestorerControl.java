/*
 * Process-wide entry point that picks the restorer for a source type and runs it. getInstance
 * creates the single instance lazily. setContext must run before restore, because the stored
 * Context is handed to each restorer it builds. Contact, Message, CallLog and SystemSetting each
 * map to a restorer; any other type returns without doing anything.
 */
package com.obtazo.android.biu.core.backupcore.restorer;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.DatabaseException;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import java.io.File;
import java.util.List;

/**
 * To add a different restorer extends abs_data_restorer, you must register it in restore()
 */
public class RestorerControl {
    private static RestorerControl mInstance;

    private Context mContext;

    public static RestorerControl getInstance() {
        if (mInstance == null) {
            mInstance = new RestorerControl();
        }
        return mInstance;
    }

    /**
     * The Context is kept for the life of the singleton and is shared by all later restores.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    private RestorerControl() {
    }

    /**
     * restore all dbfiles according to type
     *
     * @param type
     * @param dbFiles
     * @param isOverwriteExist
     * @param notNeedRestoreMEDIA
     * @throws BIUException
     */
    public void restore(SourceType type, List<File> dbFiles, boolean isOverwriteExist,
                        boolean notNeedRestoreMEDIA)
            throws BIUException {

        AbsBaseRestorer restorer = null;
        switch (type) {
            case Contact:
                restorer = new ContactsRestorer(dbFiles, mContext);
                break;
            case Message:
                restorer = new SmsRestorer(dbFiles, mContext);
                break;
            case CallLog:
                restorer = new CallLogRestorer(dbFiles, mContext);
                break;
            case SystemSetting:
                restorer = new SystemSettingsRestorer(dbFiles, mContext);
                break;
            default:
                break;
        }
        // A type with no restorer leaves restorer null, and the call ends without work or error.
        if (restorer != null) {
            try {
                restorer.restore(isOverwriteExist, notNeedRestoreMEDIA);
            } catch (SQLiteException e) {
                // SQLiteException is wrapped in DatabaseException. A SecurityException, such as a
                // provider refusing access, becomes BIUException 308.
                throw new DatabaseException(e);
            } catch (SecurityException e) {
                throw new BIUException(308);
            }
        }
    }
}
