package com.obtazo.android.biu.core.backupcore.jobrunner;

import android.content.Context;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.obtazo.android.biu.BIUApplication;
import com.obtazo.android.biu.backendapi.backupapiwrapper.account.CloudStorageInfo;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.CloudStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageSpace;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.IStorageFile;
import com.obtazo.android.biu.common.FileUtils;
import com.obtazo.android.biu.common.PathUtils;
import com.obtazo.android.biu.common.SpaceFormatUtil;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.ErrorCode;
import com.obtazo.android.biu.core.backupcore.database.BackupHistoryDB;
import com.obtazo.android.biu.core.backupcore.database.BackupInfoDB;
import com.obtazo.android.biu.core.backupcore.indexer.AbsBaseIndexer;
import com.obtazo.android.biu.core.backupcore.listeners.FileStateInfo;
import com.obtazo.android.biu.core.backupcore.listeners.HandlerStateInfo;
import com.obtazo.android.biu.core.backupcore.listeners.SourceStateInfo;
import com.obtazo.android.biu.core.networkmonitor.NetworkMonitor;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Backup job implementation.
 */
public class BackupJob extends BaseJob {
	final double MAX_FAILED_NUMBER = 5;// try-count 5 times

	protected final static boolean ENCRYPT_DATA = true;

	private long mTargetID = -1;
	private long mBackupID = -1;

	// the upload index for same type of source.
	private long mCurUploadIndexForSource = 1;

	// the flag to check the exist of new resource
	private boolean mNewResourceFound = false;

	public BackupJob(Context context, ArrayList<SourceType> sources, StorageType storage,
			ResultReceiver receiver) {
		super(context, sources, storage, receiver);
	}

	/**
	 * The finally block runs even when lockDevice or initializeBackup throws, so finalizeBackup
	 * and unlockDevice always run once backup() is entered.
	 */
	public void backup() throws BIUException {
		try {
			// lock device to prevent from backing up at the same time
			lockDevice(mStorage);

			mStorage.initializeBackup();

			backupInternal();
		} finally {
			mStorage.finalizeBackup();
			unlockDevice();
		}
	}

	private void backupInternal() throws BIUException {

		// Reset per run. Only when this is true at the end is the local backup info database
		// uploaded to storage.
		mNewResourceFound = false;

		initializeBackupProgressInfo(mSources);

		// check interrupt signal
		if (mStorage.isInterrupted()) {
			setCancelledState();
			return;
		}

		// Initialize backup root, device, local cache
		try {
			prepareBackup();

			// check interrupt signal
			if (mStorage.isInterrupted()) {
				// If prepareBackup already cancelled, mJobState is ABORTED, so this second call
				// updates the progress info but sends no new message.
				setCancelledState();// has no influence, exit.
				return;
			}

		} catch (BIUException e) {
			setFailedState(e);
			return;
		}

		// store backup status to backup info/history DB
		storeBackupStatus(OperationState.STATUS_RUNNING.getDescription());
		// This must follow storeBackupStatus, which assigns mBackupID from the database. Otherwise
		// the history row gets -1 or a stale id.
		storeBackupHistoryStatus(OperationState.STATUS_RUNNING.getDescription());

		// progress-callback
		setStartedState();

		try {
			// Sources run in list order. A BIUException from one source stops all later sources.
			for (SourceType sourceType : mSources) {
				setSourceStartedState(sourceType);

				// 1. index
				AbsBaseIndexer.IndexedInfo indexedInfo = BackupCounterJob.indexLocalSource(mContext,
						mStorage.getType(), sourceType, false);

				List<File> indexedFiles = null;
				// A missing or empty index becomes an empty list, so setSourceToProgressInfo never
				// sees null.
				if (indexedInfo == null || indexedInfo.mIndexedFiles == null
						|| indexedInfo.mIndexedFiles.size() == 0) {
					indexedFiles = new ArrayList<File>();
				} else {
					// found new resource, set flag to true
					mNewResourceFound = true;
					// Any source with at least one indexed file is enough to upload the info
					// database later.
					indexedFiles = indexedInfo.mIndexedFiles;
				}

				// progress-callback
				setSourceToProgressInfo(sourceType, indexedFiles);

				// check interrupt signal
				if (mStorage.isInterrupted()) {
					setCancelledState();
					return;
				}

				// has indexed info
				if (indexedInfo != null) {
					// 2. backup
					if (isData(sourceType)) {
						backupDataSource(sourceType, indexedInfo);
					} else {
						backupFileSource_Requeue(sourceType, indexedInfo);
					}

					// check interrupt signal
					if (mStorage.isInterrupted()) {
						setCancelledState();
						return;
					}
				}

				// check interrupt signal
				if (mStorage.isInterrupted()) {
					setCancelledState();
					return;
				}

				// progress-callback
				setSourceSuccessedState(sourceType);
			}
		} catch (BIUException e) {
			// A failing backup method may already have sent the file-failed progress state, in
			// which case setFailedState sends nothing new. The info status is set to PENDING, and
			// the history row keeps RUNNING.
			setFailedState(e);
			storeBackupStatus(OperationState.STATUS_PENDING.getDescription());
			return;
		}

		// check interrupt signal
		if (mStorage.isInterrupted()) {
			setCancelledState();
			return;
		}

		// all succeeded, store status-SUCCEED
		storeBackupStatus(OperationState.STATUS_SUCCESS.getDescription());
		storeBackupHistoryStatus(OperationState.STATUS_SUCCESS.getDescription());

		// copy local DB to history temp folder
		copyDatabaseToHistory();

		// check interrupt signal
		if (mStorage.isInterrupted()) {
			setCancelledState();
			return;
		}

		// copy sqlite to storage
		try {
			// upload the database only if new files were found
			if (mNewResourceFound) {
				// The info database is uploaded only after SUCCESS has been stored in it, so the
				// uploaded copy carries that status.
				File backupDBFile = mStorage.getLocalBackupInfoDBFile();
				copyBackupInfoDatabaseToStorage(backupDBFile);
			}
		} catch (BIUException e) {
			setFailedState(e);
			storeBackupStatus(OperationState.STATUS_PENDING.getDescription());
			return;
		}

		// all runs succeeded, progress-callback
		setSucceededState();
	}

