/*
 * Counts, for each requested source type, how many items a remote backup device holds for restore,
 * and reports each result to the caller's ResultReceiver. Count first resolves the device by name
 * and downloads its backup_info.sqlite into a local restore cache. It then counts media types from
 * that database, and counts messages, contacts, call logs and settings by downloading and opening
 * their per-type databases. The downloaded backup info file is held in a field and reused by
 * countFile and countData, and is fetched again if it disappears.
 */
package com.obtazo.android.biu.core.backupcore.jobrunner;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.IStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.SDCardStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice.IStorageDevice;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.IStorageFile;
import com.obtazo.android.biu.common.CommonDefinitions;
import com.obtazo.android.biu.common.FileUtils;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.database.AbstractDataDB;
import com.obtazo.android.biu.core.backupcore.database.AbstractMetaDB;
import com.obtazo.android.biu.core.backupcore.database.BackupInfoDB;
import com.obtazo.android.biu.core.backupcore.database.CallLogDataDB;
import com.obtazo.android.biu.core.backupcore.database.CallLogMetaDB;
import com.obtazo.android.biu.core.backupcore.database.ContactsDataDB;
import com.obtazo.android.biu.core.backupcore.database.SmsDataDB;
import com.obtazo.android.biu.core.backupcore.database.SmsMetaDB;
import com.obtazo.android.biu.core.backupcore.database.SystemSettingDataDB;
import com.obtazo.android.biu.core.backupcore.database.SystemSettingMetaDB;
import com.obtazo.android.biu.core.backupcore.restorer.AbsDataRestorer;
import com.obtazo.android.biu.core.backupcore.restorer.LocalRestoreCache;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Counter job for restore.
 *
 */
public class RestoreCounterJob extends BaseJob {
	private LocalRestoreCache mCounterCache = null;
	private File mBackupInfoDBFile = null;
	private IStorageDevice mRemoteDevice = null;
	private String mRemoteDeviceName;
	/**
	 * Set only for SD card storage when the name carries a volume suffix; when set,
	 * getRemoteDevice uses the extra-SD-card lookup.
	 */
	private String mExtraSDCardVolumn;
	
	public RestoreCounterJob(Context context, ArrayList<SourceType> sources, StorageType storageType,
			String remoteDeviceName, ResultReceiver reciever) {
		super(context, sources, storageType, reciever);
		mCounterCache =  new LocalRestoreCache(mContext, "RestoreCountCache");
		if (StorageService.getInstance().getCurrentStorage().getType() == StorageType.SDCARD) {
			if (!remoteDeviceName.contains(File.separator)) {
				mRemoteDeviceName = remoteDeviceName;
			} else {
				// "<device name>/<extra sdcard volume>"
				String[] split = remoteDeviceName.split(File.separator);
				// For example, "Phone/ext" gives device Phone and volume ext; a name that splits
				// into more than two parts leaves both fields null, so Count returns at once.
				if (split.length == 2) {
					mRemoteDeviceName = split[0];
					mExtraSDCardVolumn = split[1];
				}
			}
		} else {
			mRemoteDeviceName = remoteDeviceName;
		}
	}

	@Override
	public void checkConditions(int serviceState, int failCode) throws BIUException {	
	}
	
	/**
	 * Results go out through one Bundle that grows per source, so each send carries every count so
	 * far plus the error code, which stays 0 unless a BIUException is caught. The early returns
	 * for a missing name, device or backup info file send nothing.
	 */
	public void Count() throws BIUException {
		if (TextUtils.isEmpty(mRemoteDeviceName)) {
			return;
		}
		CountInfo countInfo = null;
		Bundle bundle = new Bundle();
		bundle.putInt(CommonDefinitions.KEY_ERROR_CODE, 0);
		try {
			mRemoteDevice = getRemoteDevice(mStorage, mRemoteDeviceName);
			if (mRemoteDevice == null) {
				return;
			}
			mBackupInfoDBFile = getBackupInfoDBFileFromRemote(mStorage, mRemoteDevice, mCounterCache);
			if (mBackupInfoDBFile == null || !mBackupInfoDBFile.exists()) {
				return;
			}
			for (SourceType sourceType : mSources) {
				switch (sourceType) {
				case Message:
				case Contact:
				case CallLog:
				case SystemSetting:
					countInfo = countData(mRemoteDevice, sourceType, mCounterCache);
					break;
				case Photo:
				case Video:
				case Music:
					countInfo = countFile(sourceType);
					break;
				default:
					break;
				}
				
				bundle.putSerializable(sourceType.getDescription(), countInfo);
				mReceiver.send(0, bundle);
				// Interruption is checked only after a source's result has been sent; the
				// BIUException 107 is caught below and reported as the error code in the same
				// bundle.
				if (mIsInterrupted.get()) {
					throw new BIUException(107);
				}
			}
		} catch (BIUException e) {
			e.printStackTrace();
			bundle.putInt(CommonDefinitions.KEY_ERROR_CODE, e.getErrorCode());
			mReceiver.send(0, bundle);
		}
	}
	
