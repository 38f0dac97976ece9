/*
 * Finds media files through content-provider queries and drops those already backed up with the
 * same length. index gets a sorted file list from queryMediaFiles, totals count and size, then
 * checks each file against the backup-info database for the source type.
 */
package com.obtazo.android.biu.core.backupcore.indexer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.DatabaseException;
import com.obtazo.android.biu.core.backupcore.database.BackupInfoDB;
import com.obtazo.android.biu.core.backupcore.jobrunner.StorageFilePathConverter;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class AbsMediaFileIndexer extends AbsBaseIndexer {
	BackupInfoDB mBackupInfoDB;
	SourceType mSourceType;
	public AbsMediaFileIndexer(SourceType type, File backupInfoDB, Context context) throws DatabaseException {
		super(context);
		// init BackupInfo DB
		mBackupInfoDB = new BackupInfoDB(backupInfoDB);
		mSourceType = type;
	}

	protected IndexedInfo index(Uri[] uris, String[] projection,
			String selection, boolean justCountInfo) throws BIUException 
	{
		List<File> _files = queryMediaFiles(uris, projection, selection);
		// Loaded lazily on the first file that needs checking, so count-only runs never read the
		// backup-info database.
		Map<String, BackupInfoDB.FileInfo> backedupFileInfos = null;
		if (_files != null && _files.size() > 0) {
			
			IndexedInfo _ined = new IndexedInfo();
			// Count and size cover every file found, including ones later removed as already
			// backed up, so mIndexedFiles can be shorter than mTotalCount.
			_ined.mTotalCount = _files.size();
			
			for (Iterator<File> iterator = _files.iterator(); iterator
					.hasNext();) {
				File fileItem = (File) iterator.next();
				_ined.mTotalSize += fileItem.length();
				if (justCountInfo == true)
				{
					continue;
				}
				String backupPath = StorageFilePathConverter
						.getBackupPath(mSourceType, fileItem.getAbsolutePath());
				if (backedupFileInfos == null) {
					backedupFileInfos = mBackupInfoDB.getBackupedFileInfos(mSourceType);
				}
				BackupInfoDB.FileInfo backupedFileInfo = backedupFileInfos
						.get(backupPath);
				if (backupedFileInfo == null) {
					// do nothing
				} else if (backupedFileInfo != null && backupedFileInfo.fileLength == fileItem.length()) {
					// already backed up with the same length
					iterator.remove();
					continue;
				}
			}
			
			_ined.mIndexedFiles = _files;
			return _ined;
		}
		
		// No matching files gives null rather than an empty IndexedInfo.
		return null;
	}


	private List<File> queryMediaFiles(Uri[] mediaUris, String[] projection,
			String selection) {
		List<File> _files = new ArrayList<File>();
		ContentResolver resolver = mContext.getContentResolver();
		for (Uri mediaUri : mediaUris) {
			Cursor cursor = null;
			try {
				cursor = resolver.query(mediaUri, projection, selection,
						null, null);
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					do {
						// Column 0 of the projection must hold the file path; null or empty paths
						// and missing, hidden or non-regular files are skipped.
						String filePath = cursor.getString(0);
						if (filePath!=null && filePath.length()>0) {
							File f = new File(filePath);
							if (!f.exists() || f.isHidden() || !f.isFile()) {
								continue;
							}
							_files.add(f);
						}
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		if (_files.size() > 0) {
			// Sorted by File's natural path order across all URIs; duplicates from different URIs
			// are kept.
			Collections.sort(_files);
		}
		return _files;
	}

}