	/**
	 * An interrupt check that returns here marks the job cancelled without throwing. The caller
	 * checks the flag again to stop.
	 */
	private void prepareBackup() throws BIUException {

		// ensure root
		mStorage.ensureRoot();

		// check interrupt signal
		if (mStorage.isInterrupted()) {
			setCancelledState();
			return;
		}

		// ensure device
		mStorage.ensureBackupDevice();

		// check interrupt signal
		if (mStorage.isInterrupted()) {
			setCancelledState();
			return;
		}

		// ensure local cache
		mStorage.ensureLocalBackupCache();

		// update current targetID-local/remote
		mTargetID = mStorage.getTargetID();

		// check interrupt signal
		if (mStorage.isInterrupted()) {
			setCancelledState();
			return;
		}

		// check full backup is needed or not
		if (needFullBackup()) {
			mStorage.removeLocalBackupCache();
		}
	}

	@Override
	public void checkConditions(int Charge, int bSrcPlug) throws BIUException {
		// check battery
		BIUApplication application = (BIUApplication) mContext.getApplicationContext();
		// The low battery limit is waived only when the device is plugged into USB and the
		// charging setting allows it. AC or wireless charging does not waive it.
		if (Charge <= application.getSettings().getStopBackupWhenBatteryBelow()
				&& !(bSrcPlug == BatteryManager.BATTERY_PLUGGED_USB && application.getSettings()
						.isBackupWhenCharging())) {
			throw new BIUException(101);// 101-battery-low
		}

		// check sources
		if (mSources == null || mSources.isEmpty()) {
			throw new BIUException(105);// 105-nothing-to-backup
		}

		// check storage device
		// 1. check for cloud/mounted storage
		if (mStorage.isAccessible() == false) {
			// Inaccessible storage of any other type falls through to the later checks.
			if (mStorage.getType() == StorageType.CLOUD_POGO) {
				throw new BIUException(103);// 103. no network: mounting cloud
			} else if (mStorage.getType() == StorageType.PC) {
				throw new BIUException(104);// 104. no network: mounting PC
			} else if (mStorage.getType() == StorageType.SDCARD) {
				throw new BIUException(102);// 102. no storage: mounting SDCARD
			}
		}

		// 2. check network connectivity
		if (mStorage.getType() == StorageType.CLOUD_POGO) {
			boolean isWifiOnly = NetworkMonitor.isConnectOnlyWifi(mContext);
			NetworkMonitor.checkNetworkConnection_Cloud(isWifiOnly, mContext);
		}
		if (mStorage.getType() == StorageType.PC) {
			NetworkMonitor.checkNetworkConnection_PC(mContext);
		}

		// 3. check storage space
		if (mStorage.getType() == StorageType.SDCARD) {
			StorageSpace space = mStorage.getSpace();

			// 102. no storage: SDCARD space
			if (space == null || space.mTotalSpace == 0) {
				throw new BIUException(102);
			}

			// The SD usage setting is scaled by 100 MB. For example, a setting of 3 needs at least
			// 300 MB free.
			long leftStorage = space.mTotalSpace - space.mUsedSpace;
			// compared in MB
			if (SpaceFormatUtil.getMB(leftStorage) < application.getSettings().getSdcardUsage() * 100) {
				throw new BIUException(ErrorCode.getOutofStorageCode(mStorage.getType()));
			}
		} else if (mStorage.getType() == StorageType.CLOUD_POGO) {
			CloudStorageInfo info = ((CloudStorage) mStorage).forceRefreshSpace();

			// only limit the account capacity in NON-PRO type
			final long ThresholdSpace = 2 * 1024 * 1024;// in Byte
			final String ProStorageType = "Unlimited PRO";
			boolean isProAccount = info != null && TextUtils.equals(ProStorageType, info.mStorageType);

			// A null info or null space skips the check, so the backup is allowed.
			if (!isProAccount && info != null && info.mSpace != null
					&& (info.mSpace.mTotalSpace - info.mSpace.mUsedSpace <= ThresholdSpace)) {
				throw new BIUException(ErrorCode.getOutofStorageCode(mStorage.getType()));
			}
		}
	}

