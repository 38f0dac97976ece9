/*
 * Base for backup indexers, which keep the Android context and report an IndexedInfo: item count,
 * total size and optionally the files to upload.
 */
package com.obtazo.android.biu.core.backupcore.indexer;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.obtazo.android.biu.common.exception.BIUException;

import java.io.File;
import java.util.List;

public abstract class AbsBaseIndexer {
	
	public static class IndexedInfo {
		public int mTotalCount = 0;
		public long mTotalSize	= 0;
		public List<File> mIndexedFiles = null;
	}
	
	Context mContext = null;
	
	public AbsBaseIndexer(Context context) {
		mContext = context;
	}
	
	abstract public IndexedInfo index(boolean justCountInfo) throws BIUException, SQLiteException;
}