	/**
	 * Media counts come straight from the backup info database, which is closed even when counting
	 * fails.
	 */
	private CountInfo countFile(SourceType sourceType) throws BIUException {
		File backupInfoDBFile = getBackupInfoDBFile();
		BackupInfoDB backupInfoDB = null;
		CountInfo countInfo = null;
		try {
			backupInfoDB = new BackupInfoDB(backupInfoDBFile);
			countInfo = backupInfoDB.countFiles(sourceType);
		} finally {
			if (backupInfoDB != null) {
				backupInfoDB.close();
			}
		}
		return countInfo;
	}
	
	/**
	 * Tries two sources in order: first a single data.sqlite in the remote .data/<type> folder,
	 * decrypted and counted with the type's data database; otherwise the meta database of the last
	 * successful backup. A missing .data or type folder returns an empty CountInfo.
	 */
	private CountInfo countData(IStorageDevice remoteDevice, SourceType sourceType, LocalRestoreCache counterCache) throws BIUException {
		CountInfo countInfo = new CountInfo();
		AbstractDataDB dataDatabase = null;
		AbstractMetaDB metaDatabase = null;
		IStorageFile dataFolder = remoteDevice.getChild(".data");
		if (dataFolder == null) {
			return countInfo;
		}
		IStorageFile remoteSourceTypeFolder = dataFolder.getChild(sourceType.getDescription());
		if (remoteSourceTypeFolder == null) {
			return countInfo;
		}
		IStorageFile remoteDataFile = null;
		try {
			remoteDataFile = remoteSourceTypeFolder.getChild("data.sqlite");
		} catch (BIUException e) {
			// Detailed code 15015 means the file is absent, which falls through to the meta path;
			// any other failure propagates.
			if (e.getDetailedErrorCode() != 15015) {
				throw e;
			}
			//If not found the object, do nothing.
		}
		if (remoteDataFile != null) {
			File sourceTypeFolder = new File(counterCache.getCacheDataFolder(), sourceType.getDescription());
			if (!sourceTypeFolder.exists()) {
				sourceTypeFolder.mkdirs();
			}
			File localDataFile = new File(sourceTypeFolder, remoteDataFile.getName());
			File tmpFile = null;
			try {
				// The encrypted download goes to a temp file, is decrypted into the cache file,
				// and the temp file is then deleted.
				tmpFile = File.createTempFile("tempData", ".sqlite", sourceTypeFolder);
			} catch (IOException e) {
				e.printStackTrace();
				throw new BIUException(303, 20104);
			}
			remoteDataFile.copyContentToLocal(tmpFile, null);
			FileUtils.decryptFile(tmpFile, localDataFile);
			tmpFile.delete();
			switch(sourceType) {
			case CallLog:
				dataDatabase = new CallLogDataDB(localDataFile);
				break;
			case Contact:
				dataDatabase = new ContactsDataDB(localDataFile);
				break;
			case Message:
				dataDatabase = new SmsDataDB(localDataFile);
				break;
			case SystemSetting:
				dataDatabase = new SystemSettingDataDB(localDataFile);
				break;
			default:
				break;
			}
			if (dataDatabase != null) {
				try {
					countInfo.mTotalFileCount = dataDatabase.count();
				} finally {
					dataDatabase.close();
				}
			}
			return countInfo;
		}
		// A value of -1 means no successful backup is recorded; the meta path is then skipped and
		// the empty CountInfo is returned.
		long handlerID = getLastSuccessHandlerID(sourceType, getBackupInfoDBFile());
		if (handlerID > 0) {
			// For backup ID 42 this names 42.meta.sqlite; unlike data files, the meta file is
			// copied without decryption.
			String metaFileName = handlerID + ".meta.sqlite";
			IStorageFile remoteMetaFile = null;
			try {
				remoteMetaFile = remoteSourceTypeFolder.getChild(metaFileName);
			} catch (BIUException e) {
				if (e.getDetailedErrorCode() != 15015) {
					throw e;
				}
				//If not found the object, do nothing.
			}
			if (remoteMetaFile != null) {
				File sourceTypeFolder = new File(counterCache.getCacheDataFolder(), sourceType.getDescription());
				if (!sourceTypeFolder.exists()) {
					sourceTypeFolder.mkdirs();
				}
				File localMetaFile = new File(sourceTypeFolder, remoteMetaFile.getName());
				remoteMetaFile.copyContentToLocal(localMetaFile, null);
				if (SourceType.Contact == sourceType) {
					// Contacts are counted over the data files of all successful backups.
					List<Long> backupIDs = AbsDataRestorer.getSuccessfulBackupIDList(localMetaFile, sourceType);
					// Each listed backup's <id>.data.sqlite is fetched and decrypted as above and
					// its count added, and backups whose file is missing are skipped; for example,
					// IDs 3 and 5 holding 80 and 20 contacts give 100.
					for (long backupID : backupIDs) {
						String dataFileName = backupID + ".data.sqlite";
						remoteDataFile = null;
						try {
							remoteDataFile = remoteSourceTypeFolder.getChild(dataFileName);
						} catch (BIUException e) {
							if (e.getDetailedErrorCode() != 15015) {
								throw e;
							}
							//If not found the object, do nothing.
						}
						if (remoteDataFile == null) {
							continue;
						}
						File localDataFile = new File(sourceTypeFolder, dataFileName);
						File tmpFile = null;
						try {
							tmpFile = File.createTempFile("tempData", ".sqlite", sourceTypeFolder);
						} catch (IOException e) {
							e.printStackTrace();
							throw new BIUException(303, 20104);
						}
						remoteDataFile.copyContentToLocal(tmpFile, null);
						FileUtils.decryptFile(tmpFile, localDataFile);
						tmpFile.delete();
						dataDatabase = new ContactsDataDB(localDataFile);
						try {
							countInfo.mTotalFileCount += dataDatabase.count();
						} finally {
							dataDatabase.close();
						}
					}
					return countInfo;
				}
				// The other data types take their count from the meta database; a type without a
				// case leaves the count at its default.
				switch(sourceType) {
					case CallLog:
						metaDatabase = new CallLogMetaDB(localMetaFile);
						break;
					case Message:
						metaDatabase = new SmsMetaDB(localMetaFile);
						break;
					case SystemSetting:
						metaDatabase = new SystemSettingMetaDB(localMetaFile);
						break;
					default:
						break;
				}
				if(metaDatabase != null) {
					try {
						countInfo.mTotalFileCount = metaDatabase.count();
					} finally {
						metaDatabase.close();
					}
				}
			}
		}
    	return countInfo;
	}

