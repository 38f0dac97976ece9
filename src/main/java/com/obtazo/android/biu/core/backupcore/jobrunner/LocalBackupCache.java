/*
 * Keeps a per-key working folder in the app cache for backup jobs. The folder has a .meta
 * subfolder for backup_info.sqlite and a .data subfolder with one folder per source type, holding
 * data.sqlite and meta.sqlite. The folder path is stored in default shared preferences under the
 * key, so later instances with the same key reuse the same folder. Data databases are changed
 * through a temporary copy: the caller creates a temp file, writes to it, then calls
 * cleanTempDataDBFile to either promote it over data.sqlite or discard it.
 */
package com.obtazo.android.biu.core.backupcore.jobrunner;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.obtazo.android.biu.common.FileUtils;
import com.obtazo.android.biu.common.PathUtils;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class LocalBackupCache {

	private File mFolder = null;
	
	private File mMetaFolder = null;
	
	private File mDataFolder = null;
	
	private Context mContext = null;
	
	// This key is used to save the BackupCache Path in String format into the device preference.
	// The same folder will be accessed when a new backup job is performed.
	private String mKey;

	/**
	 * The three ensure calls must run in this order, because the meta and data folders are built
	 * under the folder that the first call sets.
	 */
	public LocalBackupCache(Context context, String key) {
		mContext = context;
		mKey = key;
		mFolder = ensureMirrorFolder();
		mMetaFolder = ensureMetaFolder();
		mDataFolder = ensureDataFolder();
	}

	public File getFolder() {
		return mFolder;
	}
	
	public File getMetaFolder() {
		return mMetaFolder;
	}
	
	public File getDataFolder() {
		return mDataFolder;
	}
	
	public File getBackupInfoDBFile() {
		return new File(getBackupInfoDBFilePath());
	}
	
	public File getDataDBFile(SourceType sourcetype) {
		return new File(getDataDBFilePath(sourcetype));
	}
	
	public File getMetaDBFile(SourceType sourcetype) {
		return new File(getMetaDBFilePath(sourcetype));
	}

	/**
	 * Starts from a copy of the current data.sqlite for the source type when one exists, otherwise
	 * from an empty file, so the live database is untouched until cleanTempDataDBFile promotes the
	 * copy.
	 */
	public File createTempDataDBFile(SourceType sourcetype) throws BIUException {
		File dataDBFile = createTempEmptyDataDBFile(sourcetype);
		
		File srcDataDBFile = getDataDBFile(sourcetype);
		if (srcDataDBFile.exists()) {
			FileUtils.copyContent(srcDataDBFile, dataDBFile);
		}
		return dataDBFile;
	}
	
	public File createTempEmptyDataDBFile(SourceType sourcetype) throws BIUException {
		// The temp file sits next to data.sqlite in .data/<description>/ and is named data_ plus
		// the suffix from PathUtils.getRandomString(6) plus .sqlite, so several temp copies can
		// coexist.
		String dataDBFilePath = getDataFolder().getAbsolutePath() + File.separator + sourcetype.getDescription() + File.separator + "data_" + PathUtils.getRandomString(6) + ".sqlite";
		File file = null;
		try {
			file = FileUtils.createNewFile(dataDBFilePath, true);
		} catch (IOException e) {
			e.printStackTrace();
			// I/O failures are rethrown as BIUException 303/20101 carrying the cause text.
			throw new BIUException(303, 20101, e.toString());
		}
		return file;
	}
	
	public void cleanTempDataDBFile(File tempDataDBFile, SourceType sourceType, boolean isSucceeded) {
		// Media source types return here and leave the temp file in place whether or not the job
		// succeeded.
		if (sourceType == SourceType.Photo || sourceType == SourceType.Video || sourceType == SourceType.Music) {
			return;
		}
		if (isSucceeded) {
			if (tempDataDBFile.exists()) {
				File oldDataDBFile = getDataDBFile(sourceType);
				if (oldDataDBFile.exists()) {
					// The old database is removed before the rename so the temp file can take its
					// name.
					oldDataDBFile.delete();
				}
				tempDataDBFile.renameTo(oldDataDBFile);
			}
		} else {
			if (tempDataDBFile.exists()) {
				tempDataDBFile.delete();
			}
		}
	}
	
	private String getBackupInfoDBFilePath() {
		String filePath = getMetaFolder().getAbsolutePath() + File.separator + "backup_info.sqlite";
		return filePath;
	}
	
	private String getDataDBFilePath(SourceType datatype) {
		String filePath = getDataFolder().getAbsolutePath() + File.separator + datatype.getDescription() + File.separator + "data.sqlite";
		return filePath;
	}

	private String getMetaDBFilePath(SourceType datatype) {
		String fileName = "meta.sqlite";
		String filePath = getDataFolder().getAbsolutePath() + File.separator + datatype.getDescription() + File.separator + fileName;
		return filePath;
	}
	
	/**
	 * Ensure local mirror folder to obtain the files from cloud or devices.
	 */
	private File ensureMirrorFolder() {
		// A folder is resolved only when none is held or the held one has vanished; with a null
		// context mFolder stays null.
		if (mFolder == null || !mFolder.exists()) {
			if (mContext != null) {
				String backupCachePath = getLocalMirrorPathFromPreference(mContext, mKey);
				// A saved path is reused, and its directory is recreated if it was deleted, so
				// jobs keep the same location.
				if (backupCachePath != null) {
					File devideFolder = new File(backupCachePath);
					if (!devideFolder.exists()) {
						devideFolder.mkdirs();
					}
					mFolder = devideFolder;
				} else {
					// On first use a fresh UUID folder is created under <cache>/backup_handler.tmp
					// and its path is saved for the key; with an empty key nothing is saved, so
					// each instance gets a new folder.
					backupCachePath = PathUtils.getCacheDir(false, mContext).getAbsolutePath() + File.separator + "backup_handler.tmp" + File.separator + UUID.randomUUID().toString();
					File devideFolder = new File(backupCachePath);
					devideFolder.mkdirs();
					setLocalMirrorPathToPreference(mContext, mKey, devideFolder.getAbsolutePath());
					mFolder = devideFolder;
				}
			}
		}
		return mFolder;
	}
	
	private File ensureMetaFolder() {
		if (mMetaFolder == null || !mMetaFolder.exists()) {
			mMetaFolder = new File(getFolder(), ".meta");
			if (!mMetaFolder.exists()) {
				mMetaFolder.mkdir();
			}
		}
		return mMetaFolder;
	}
	
	private File ensureDataFolder() {
		if (mDataFolder == null || !mDataFolder.exists()) {
			mDataFolder = new File(getFolder(), ".data");
			if (!mDataFolder.exists()) {
				mDataFolder.mkdir();
			}
		}
		return mDataFolder;
	}
	
	public static String getLocalMirrorPathFromPreference(Context context, String key) {
		// An empty key means no stored path, which makes ensureMirrorFolder create a new folder.
		if (TextUtils.isEmpty(key)) {
			return null;
		}
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		String diskCacheDirectoryPath = preference.getString(key, null);
		return diskCacheDirectoryPath;
	}
	
	public static void setLocalMirrorPathToPreference(Context context, String key, String localMirrorPath) {
		if (TextUtils.isEmpty(key)) {
			return;
		}
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = preference.edit().putString(key, localMirrorPath);
		// commit writes synchronously, so the path is persisted before this method returns.
		e.commit();
	}
	
	public static void removeLocalMirrorPathFromPreference(Context context, String key) {
		if (TextUtils.isEmpty(key)) {
			return;
		}
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		Editor e = preference.edit().remove(key);
		e.commit();
	}
}