	/**
	 * Backup specified data source to local cache of backup device.
	 */
	private void backupDataSource(SourceType sourceType, AbsBaseIndexer.IndexedInfo indexedInfo)
			throws BIUException {
		if (indexedInfo == null) {
			return;
		}

		// Set the current status of ComponentControl as STATUS_RUNNING
		storeHandlerStatus(sourceType, OperationState.STATUS_RUNNING.getDescription());

		// Copy each indexed file to storage.
		List<File> files = indexedInfo.mIndexedFiles;
		int len = 0;
		// len is assigned inside the condition. A null or empty list skips the loop but still
		// stores the counters and SUCCESS.
		if (files != null && (len = files.size()) > 0) {
			for (int i = 0; i < len; i++) {
				File file = files.get(i);

				try {
					// check interrupt signal
					if (mStorage.isInterrupted()) {
						setCancelledState();
						return;
					}

					// copy data to storage
					// if success, cleanup temp db
					if (copyDataToStorage(sourceType, file, true)) {
						cleanTempDBFile(sourceType, file, true);
					}

				} catch (BIUException e) {

					// Any failure cleans the temp DB as unsuccessful and rethrows, so the
					// remaining files of this source are not copied.
					cleanTempDBFile(sourceType, file, false);
					// Set the current status of ComponentControl as
					// STATUS_PENDING
					storeHandlerStatus(sourceType, OperationState.STATUS_PENDING.getDescription());

					setFileFailedState(sourceType, i, e);

					throw e;
				}
			}
		}

		// Store the "backup complete" message into the database
		storeCounterStatus(sourceType, indexedInfo.mTotalCount, indexedInfo.mTotalSize);

		// Set the current status of ComponentControl as STATUS_SUCCESS
		storeHandlerStatus(sourceType, OperationState.STATUS_SUCCESS.getDescription());
	}

