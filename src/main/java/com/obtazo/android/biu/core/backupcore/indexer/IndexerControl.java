/*
 * Picks the indexer for a backup source type, runs it, and converts the Android runtime exceptions
 * it throws into the app's BIUException types. A single lazily created instance holds the Context
 * given by setContext. That call must come before either index method, because every indexer is
 * built with that Context. Data types get a directory for their new database file; media types do
 * not.
 */
package com.obtazo.android.biu.core.backupcore.indexer;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.DatabaseException;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import java.io.File;

public class IndexerControl {
    private static IndexerControl mInstance = null;
    private Context mContext;

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static IndexerControl getInstance() {
        if (mInstance == null) {
            mInstance = new IndexerControl();
        }
        return mInstance;
    }

    /**
     * Kept as given and passed to each indexer created later; calling it again affects only later
     * calls.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    private IndexerControl() {
    }

    /**
     * Returns null for any source type other than the four data types, so callers must check for
     * it. SQLiteException is wrapped in DatabaseException, SecurityException becomes code 308 and
     * IllegalStateException becomes code 309; those two codes carry no cause. A BIUException
     * thrown by the indexer passes through unchanged.
     */
    public AbsBaseIndexer.IndexedInfo indexDataFile(SourceType dataType, File externalStorageDataTypeDir, File newDataDBDir, boolean countingOnly) throws BIUException {
        AbsBaseIndexer indexer = null;
        switch (dataType) {
            case Contact:
                indexer = new ContactsIndexer(externalStorageDataTypeDir, newDataDBDir, mContext);
                break;
            case Message:
                indexer = new SmsIndexer(externalStorageDataTypeDir, newDataDBDir, mContext);
                break;
            case CallLog:
                indexer = new CallLogIndexer(externalStorageDataTypeDir, newDataDBDir, mContext);
                break;
            case SystemSetting:
                indexer = new SystemSettingIndexer(externalStorageDataTypeDir, newDataDBDir, mContext);
                break;
            default:
                break;
        }

        if (indexer != null) {
            try {
                return indexer.index(countingOnly);
            } catch (SQLiteException sqliteException) {
                DatabaseException dbEx = new DatabaseException(sqliteException);
                throw dbEx;
            } catch (SecurityException securityException) {
                BIUException biuEx = new BIUException(308);
                throw biuEx;
            } catch (IllegalStateException illegalStateException) {
                BIUException biuEx = new BIUException(309);
                throw biuEx;
            }
        }
        return null;
    }

    /**
     * Same dispatch for photos, music and video, without a database directory;
     * IllegalArgumentException becomes code 305. SecurityException and IllegalStateException are
     * not caught here, so they propagate as they are.
     */
    public AbsBaseIndexer.IndexedInfo indexMediaFile(SourceType dataType, File externalStorageDataTypeDir, boolean countingOnly) throws BIUException {
        AbsBaseIndexer indexer = null;
        switch (dataType) {
            case Photo:
                indexer = new PhotosIndexer(externalStorageDataTypeDir, mContext);
                break;
            case Music:
                indexer = new MusicIndexer(externalStorageDataTypeDir, mContext);
                break;
            case Video:
                indexer = new VideosIndexer(externalStorageDataTypeDir, mContext);
                break;
            default:
                break;
        }

        if (indexer != null) {
            try {
                return indexer.index(countingOnly);
            } catch (SQLiteException sqliteException) {
                DatabaseException dbEx = new DatabaseException(sqliteException);
                throw dbEx;
            } catch (IllegalArgumentException illegalArgumentException) {
                BIUException biuEx = new BIUException(305);
                throw biuEx;
            }
        }
        return null;
    }
}
