/*
 * Base for restorers: it keeps the Context given at construction, which subclasses use for content
 * access, and declares restore with its overwrite and media-skip flags.
 */
package com.obtazo.android.biu.core.backupcore.restorer;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.obtazo.android.biu.common.exception.BIUException;

public abstract class AbsBaseRestorer {
    Context mContext;

    public AbsBaseRestorer(Context context) {
        mContext = context;
    }

    /**
     * Restore specific item
     *
     * @throws BIUException
     * @throws SQLiteException
     */
    abstract public void restore(boolean isOverwrite, boolean notNeedRestoreMEDIA) throws BIUException, SQLiteException;
}