	/**
	 * Backup file source, re-queueing failed files to retry them later.
	 */
	private void backupFileSource_Requeue(SourceType sourceType, AbsBaseIndexer.IndexedInfo indexedInfo)
			throws BIUException {
		// An empty source returns before any handler status is stored, so no RUNNING or SUCCESS
		// row is written for it.
		if (indexedInfo == null || indexedInfo.mIndexedFiles == null
				|| indexedInfo.mIndexedFiles.size() == 0) {
			return;
		}

		mCurUploadIndexForSource = 1;

		// Set the current status of ComponentControl as STATUS_RUNNING
		storeHandlerStatus(sourceType, OperationState.STATUS_RUNNING.getDescription());

		try {
			// A copy, so requeueing never touches the indexer's list.
			List<File> sourceFiles = new ArrayList<File>(indexedInfo.mIndexedFiles);
			// This counts consecutive retryable failures across the whole queue, not per file. It
			// resets on every successful upload.
			int retryCount = 0;
			do {
				// The head of the queue is always processed. The loop runs only while the list is
				// non-empty.
				File file = sourceFiles.get(0);
				try {
					// check interrupt signal
					if (mStorage.isInterrupted()) {
						setCancelledState();
						// Returns without storing the counters or SUCCESS. The caller sees the
						// interrupt and cancels the job.
						return;
					}
					// call to set file progress as "running"
					setFileSuccessedState(sourceType, (int) 0, mCurUploadIndexForSource);

					// copy file to storage directly
					copyFileToStorage(sourceType, file);

					mCurUploadIndexForSource++;

					retryCount = 0;
					// Removed only after a successful copy, so a failed file stays queued.
					sourceFiles.remove(0);

					// store file info for backup to cloud illustration
					storeFileStatus(sourceType, file);
				} catch (BIUException e) {

					if (needRetryForException(e)) {
						retryCount++;
						// With a limit of 5, four failures in a row are moved to the tail. The
						// fifth consecutive failure ends the source with 202.
						if (retryCount < MAX_FAILED_NUMBER) {
							// put the failed file to last and try later
							sourceFiles.remove(0);
							sourceFiles.add(file);
							continue;
						} else {
							throw new BIUException(202, 10000);
						}
					} else {
						// Errors that cannot be retried, including 310 for empty files, end this
						// source at once.
						throw e;
					}
				}
			} while (sourceFiles.size() > 0);
		} catch (BIUException e) {
			// Set the current status of ComponentControl as STATUS_PENDING
			storeHandlerStatus(sourceType, OperationState.STATUS_PENDING.getDescription());

			// The progress file index is always 0 here as well.
			setFileFailedState(sourceType, (int) 0, e);

			throw e;
		}

		// check interrupt signal
		if (mStorage.isInterrupted()) {
			setCancelledState();
			return;
		}

		// Store the "backup complete" message into the database
		storeCounterStatus(sourceType, indexedInfo.mTotalCount, indexedInfo.mTotalSize);

		// Set the current status of ComponentControl as STATUS_SUCCESS
		storeHandlerStatus(sourceType, OperationState.STATUS_SUCCESS.getDescription());
	}

	private boolean copyDataToStorage(SourceType sourceType, File src, boolean deleteEncFile)
			throws BIUException {
		// the dest file should not be null
		if (!src.exists()) {
			// A missing source counts as success, so the caller still cleans up the temp DB.
			return true;// no data, return success directly
		}

		// The path is taken before src may be swapped for the encrypted copy. The backup path
		// therefore keeps the original file name, not the "_enc" one.
		String srcLocalPath = src.getAbsolutePath();
		String devicePath = getDevicePath();// without slash

		String dstFile;
		String backupPath;
		try {

			// local encrypt data db file
			boolean isDataDB = isDataDBFile(src.getName());
			if (ENCRYPT_DATA && deleteEncFile && isDataDB) {
				// The encrypted copy sits beside the source. For example, "sms.db" becomes
				// "sms_enc.db".
				String enc_prefix = FileUtils.getPrefix(src) + "_enc";
				String enc_filename = enc_prefix + "." + FileUtils.getSuffix(src);
				String encryptPath = src.getParent() + File.separator + enc_filename;
				File file;
				try {
					file = FileUtils.createNewFile(encryptPath, true);
				} catch (IOException e) {
					throw new BIUException(303, 20101, e.toString());
				}
				FileUtils.encryptFile(src, file);

				// From here on, the upload and the finally cleanup act on the encrypted copy.
				src = file;
			}

			// biudevice/user/data/...
			backupPath = StorageFilePathConverter.getBackupPath(sourceType, srcLocalPath);
			dstFile = devicePath + "/" + backupPath;

			// if dest file exists, rename it with a "_bak" suffix
			IStorageFile oldFile = mStorage.getFile(dstFile);
			if (oldFile != null) {
				String fileName = PathUtils.getLastComponent(dstFile);
				String parentPath = PathUtils.getParent(dstFile);
				// For example, "sms.db" is renamed to "sms_bak.db", so the upload does not collide
				// with the previous copy.
				String newName = PathUtils.getPrefix(fileName) + "_bak." + PathUtils.getSuffix(fileName);
				mStorage.renameFile(parentPath, fileName, newName);
			}

			IStorageFile srcFile;
			if (mStorage.getType() == StorageType.PC) {
				// For PC a null file is created first, and the content is then copied in by
				// copyContentFromLocal.
				srcFile = ((PCStorage) mStorage).createNullFile(dstFile);
			} else {
				srcFile = mStorage.createNewFileFromLocal(dstFile, src);
			}

			// Copy source content to its corresponding destination file.
			if (srcFile != null) {
				srcFile.copyContentFromLocal(src, null);
			}
		} finally {
			if (ENCRYPT_DATA && deleteEncFile && isDataDBFile(src.getName()) && src.exists()) {
				src.delete();
			}
		}

		return true;
	}

