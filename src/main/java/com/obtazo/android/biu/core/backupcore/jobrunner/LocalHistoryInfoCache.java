/*
 * Locates the backup history database, backup_history.sqlite, in a history folder under the app
 * cache directory. Each lookup creates the folder if it is missing, but the database file itself
 * is not created here.
 */
package com.obtazo.android.biu.core.backupcore.jobrunner;

import android.content.Context;

import com.obtazo.android.biu.common.PathUtils;

import java.io.File;

public class LocalHistoryInfoCache {
	
	public static File getHistoryFolder(Context context) {
		File cacheDir = PathUtils.getCacheDir(false, context);
		File historyDBFolder = new File(cacheDir, "history");
		if (!historyDBFolder.exists()) {
			historyDBFolder.mkdirs();
		}
		return historyDBFolder;
	}
	
	public static File getHistoryDBFile(Context context) {
		File historyFolder = getHistoryFolder(context);
		File historyDBFile = new File(historyFolder, "backup_history.sqlite");
		return historyDBFile;
	}
}