	/**
	 * Reuses the file fetched in Count while it still exists, otherwise downloads it again.
	 */
	private File getBackupInfoDBFile() throws BIUException {
		if (mBackupInfoDBFile != null && mBackupInfoDBFile.exists()) {
			return mBackupInfoDBFile;
		}
		return getBackupInfoDBFileFromRemote(mStorage, mRemoteDevice, mCounterCache);
	}
	
	/**
	 * Returns the backupID of the last successful handler for the type, or -1 if the file is
	 * missing or none is recorded; the database is closed whether the query succeeds or fails.
	 */
	public static long getLastSuccessHandlerID(SourceType sourceType, File backupInfoDBFile) throws BIUException {
		if(backupInfoDBFile == null || !backupInfoDBFile.exists()) {
			return -1;
		}
		BackupInfoDB backupInfoDB = null;
		BackupInfoDB.HandlerInfo resultInfo = null;
		try {
			backupInfoDB = new BackupInfoDB(backupInfoDBFile);
			resultInfo = backupInfoDB.getLastSuccessfulHandlerInfo(sourceType);
		} finally {
			if(backupInfoDB != null) {
				backupInfoDB.close();
			}
		}
		return resultInfo == null ? -1 : resultInfo.backupID;
	}
	
	private IStorageDevice getRemoteDevice(IStorage storage, String remoteName) throws BIUException {
		if(storage == null || TextUtils.isEmpty(remoteName)) {
			return null;
		}
		
		IStorageDevice device = null;
		// The volume is set only when the current storage type was SDCARD at construction, and
		// this cast relies on that.
		if (!TextUtils.isEmpty(mExtraSDCardVolumn)) {
			device = ((SDCardStorage)storage).getDeviceByNameForExtraSDCard(mExtraSDCardVolumn, remoteName, mContext);
		} else {
			device = storage.getDeviceByName(remoteName);
		}
		return device;
	}
	
	public static File getBackupInfoDBFileFromRemote(IStorage storage, 
			IStorageDevice remoteDevice, 
			LocalRestoreCache counterCache)  throws BIUException {

		
		// Returns null for any missing argument, or when the device has no backup info file; Count
		// treats either case as nothing to count.
		if(storage == null || remoteDevice == null || counterCache == null)	{
			return null;
		}
		
		IStorageFile remoteBackupInfoDBFile = storage.getBackupInfoDBFile(remoteDevice);
		if(remoteBackupInfoDBFile == null) {
			return null;
		}
		
		// Any earlier copy is deleted and an empty file is created before copying, so each call
		// yields a fresh download; a failure to create the file becomes BIUException 303/20101.
		File localBackupInfoDBFile = new File(counterCache.getCacheMetaFolder(), "backup_info.sqlite");
		if(localBackupInfoDBFile.exists()) {
			localBackupInfoDBFile.delete();
		}
		
		try {
			FileUtils.createNewFile(localBackupInfoDBFile.getAbsolutePath(), false);
		} catch (IOException e) {
			e.printStackTrace();
			throw new BIUException(303, 20101, e.toString());
		}
		
		remoteBackupInfoDBFile.copyContentToLocal(localBackupInfoDBFile, null);
		return localBackupInfoDBFile;
	}

}