	private void copyFileToStorage(SourceType sourceType, File src) throws BIUException {
		// the dest file should not be null
		if (!src.exists()) {
			// A missing file gets error 310, which needRetryForException never retries.
			throw new BIUException(310, 9999);
		}

		String srcLocalPath;
		String devicePath;
		String backupPath;
		String dstFile;
		IStorageFile srcFile;

		boolean successed = false;
		int iTryCount = 0;
		// At most two attempts. A retryable failure on the first attempt loops once more, and any
		// failure on the second attempt is rethrown.
		do {
			srcLocalPath = src.getAbsolutePath();
			devicePath = getDevicePath();// without slash
			try {
				// biudevice/user/photo/..
				backupPath = StorageFilePathConverter.getBackupPath(sourceType, srcLocalPath);
				dstFile = devicePath + "/" + backupPath;

				IStorageFile oldFile = null;
				srcFile = null;
				// look up or create the destination file
				{
					if (mStorage.getType() == StorageType.PC) {
						oldFile = mStorage.getFile(dstFile);
						srcFile = oldFile;
					} else if (mStorage.getType() == StorageType.CLOUD_POGO) {
						// for cloud storage, the file is created from the local file
						srcFile = mStorage.createNewFileFromLocal(dstFile, src);
						oldFile = srcFile;
					} else if (mStorage.getType() == StorageType.SDCARD) {
						oldFile = mStorage.getFile(dstFile);
						srcFile = oldFile;
					}
				}

				// On PC and SD card an existing destination is always deleted before it is
				// recreated.
				boolean needToDeleteFile = (mStorage.getType() == StorageType.PC && oldFile != null)
						|| (mStorage.getType() == StorageType.SDCARD && oldFile != null);

				if (mStorage.getType() == StorageType.CLOUD_POGO) {
					// delete the cloud file if it already has content
					if ((oldFile != null && oldFile.getSize() > 0)) {
						needToDeleteFile = true;
					}
				}

				if (needToDeleteFile) {
					if (mStorage.getType() == StorageType.CLOUD_POGO) {
						mStorage.deleteFile(oldFile);
					} else
						mStorage.deleteFile(dstFile);// clean up
				}

				// create the destination file
				if (mStorage.getType() == StorageType.PC) {
					srcFile = ((PCStorage) mStorage).createNullFile(dstFile);
				} else if (mStorage.getType() == StorageType.SDCARD) {
					// empty files are skipped
					if (src.length() == 0) {
						// Zero-byte files raise 310, which is never retried.
						throw new BIUException(310, 9999);
					}
					srcFile = mStorage.createNewFileFromLocal(dstFile, src);
				} else if (mStorage.getType() == StorageType.CLOUD_POGO) {
					// we do not create file whose size equals to 0 for
					// cloud storage!
					if (src.length() == 0) {
						throw new BIUException(310, 9999);
					}

					// create cloud file if null or size is larger than 0.
					if (srcFile == null || srcFile.getSize() > 0) {
						srcFile = mStorage.createNewFileFromLocal(dstFile, src);
					}
				}

				// Copy source content to its corresponding destination file.
				if (srcFile != null) {
					srcFile.copyContentFromLocal(src, null);
				}
				successed = true;
			} catch (BIUException e) {
				if (needRetryForException(e)) {
					iTryCount++;
					if (iTryCount > 1) {
						throw e;
					}
				} else {
					throw e;
				}
			}
		} while (!successed && iTryCount <= 1);
	}

	private boolean copyBackupInfoDatabaseToStorage(File src) throws BIUException {
		String devicePath = getDevicePath();// without slash
		String dSubFolder = ".meta";
		String dName = "backup_info.sqlite";

		// Gives <device>/.meta/backup_info.sqlite. An existing copy is first renamed to
		// backup_info_bak.sqlite.
		String dPart = devicePath + File.separator + dSubFolder;
		String dFullPath = dPart + File.separator + dName;

		// if dest file exists, rename it with a "_bak" suffix
		IStorageFile oldFile = mStorage.getBackupInfoDBFile(mStorage.ensureBackupDevice());
		IStorageFile srcFile = null;
		if (oldFile != null) {
			String fileName = PathUtils.getLastComponent(dFullPath);
			String parentPath = PathUtils.getParent(dFullPath);
			String newName = PathUtils.getPrefix(fileName) + "_bak." + PathUtils.getSuffix(fileName);
			mStorage.renameFile(parentPath, fileName, newName);
		}

		if (mStorage.getType() == StorageType.PC) {
			srcFile = ((PCStorage) mStorage).createNullFile(dFullPath);
		} else {
			srcFile = mStorage.createNewFileFromLocal(dFullPath, src);
		}

		// Copy source content to its corresponding destination file.
		if (srcFile != null) {
			srcFile.copyContentFromLocal(src, null);
		}
		return true;
	}

	/**
	 * Delete local db temp file after copying it to storage. Now only support
	 * biudata temp db file.
	 */
	private void cleanTempDBFile(SourceType sourceType, File file, boolean succeeded)
			throws BIUException {
		// now the temp db file is only for biudata
		if (!isData(sourceType)) {
			return;
		}

		String fileName = file.getName();
		if (TextUtils.isEmpty(fileName)) {
			return;
		}

		LocalBackupCache bCache = mStorage.ensureLocalBackupCache();
		// Only data DB files that are not meta DB files have a temp copy to clean.
		if (!isMetaDBFile(fileName) && isDataDBFile(fileName)) {
			// data db (calendar.db/calllog.db/sms.db)
			bCache.cleanTempDataDBFile(file, sourceType, succeeded);
		}
	}

	private String getDevicePath() throws BIUException {

		// The result has no trailing separator. With an empty parent it is just the device name.
		String parentPath = mStorage.ensureBackupDevice().getParentPath();
		if (TextUtils.isEmpty(parentPath)) {
			return mStorage.ensureBackupDevice().getName();
		} else {
			return parentPath + File.separator + mStorage.ensureBackupDevice().getName();
		}
	}

	/**
	 * Operation apis of updating status of backup process.
	 */

	private void storeBackupHistoryStatus(String backupStatus) throws BIUException {
		BackupHistoryDB.BackupHistory tmpHistory = BackupHistoryDB.BackupHistory
				.getDefaultInfo(mContext);
		tmpHistory.targetID = mTargetID;
		tmpHistory.backupID = mBackupID;
		tmpHistory.backupTargetURI = mStorage.getLocalBackupCachePathKey().toString();
		tmpHistory.backupDate = Calendar.getInstance().getTimeInMillis();
		tmpHistory.backupStatus = backupStatus;

		BackupHistoryDB db = null;
		try {
			db = new BackupHistoryDB(LocalHistoryInfoCache.getHistoryDBFile(mContext));
			db.storeBackupStatus(tmpHistory);
		} finally {
			if (db != null)
				db.close();
		}
	}

	private void storeBackupStatus(String backupStatus) throws BIUException {
		BackupInfoDB.BackupInfo tmpInfo = BackupInfoDB.BackupInfo.getDefaultInfo(mContext);
		tmpInfo.backupDate = Calendar.getInstance().getTimeInMillis();
		tmpInfo.backupStatus = backupStatus;
		// mBackupID starts at -1. The first call leaves the default id, and the database's
		// returned id is then kept for all later rows.
		if (mBackupID > 0)
			tmpInfo.backupID = mBackupID;

		Uri localBackupCacheUri = mStorage.getLocalBackupCachePathKey();
		if (localBackupCacheUri != null) {
			tmpInfo.backupTargetURI = localBackupCacheUri.toString();
		}

		BackupInfoDB db = null;
		try {
			db = new BackupInfoDB(mStorage.getLocalBackupInfoDBFile());
			mBackupID = db.storeBackupStatus(tmpInfo);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Store the specified data item of the specified data source into the
	 * database.
	 */
	private void storeHandlerStatus(SourceType sourceType, String status) throws BIUException {
		BackupInfoDB.HandlerInfo tmpInfo = new BackupInfoDB.HandlerInfo();
		// This relies on mBackupID being set by an earlier storeBackupStatus call.
		tmpInfo.backupID = mBackupID;
		tmpInfo.backupHandlerID = sourceType.getDescription();
		tmpInfo.backupStatus = status;
		tmpInfo.relativePath = sourceType.getDescription();
		tmpInfo.backupDate = Calendar.getInstance().getTimeInMillis();

		BackupInfoDB db = null;
		try {
			db = new BackupInfoDB(mStorage.getLocalBackupInfoDBFile());
			db.storeHandlerStatus(tmpInfo, sourceType);
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Store file info into the database, used for backup to cloud illustration
	 */
	private void storeFileStatus(SourceType sourceType, File srcFile) throws BIUException {
		BackupInfoDB.FileInfo tmpInfo = new BackupInfoDB.FileInfo();
		tmpInfo.targetID = mTargetID;
		tmpInfo.backupID = mBackupID;
		tmpInfo.filePath = StorageFilePathConverter.getBackupPath(sourceType,
				srcFile.getAbsolutePath());
		tmpInfo.backupDate = Calendar.getInstance().getTimeInMillis();
		tmpInfo.fileDate = srcFile.lastModified();
		tmpInfo.fileLength = srcFile.length();
		// The checksum is always stored empty.
		tmpInfo.fileCS = "";

		BackupInfoDB db = null;
		try {
			db = new BackupInfoDB(mStorage.getLocalBackupInfoDBFile());

			ArrayList<BackupInfoDB.FileInfo> fileInfos = new ArrayList<BackupInfoDB.FileInfo>();
			fileInfos.add(tmpInfo);
			db.storeFilesStatus(fileInfos, sourceType);
		} finally {
			if (db != null)
				db.close();
		}

	}

	/**
	 * Store detailed count info of backup file into databases.
	 */
	private void storeCounterStatus(SourceType sourceType, long count, long fileSize)
			throws BIUException {
		BackupInfoDB.CounterInfo tmpInfo = new BackupInfoDB.CounterInfo();
		tmpInfo.backupID = mBackupID;
		tmpInfo.backupHandlerID = sourceType.getDescription();
		tmpInfo.type = sourceType.getDescription();
		tmpInfo.counter = count;
		tmpInfo.fileSize = fileSize;

		BackupInfoDB db = null;
		try {
			db = new BackupInfoDB(mStorage.getLocalBackupInfoDBFile());
			db.storeCounterStatus(tmpInfo);
		} finally {
			if (db != null)
				db.close();
		}
	}

	// ///////////////////// backup progress callback /////////////
	/**
	 * Progress callback interfaces
	 */
	private void initializeBackupProgressInfo(List<SourceType> sources) {
		ArrayList<SourceStateInfo> sourcesInfo = new ArrayList<SourceStateInfo>();
		ArrayList<FileStateInfo> fileInfos;
		for (SourceType source : sources) {
			fileInfos = new ArrayList<FileStateInfo>();
			sourcesInfo.add(new SourceStateInfo(source, fileInfos));
		}

		mProgressInfo = new HandlerStateInfo(mStorage.getType(), OperationType.OPERATION_BACKUP,
				sourcesInfo);
	}

	private void setSourceToProgressInfo(SourceType source, List<File> indexedFiles) {
		SourceStateInfo sourceInfo = mProgressInfo.getSourceInfo(source);
		if (sourceInfo == null) {
			return;
		}

		ArrayList<FileStateInfo> fileInfos = new ArrayList<FileStateInfo>();
		FileStateInfo fInfo;
		// indexedFiles must not be null. backupInternal substitutes an empty list.
		for (File file : indexedFiles) {
			fInfo = new FileStateInfo(file);
			fileInfos.add(fInfo);
		}
		sourceInfo.setSourceStateInfo(source, fileInfos);
	}

	private void setStartedState() {
		mProgressInfo.setJobStartedInfo();
		if (mJobState != OperationState.STATUS_RUNNING) {
			mJobState = OperationState.STATUS_RUNNING;

			HandlerStateInfo.sendProgressMessage(mReceiver, mProgressInfo);
		}
	}

	private void setSourceStartedState(SourceType source) {
		mProgressInfo.setSoruceTransferStartedInfo(source);
		HandlerStateInfo.sendProgressMessage(mReceiver, mProgressInfo);
	}

	private void setSourceSuccessedState(SourceType source) {
		mProgressInfo.setSoruceTransferSucceededInfo(source);
		HandlerStateInfo.sendProgressMessage(mReceiver, mProgressInfo);
	}

	private void setFileSuccessedState(SourceType source, int fileIndex, long backupCountInt) {
		mProgressInfo.setFileTransferSucceededInfo(source, fileIndex, backupCountInt);
		HandlerStateInfo.sendProgressMessage(mReceiver, mProgressInfo);
	}

	private void setFileFailedState(SourceType source, int fileIndex, BIUException failException) {
		mProgressInfo.setFileTransferFailedInfo(source, fileIndex, failException);

		// Only the first failure changes the job state and sends a message. Later failures update
		// the progress info silently.
		if (mJobState == OperationState.STATUS_ABORTED
				|| mJobState == OperationState.STATUS_PENDING)
			return;

		mJobState = OperationState.STATUS_PENDING;

		// Error 107 moves the job to ABORTED. For cloud, inaccessible storage is reported as a
		// logout instead of a cancel.
		if (failException != null && failException.getErrorCode() == 107) {
			if (mStorage.getType() == StorageType.CLOUD_POGO) {
				// for cloud, check if is logout
				if (mStorage.isAccessible() == false) {
					mProgressInfo.setHandlerTransferLogoutInfo();
					mJobState = OperationState.STATUS_ABORTED;
				} else {
					mProgressInfo.setHandlerTransferCanceledInfo();
					mJobState = OperationState.STATUS_ABORTED;
				}
			} else {
				mProgressInfo.setHandlerTransferCanceledInfo();
				mJobState = OperationState.STATUS_ABORTED;
			}
		}

		HandlerStateInfo.sendProgressMessage(mReceiver, mProgressInfo);
	}

	private void setFailedState(BIUException failException) {
		mProgressInfo.setHandlerTransferFailedInfo(failException);

		// Same rule as setFileFailedState: once PENDING or ABORTED, no further message is sent.
		if (mJobState == OperationState.STATUS_ABORTED
				|| mJobState == OperationState.STATUS_PENDING)
			return;

		mJobState = OperationState.STATUS_PENDING;

		if (failException != null && failException.getErrorCode() == 107) {
			if (mStorage.getType() == StorageType.CLOUD_POGO) {
				// for cloud, check if is logout
				if (mStorage.isAccessible() == false) {
					mProgressInfo.setHandlerTransferLogoutInfo();
					mJobState = OperationState.STATUS_ABORTED;
				} else {
					mProgressInfo.setHandlerTransferCanceledInfo();
					mJobState = OperationState.STATUS_ABORTED;
				}
			} else {
				mProgressInfo.setHandlerTransferCanceledInfo();
				mJobState = OperationState.STATUS_ABORTED;
			}
		}

		HandlerStateInfo.sendProgressMessage(mReceiver, mProgressInfo);
	}

	private void setSucceededState() {
		mProgressInfo.setHandlerTransferSucceededInfo();
		if (mJobState != OperationState.STATUS_SUCCESS) {
			mJobState = OperationState.STATUS_SUCCESS;

			HandlerStateInfo.sendProgressMessage(mReceiver, mProgressInfo);
		}
	}

	private void setCancelledState() {

		if (mStorage.getType() == StorageType.CLOUD_POGO) {
			// for cloud, check if is logout
			if (mStorage.isAccessible() == false) {
				mProgressInfo.setHandlerTransferLogoutInfo();
			} else {
				mProgressInfo.setHandlerTransferCanceledInfo();
			}
		} else {
			mProgressInfo.setHandlerTransferCanceledInfo();
		}

		// The progress info is always updated, but the message is sent only on the first switch to
		// ABORTED.
		if (mJobState != OperationState.STATUS_ABORTED) {
			mJobState = OperationState.STATUS_ABORTED;

			HandlerStateInfo.sendProgressMessage(mReceiver, mProgressInfo);
		}
	}

	/**
	 * Check whether a failed transfer should be retried: no retry on user
	 * cancel, lost network, skipped empty files or permanent storage errors.
	 */
	private boolean needRetryForException(BIUException e) {
		// No need to retry if user interrupted
		if (e.getErrorCode() == 107)
			return false;

		// No need to retry if the network is permanently not OK
		try {
			// Any current network failure disables retry, whatever error code e carries.
			if (mStorage.getType() == StorageType.CLOUD_POGO) {// for Cloud
				boolean isWifiOnly = NetworkMonitor.isConnectOnlyWifi(mContext);
				NetworkMonitor.checkNetworkConnection_Cloud(isWifiOnly, mContext);
			} else if (mStorage.getType() == StorageType.PC)
				NetworkMonitor.checkNetworkConnection_PC(mContext);
		} catch (BIUException ex) {
			return false;
		}

		if (e.getErrorCode() == 204) {
			return false;
		} else if (e.getErrorCode() == 207) {
			return false;
		} else if (e.getErrorCode() == 310) {
			// no valid backup required for 0-byte file, directly
			// ignore this file instead of stopping user backup-job
			return false;
		} else if (mStorage.getType() == StorageType.CLOUD_POGO && e.getErrorCode() == 108) {
			return false;
		} else if (mStorage.getType() == StorageType.PC && e.getErrorCode() == 110) {
			return false;

		} else if (mStorage.getType() == StorageType.SDCARD &&
				e.getErrorCode() == 109) {
			return false;
		}

		return true;
	}

	/**
	 * Check backup task needs to re-run for all data source or not. Currently
	 * a full backup is never required.
	 */
	private boolean needFullBackup() {
		// Because this always returns false, prepareBackup never removes the local backup cache.
		return false;
	}
}
