/*
 * Restores a backed-up device folder from the current storage (cloud, PC or SD card) onto the
 * phone, reporting progress through a ResultReceiver and writing status rows to the local backup
 * history database. restore() locks the storage and wraps restoreInternal() in
 * initializeRestore/finalizeRestore. restoreInternal() first resolves the target ID and the last
 * successful backup ID, then handles each requested source in order. Data sources are indexed by
 * downloading and decrypting SQLite files into a local cache and are passed to RestorerControl;
 * file sources are listed from the backup info database and copied one at a time through a retry
 * queue. mProgressInfo, mJobState and mRestoreID carry state between these steps, and storage
 * interruption is polled between stages so the run can stop in a cancelled state.
 */
package com.obtazo.android.biu.core.backupcore.jobrunner;

import android.content.Context;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.CloudStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.IStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.SDCardStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice.IStorageDevice;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.IStorageFile;
import com.obtazo.android.biu.common.FileUtils;
import com.obtazo.android.biu.common.HardwareUtils;
import com.obtazo.android.biu.common.PathUtils;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.DatabaseException;
import com.obtazo.android.biu.core.backupcore.database.BackupHistoryDB;
import com.obtazo.android.biu.core.backupcore.database.BackupInfoDB;
import com.obtazo.android.biu.core.backupcore.listeners.FileStateInfo;
import com.obtazo.android.biu.core.backupcore.listeners.HandlerStateInfo;
import com.obtazo.android.biu.core.backupcore.listeners.SourceStateInfo;
import com.obtazo.android.biu.core.backupcore.restorer.AbsDataRestorer;
import com.obtazo.android.biu.core.backupcore.restorer.LocalRestoreCache;
import com.obtazo.android.biu.core.backupcore.restorer.RestorerControl;
import com.obtazo.android.biu.core.networkmonitor.NetworkMonitor;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Each instance serves one restore run: the constructor resolves the remote device, and the backup
 * info file and the other-device flag are computed lazily and then reused for the rest of the job.
 */
public class RestoreJob extends BaseJob {

    /**
     * Local cache whose data folder receives the downloaded and decrypted data SQLite files and
     * the old-layout meta files, in one subfolder per source description.
     */
    private LocalRestoreCache mRestoreCache;

    private String mRemoteDeviceName;
    /**
     * Set only when SD-card storage is current and the given name has exactly two
     * separator-delimited parts; when it is non-empty, getRemoteDevice looks the device up on that
     * extra SD card volume.
     */
    private String mExtraSDCardVolumn;
    private IStorageDevice mRestoreDevice;
    /**
     * Filled on the first call of isFromOtherDevice and reused for every source after that.
     */
    private Boolean mIsFromOtherDevice = null; // null never check, true: different device, false: same device.

    /**
     * Cached local copy of the backup info database fetched from the remote device; a null result
     * is not cached, so a later call tries the fetch again.
     */
    private File mBackupInfoDBFile;

    /**
     * Limit on consecutive retryable failures in restoreFileSource; the counter resets after every
     * successful file, so five failures in a row, on any mix of files, abort the source.
     */
    final double  MAX_FAILED_NUMBER = 5;

    /**
     * Target and backup IDs are filled by prepareRestore before the first history write, and stay
     * -1 when no successful backup is found. mRestoreID takes the value returned by each run-level
     * history write and is attached to every later history and handler row.
     */
    private long mTargetID = -1;
    private long mBackupID = -1;
    private long mRestoreID = -1;

    /**
     * 1-based index of the file being restored within one source; it is reset at the start of each
     * file source and advanced only after a file succeeds, so a retried file is reported with the
     * same index.
     */
    private long mCurRestoreIndexForSource = 1;

    public RestoreJob(Context context, final ArrayList<SourceType> sources, final StorageType backupType, String remoteDeviceName, ResultReceiver receiver) throws BIUException {

        super(context, sources, backupType, receiver);

        // On SD-card storage the name may carry a volume as 'device/volume'. Example: 'dev/vol'
        // splits into two parts, giving device 'dev' on volume 'vol'; 'a/b/c' splits into three
        // and leaves mRemoteDeviceName null, so the lookup below yields null and the constructor
        // throws.
        if (StorageService.getInstance().getCurrentStorage().getType() == StorageType.SDCARD) {
            if (!remoteDeviceName.contains(File.separator)) {
                mRemoteDeviceName = remoteDeviceName;
            } else {
                String[] temp = remoteDeviceName.split(File.separator);
                if (temp.length == 2) {
                    mRemoteDeviceName = temp[0];
                    mExtraSDCardVolumn = temp[1];
                }
            }
        } else {
            mRemoteDeviceName = remoteDeviceName;
        }

        // mExtraSDCardVolumn must already be set here, because getRemoteDevice switches to the
        // extra SD card lookup when it is non-empty.
        mRestoreDevice = getRemoteDevice(mStorage, mRemoteDeviceName);
        if (mRestoreDevice == null) {
            throw new BIUException(307, 20000);
        }

        mRestoreCache = new LocalRestoreCache(mContext, "RestoreCache");
    }

    /**
     * The finally block runs even when lockDevice or initializeRestore throws, so finalizeRestore
     * and unlockDevice are reached on every exit path. Failures inside the source loop are caught
     * in restoreInternal and recorded as a pending history status instead of being thrown here.
     */
    public void restore() throws BIUException {
        try {
            lockDevice(mStorage);

            mStorage.initializeRestore();

            restoreInternal();
        } finally {
            mStorage.finalizeRestore();

            unlockDevice();
        }
    }

    public void restoreInternal() throws BIUException {
        // Progress info must exist before any state setter runs, because setFailedState and
        // setCancelledState below write into mProgressInfo.
        initializeRestoreProgressInfo(mSources);

        try {

            // prepareRestore also fetches and caches the backup info database file, which
            // indexFile and the old-layout data lookup read later.
            prepareRestore();
        } catch (BIUException e) {
            setFailedState(e);

            return;
        }

        if (mStorage.isInterrupted()) {
            setCancelledState();

            return;
        }

        // This first history write stores the returned ID in mRestoreID, so every handler status
        // row written during the loop refers to this run.
        storeRestoreHistoryStatus(OperationState.STATUS_RUNNING.getDescription());

        setStartedState();

        try {
            // Sources are handled in the order given. Interruption is checked before and after
            // each stage, and a cancelled run returns without writing a final history status.
            for (final SourceType sourceType : mSources) {

                if (mStorage.isInterrupted()) {
                    setCancelledState();

                    return;
                }

                setSourceStartedState(sourceType);

                // Data sources are restored from SQLite snapshots through RestorerControl; other
                // sources are restored file by file from the paths listed in the backup info
                // database.
                if (isData(sourceType)) {
                    ArrayList<FileStateInfo> dataFileInfoList = null;

                    try {
                        // indexData may return null when the source has no data on the device;
                        // restoreDataSource then returns without restoring anything, and the
                        // source is still marked successful below.
                        dataFileInfoList = indexData(sourceType);
                    } catch (BIUException e) {
                        // The job is marked failed and the exception is rethrown, so the outer
                        // catch records a pending history status and skips the remaining sources.
                        setFailedState(e);

                        throw e;
                    }

                    setSourceToProgressInfo(sourceType, dataFileInfoList);

                    if (mStorage.isInterrupted()) {
                        setCancelledState();

                        return;
                    }

                    restoreDataSource(sourceType, dataFileInfoList, mStorage.getRestoreOverwriteOriginFlag(), isFromOtherDevice());

                    if (mStorage.isInterrupted()) {
                        setCancelledState();

                        return;
                    }
                } else {
                    ArrayList<FileStateInfo> srcFileList = null;

                    try {
                        srcFileList = indexFile(sourceType);
                        setSourceToProgressInfo(sourceType, srcFileList);
                    } catch (BIUException e) {
                        setFailedState(e);

                        throw e;
                    }

                    if (mStorage.isInterrupted()) {
                        setCancelledState();

                        return;
                    }

                    try {
                        // restoreFileSource updates the handler and progress states itself on
                        // failure, so the exception only passes on to the outer catch.
                        restoreFileSource(sourceType, srcFileList, mStorage.getRestoreOverwriteOriginFlag(), isFromOtherDevice());
                    } catch (BIUException e) {
                        throw e;
                    }

                    if (mStorage.isInterrupted()) {
                        setCancelledState();

                        return;
                    }
                }

                if (mStorage.isInterrupted()) {
                    setCancelledState();

                    return;
                }

                // Reached only when the source finished without an exception or an interruption,
                // including a source that had nothing to restore.
                storeRestoreHandlerStatus(sourceType, OperationState.STATUS_SUCCESS.getDescription());

                setSourceSuccessedState(sourceType);
            }
        } catch (BIUException e) {
            // Any BIUException from a source stops the remaining sources; the run is recorded as
            // pending and the method returns normally.
            storeRestoreHistoryStatus(OperationState.STATUS_PENDING.getDescription());

            return;
        }

        if (mStorage.isInterrupted()) {
            setCancelledState();

            return;
        }

        storeRestoreHistoryStatus(OperationState.STATUS_SUCCESS.getDescription());

        setSucceededState();
    }

    /**
     * Throws a storage-specific code when the storage is not accessible; storage types other than
     * the three listed pass through. For cloud storage it then checks the network under the
     * Wi-Fi-only setting and refreshes free space, and for PC storage it checks the PC connection.
     * eventType and requestID are not read.
     */
    @Override
    public void checkConditions(int eventType, int requestID) throws BIUException {
        if (!mStorage.isAccessible()) {
            if (mStorage.getType() == StorageType.CLOUD_POGO) {
                throw new BIUException(103);
            } else if (mStorage.getType() == StorageType.PC) {
                throw new BIUException(104);
            } else if (mStorage.getType() == StorageType.SDCARD) {
                throw new BIUException(102);
            }
        }

        if (mStorage.getType() == StorageType.CLOUD_POGO) {
            boolean onlyWifiConn = NetworkMonitor.isConnectOnlyWifi(mContext);

            NetworkMonitor.checkNetworkConnection_Cloud(onlyWifiConn, mContext);

            ((CloudStorage)mStorage).forceRefreshSpace();
        }

        if (mStorage.getType() == StorageType.PC) {
            NetworkMonitor.checkNetworkConnection_PC(mContext);
        }
    }

    /**
     * Returns null for a null storage or an empty name, which the constructor turns into
     * BIUException(307, 20000). The SDCardStorage cast is reached only when mExtraSDCardVolumn was
     * set, and that happens only in the constructor's SD-card branch.
     */
    private IStorageDevice getRemoteDevice(final IStorage storage, String fileName) throws BIUException {
        if ((storage == null) || TextUtils.isEmpty(fileName)) {

            return null;
        }

        if (!TextUtils.isEmpty(mExtraSDCardVolumn)) {

            return ((SDCardStorage) storage).getDeviceByNameForExtraSDCard(mExtraSDCardVolumn, fileName, mContext);
        }

        return storage.getDeviceByName(fileName);
    }

    private void prepareRestore() throws BIUException {
        mTargetID = mStorage.getTargetID();
        mBackupID = getLastSuccessBackupID();
    }

    /**
     * Marks the source as running, then passes the local data files to the RestorerControl
     * singleton. A null or empty list returns early, leaving the running row for restoreInternal
     * to overwrite with success. On failure the source is marked pending and failed before the
     * exception is rethrown.
     */
    private void restoreDataSource(final SourceType sourceType, final ArrayList<FileStateInfo> dataFileInfoList, final boolean overWriteOrigin, final boolean isFromOtherDevice) throws BIUException {
        storeRestoreHandlerStatus(sourceType, OperationState.STATUS_RUNNING.getDescription());

        if ((dataFileInfoList == null) || (dataFileInfoList.size() <= 0)) {

            return;
        }

        try {
            ArrayList<File> dataFileList = new ArrayList<File>();

            for (FileStateInfo dataFileInfo : dataFileInfoList) {
                dataFileList.add(new File(dataFileInfo.mPath));
            }

            final RestorerControl control = RestorerControl.getInstance();

            control.restore(sourceType, dataFileList, overWriteOrigin, isFromOtherDevice);
        } catch (BIUException e) {
            storeRestoreHandlerStatus(sourceType, OperationState.STATUS_PENDING.getDescription());

            setSourceFailedState(sourceType, e);

            throw e;
        }
    }

    /**
     * Restores files through a work queue copied from srcFileList, so the caller's list is left
     * untouched. Each success removes the head and resets the failure count; a retryable failure
     * moves the head to the tail. Example with queue [A, B]: A fails (count 1), giving [B, A]; B
     * succeeds (count 0), giving [A]; A succeeds and the loop ends.
     */
    private void restoreFileSource(final SourceType sourceType, final ArrayList<FileStateInfo> srcFileList, final boolean overWriteOrigin, final boolean isFromOtherDevice) throws BIUException {
        storeRestoreHandlerStatus(sourceType, OperationState.STATUS_RUNNING.getDescription());

        if ((srcFileList == null) || (srcFileList.size() == 0)) {

            return;
        }

        mCurRestoreIndexForSource = 1;

        try {
            List<FileStateInfo> fileListCopy = new ArrayList<FileStateInfo>(srcFileList);
            int failedNum = 0;
            do {
                FileStateInfo file = fileListCopy.get(0);
                try {
                    if (mStorage.isInterrupted()) {
                        setCancelledState();

                        return;
                    }

                    // beforeTotalSize is passed as 0, and the index is that of the file about to
                    // be restored.
                    setFileSuccessedState(sourceType, 0, mCurRestoreIndexForSource); //when begin restore ,update state info

                    restoreFile(sourceType, file, overWriteOrigin);

                    mCurRestoreIndexForSource ++;

                    fileListCopy.remove(0);
                    failedNum = 0;
                }
                catch (BIUException exp) {
                    // Non-retryable errors, including the one restoreFile throws when a file is
                    // larger than free storage, end the source at once.
                    if (!needRetryForException(exp)) {

                        throw exp;
                    }

                    ++failedNum;

                    // The fifth consecutive retryable failure throws BIUException(202, 10000),
                    // which the catch below reports like any other failure.
                    if(failedNum >= MAX_FAILED_NUMBER) {

                        throw new BIUException(202, 10000);
                    }

                    // move the failed file to the end of the queue and retry it later
                    fileListCopy.remove(0);
                    fileListCopy.add(file);
                }
            } while (fileListCopy.size() > 0);
        } catch (final BIUException e) {

            // Both rethrown errors and the retry-limit error end up here: the handler row becomes
            // pending and the file state failed, which moves the job to pending or, for code 107,
            // to aborted.
            storeRestoreHandlerStatus(sourceType, OperationState.STATUS_PENDING.getDescription());

            setFileFailedState(sourceType, 0, e);

            throw e;
        }
    }

    /**
     * Copies one backed-up file from the remote device folder to its local restore location and
     * sets its modification time. These cases are skipped without an error: a path with a '..'
     * segment, a missing or empty remote file, an existing file on the SD card, and an existing
     * file when overwriting is off or the file is not writable.
     */
    private void restoreFile(final SourceType sourceType, FileStateInfo fileInfo, final boolean overWriteOrigin) throws BIUException {
        if (hasParentReference(fileInfo.mPath)) {

            return;
        }

        String remoteDevicePath = getRestoreDevicePath();

        IStorageFile remoteFile = mStorage.getFile(remoteDevicePath + "/" + fileInfo.mPath);

        if ((remoteFile == null) || (remoteFile.getSize() == 0)) {

            return;
        }

        // A remote file as large as or larger than the free external storage throws code 109,
        // which needRetryForException never retries.
        if (remoteFile.getSize() >= HardwareUtils.getAvailableExternalStorageSize()) {
            throw new BIUException(109, 20101, "");
        }

        String origPath = StorageFilePathConverter.getRestorePath(mContext, sourceType, fileInfo.mPath);

        File origFile = new File(origPath);

        boolean bOrigFileExist = origFile.exists();

        // A mapped path on the SD card is restored only when nothing is there yet; the SD-card
        // original directory prefix is then added, and the existence check is repeated on the new
        // path.
        if (StorageFilePathConverter.isFromSDCard(mContext, origPath)) {
            if (bOrigFileExist) {

                return;
            }

            origPath = StorageFilePathConverter.getOriginalDirectoryForSDCard(sourceType) + origPath;
            origFile = new File(origPath);
            bOrigFileExist = origFile.exists();
        }

        final File localFile;

        if (bOrigFileExist) {
            if (!overWriteOrigin || !origFile.canWrite()) {
                // Keep the original file
                return;
            }

            // The original is deleted and a fresh empty file is created at the same absolute path
            // as the copy destination; an IOException there becomes BIUException(303, 20101).
            origFile.delete();

            try {
                localFile = FileUtils.createNewFile(origFile.getAbsolutePath(), false);
            } catch (final IOException e) {
                e.printStackTrace();

                throw new BIUException(303, 20101, e.toString());
            }
        } else {
            // Fall back to the default restore path when the original parent folder is not usable
            File origFileParent = origFile.getParentFile();
            // exist stays true when the parent already exists; otherwise it takes the result of
            // mkdirs.
            boolean exist = true;
            if (!origFileParent.exists()) {
                exist = origFileParent.mkdirs();
            }
            String newLocalPath;
            // The original location is used only when the parent folder exists, is writable and
            // lies under the parent of this app's external files directory; in every other case
            // the default restore path for the source is used.
            if (exist && origFileParent.canWrite() && isAppPrivatePathInExternal(origFileParent.getPath())) {
                newLocalPath = origFile.getAbsolutePath();
            } else {
                newLocalPath = StorageFilePathConverter.getDefaultRestorePath(sourceType, origFile.getAbsolutePath());
            }
            try {
                localFile = FileUtils.createNewFile(newLocalPath, false);
            } catch (final IOException e) {
                e.printStackTrace();

                throw new BIUException(303, 20101, e.toString());
            }
        }

        try {
            remoteFile.copyContentToLocal(localFile, null);
        } catch (BIUException exp) {
            //delete the unfinished local file
            localFile.delete();

            // After the partial file is deleted, detailed code 15037 is swallowed and the method
            // continues; because the local file is gone, the later exists check skips setting the
            // modification time.
            if (exp.getDetailedErrorCode() == 15037) //file have been deleted
            {
            }
            else
            {
                throw exp;
            }
        }

        // The media update notification runs for every file that reaches this point, including
        // after the swallowed copy error.
        FileUtils.notifyMdeiaUpdate(mContext, localFile);

        // The remote modification time is applied only when it is positive; a failure to set it is
        // logged and ignored.
        long modTime = remoteFile.getLastModifiedTime();
        if (modTime > 0) {
            final File f = new File(localFile.getAbsolutePath());
            if (f.exists()) {
                if (!f.setLastModified(modTime)) {
                    Log.d("Ops", "'could not set last time");
                }
            }
        }
    }

    /**
     * Splits on both forward and back slashes and reports whether any segment equals '..'.
     * Example: 'a/../b' and 'a\..\b' return true, 'a..b' and 'a/..b' return false, and null
     * returns false.
     */
    private static boolean hasParentReference(String path) {
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the parent of getExternalFilesDir("") and tests whether path starts with it as a plain
     * string prefix. Example: if the files directory is /x/Android/data/pkg/files, any path
     * beginning with /x/Android/data/pkg passes. A null external files directory makes
     * requireNonNull throw a NullPointerException.
     */
    public boolean isAppPrivatePathInExternal(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        } else {
            if (null == mContext) {
                return false;
            }

            File appPrivatePath = mContext.getExternalFilesDir("");
            String appPrivatePathStr = Objects.requireNonNull(appPrivatePath).getAbsolutePath();

            if (TextUtils.isEmpty(appPrivatePathStr)) {
                return false;
            }

            String parentPath = (new File(appPrivatePathStr)).getParent();
            return path.startsWith(parentPath);
        }
    }

    /**
     * Builds the device folder path used as the prefix for remote files: parentPath + separator +
     * name, or just the name when the parent path is empty.
     */
    private String getRestoreDevicePath() {
        if (mRestoreDevice == null) {

            return null;
        }

        String parentPath = mRestoreDevice.getParentPath();

        if (TextUtils.isEmpty(parentPath)) {

            return mRestoreDevice.getName();
        }

        return parentPath + File.separator + mRestoreDevice.getName();
    }

    /**
     * Decides once per job whether the backup came from another phone: it counts as the same phone
     * only when the device folder has a child named after the current phone identity. The cached
     * answer is reused for every source.
     */
    private boolean isFromOtherDevice() throws BIUException {
        if (mIsFromOtherDevice != null) {

            return mIsFromOtherDevice;
        }

        String curPhoneIdentity = HardwareUtils.getPhoneIdentity(mContext);

        mIsFromOtherDevice = (mRestoreDevice.getChild(curPhoneIdentity) == null);

        return mIsFromOtherDevice;
    }

    /**
     * Returns -1 when the backup info file cannot be obtained or records no successful backup; the
     * database is closed in finally even if the query throws.
     */
    private long getLastSuccessBackupID() throws BIUException {
        File biFile = getBackupInfoDBFile();
        if ((biFile == null) || !biFile.exists()) {

            return -1;
        }

        BackupInfoDB.BackupInfo lastBackupInfo;

        BackupInfoDB db = null;

        try {
            db = new BackupInfoDB(biFile);

            lastBackupInfo = db.getLastSuccessfulBackupInfo();
        } finally {
            if (db != null) {
                db.close();
            }
        }

        if (lastBackupInfo == null) {

            return -1;
        } else {

            return lastBackupInfo.backupID;
        }
    }

    /**
     * Fetched through RestoreCounterJob using the restore cache. The 4-argument
     * getDBListFromOldVersion reads the field directly and relies on this having run earlier
     * through prepareRestore.
     */
    public File getBackupInfoDBFile() throws BIUException {
        if (mBackupInfoDBFile != null) {

            return mBackupInfoDBFile;
        }

        mBackupInfoDBFile = RestoreCounterJob.getBackupInfoDBFileFromRemote(mStorage, mRestoreDevice, mRestoreCache);

        return mBackupInfoDBFile;
    }

    /**
     * Builds a run-level history row stamped with the current time and the three IDs, opening the
     * local history database for each call and closing it in finally. The returned ID replaces
     * mRestoreID, so the first call's result is carried into every later row.
     */
    private void storeRestoreHistoryStatus(final String resoreStatus) throws DatabaseException {
        final BackupHistoryDB.RestoreHistory restoreHistory = new BackupHistoryDB.RestoreHistory();

        restoreHistory.resoreStatus = resoreStatus;
        restoreHistory.resoreDate = Calendar.getInstance().getTimeInMillis();

        restoreHistory.restoreID = mRestoreID;
        restoreHistory.backupID = mBackupID;
        restoreHistory.targetID = mTargetID;

        BackupHistoryDB nrDB = null;

        try {
            nrDB = new BackupHistoryDB(LocalHistoryInfoCache.getHistoryDBFile(mContext));

            mRestoreID = nrDB.storeRestoreStatus(restoreHistory);
        } finally {
            if (nrDB != null) {
                nrDB.close();
            }
        }
    }

    /**
     * Writes a per-source row keyed by the source description, carrying the run's IDs and the
     * current time; unlike the run-level write, the returned value is not kept.
     */
    private void storeRestoreHandlerStatus(final SourceType sourceType, final String resoreStatus) throws DatabaseException {
        final BackupHistoryDB.HandlerRestoreHistory handlerRestoreHistory = new BackupHistoryDB.HandlerRestoreHistory();

        handlerRestoreHistory.restoreID = mRestoreID;
        handlerRestoreHistory.targetID = mTargetID;
        handlerRestoreHistory.backupID = mBackupID;
        handlerRestoreHistory.resoreDate = Calendar.getInstance().getTimeInMillis();
        handlerRestoreHistory.resoreStatus = resoreStatus;
        handlerRestoreHistory.backupHandlerID = sourceType.getDescription();

        BackupHistoryDB nrDB = null;

        try {
            nrDB = new BackupHistoryDB(LocalHistoryInfoCache.getHistoryDBFile(mContext));

            nrDB.storeRestoreStatus(handlerRestoreHistory);
        } finally {
            if (nrDB != null) {
                nrDB.close();
            }
        }
    }

    /**
     * Lists every file the backup info database records for the source, using its last path
     * component as the name, plus the stored relative path and length. Returns an empty list, not
     * null, when none are recorded; the order follows the iteration of the map's values.
     */
    private ArrayList<FileStateInfo> indexFile(final SourceType sourceType) throws BIUException {
        final ArrayList<FileStateInfo> srcFileList = new ArrayList<FileStateInfo>();

        BackupInfoDB biDB = null;

        try {
            File biFile = getBackupInfoDBFile();

            biDB = new BackupInfoDB(biFile);

            Map<String, BackupInfoDB.FileInfo> backupedFileInfos = biDB.getBackupedFileInfos(sourceType);

            if ((backupedFileInfos != null) && (backupedFileInfos.size() > 0)) {
                for (final BackupInfoDB.FileInfo fileInfo : backupedFileInfos.values()) {
                    final FileStateInfo fileStateInfo = new FileStateInfo();

                    fileStateInfo.mName = PathUtils.getLastComponent(fileInfo.filePath);
                    fileStateInfo.mPath = fileInfo.filePath;
                    fileStateInfo.mTotalSize = fileInfo.fileLength;

                    srcFileList.add(fileStateInfo);
                }
            }
        } finally {
            if (biDB != null) {
                biDB.close();
            }
        }

        return srcFileList;
    }

    /**
     * Looks for .data/<source description>/ on the device and returns null if either folder is
     * missing. A current-layout backup has a single data.sqlite, which is downloaded to a temp
     * file in the cache, decrypted into the cache's data.sqlite and returned as the only entry;
     * otherwise the older per-backup layout is read.
     */
    private ArrayList<FileStateInfo> indexData(final SourceType sourceType) throws BIUException {

        IStorageFile dataRoot = mRestoreDevice.getChild(".data");
        if (dataRoot == null) {

            return null;
        }

        IStorageFile dataFolder = dataRoot.getChild(sourceType.getDescription());
        if (dataFolder == null) {

            return null;
        }

        ArrayList<FileStateInfo> dataList;
        IStorageFile dataFile;

        try {
            dataFile = dataFolder.getChild("data.sqlite");
        } catch (BIUException e) {
            // Detailed code 15015 from getChild is treated as an absent file; any other error
            // propagates.
            if (e.getDetailedErrorCode() == 15015) {
                dataFile = null;
            } else {
                throw e;
            }
        }

        if (dataFile != null) {
            File cacheFolder = new File(mRestoreCache.getCacheDataFolder(), sourceType.getDescription());
            if (!cacheFolder.exists()) {
                cacheFolder.mkdirs();
            }

            File cacheDataFile = new File(cacheFolder, "data.sqlite");
            File tmpFile;
            try {
                tmpFile = File.createTempFile("tempData", ".sqlite", cacheFolder);
            } catch (IOException e) {
                e.printStackTrace();
                throw new BIUException(303, 20104);
            }
            dataFile.copyContentToLocal(tmpFile, null);

            FileUtils.decryptFile(tmpFile, cacheDataFile);
            // deleteOnExit only schedules removal at process exit, so the encrypted temp file
            // stays in the cache folder until then.
            tmpFile.deleteOnExit();

            dataList = new ArrayList<FileStateInfo>();
            dataList.add(new FileStateInfo(cacheDataFile));
        } else {
            dataList = getDBListFromOldVersion(sourceType, dataFolder);
        }

        return dataList;
    }

    /**
     * Wraps the old-layout lookup: returns null when it finds nothing, otherwise one FileStateInfo
     * per decrypted database file.
     */
    private ArrayList<FileStateInfo> getDBListFromOldVersion(SourceType sourceType, IStorageFile dataFolder) throws BIUException {
        List<File> dbList = null;
        ArrayList<FileStateInfo> infoList = new ArrayList<FileStateInfo>();

        dbList = getDBListFromOldVersion(sourceType, dataFolder,  mBackupInfoDBFile, mRestoreCache);
        if ((dbList == null) || (dbList.size() == 0)) {

            return null;
        }

        for (File f : dbList) {
            infoList.add(new FileStateInfo(f));
        }

        return infoList;
    }

    /**
     * The last successful handler ID names a meta database, e.g. handler 12 gives
     * '12.meta.sqlite', which is copied into the cache without decryption and queried for
     * successful backup IDs. Each ID names an encrypted data file, e.g. 7 gives '7.data.sqlite',
     * which is downloaded, decrypted and collected. A handler ID of zero or less, a missing meta
     * file, or any single missing data file returns null for the whole source.
     */
    private List<File> getDBListFromOldVersion(SourceType sourceType, IStorageFile dataFolder, File biFile, LocalRestoreCache restoreCache) throws BIUException {
        long handlerID = RestoreCounterJob.getLastSuccessHandlerID(sourceType, biFile);
        if (handlerID <= 0) {

            return null;
        }

        String metaName = String.valueOf(handlerID) + ".meta.sqlite";

        IStorageFile metaFile;

        try {
            metaFile = dataFolder.getChild(metaName);
        } catch (BIUException e) {
            if (e.getDetailedErrorCode() == 15015) {
                metaFile = null;
            } else {
                throw e;
            }
        }

        if (metaFile == null) {

            return null;
        }

        File cacheFolder = new File(restoreCache.getCacheDataFolder(), sourceType.getDescription());
        if (!cacheFolder.exists()) {
            cacheFolder.mkdirs();
        }

        File metaDB = new File(cacheFolder, metaName);
        metaFile.copyContentToLocal(metaDB, null);

        List<Long> backupIDs = AbsDataRestorer.getSuccessfulBackupIDList(metaDB, sourceType);

        List<File> dbList = new ArrayList<File>();

        for (Long backupID : backupIDs) {
            String dataName = String.valueOf(backupID) + ".data.sqlite";

            IStorageFile dataFile;

            try {
                dataFile = dataFolder.getChild(dataName);
            } catch (BIUException e) {
                if (e.getDetailedErrorCode() == 15015) {
                    dataFile = null;
                } else {
                    throw e;
                }
            }

            if (dataFile == null) {

                return null;
            }

            File dataDB = new File(cacheFolder, dataName);

            File dataDBTmp;

            try {
                dataDBTmp = File.createTempFile("tempData", ".sqlite", cacheFolder);
            } catch (IOException e) {
                e.printStackTrace();

                throw new BIUException(303, 20104);
            }

            dataFile.copyContentToLocal(dataDBTmp, null);
            FileUtils.decryptFile(dataDBTmp, dataDB);
            dataDBTmp.deleteOnExit();

            dbList.add(dataDB);
        }

        return dbList;
    }

    /**
     * Creates a fresh progress tree for this run, with one SourceStateInfo holding an empty file
     * list per requested source; the file lists are filled in later by setSourceToProgressInfo.
     */
    private void initializeRestoreProgressInfo(final List<SourceType> sources) {
        ArrayList<SourceStateInfo> sourceStateInfoList;
        ArrayList<FileStateInfo> fileStateInfoList;

        sourceStateInfoList = new ArrayList<SourceStateInfo>();

        for (SourceType sourceType : sources) {
            fileStateInfoList = new ArrayList<FileStateInfo>();

            sourceStateInfoList.add(new SourceStateInfo(sourceType, fileStateInfoList));
        }

        mProgressInfo = new HandlerStateInfo(mStorage.getType(), OperationType.OPERATION_RESTORE, sourceStateInfoList);
    }

    /**
     * A null source or a null or empty list leaves the source's initial empty file list in place.
     * The list placed in the progress info is a new list holding the same FileStateInfo objects.
     */
    private void setSourceToProgressInfo(final SourceType sourceType, final ArrayList<FileStateInfo> fileInfoList) {
        if (sourceType == null) {

            return;
        }

        if ((fileInfoList == null) || (fileInfoList.size() == 0)) {

            return;
        }

        SourceStateInfo sourceStateInfo = mProgressInfo.getSourceInfo(sourceType);
        if (sourceStateInfo != null) {
            ArrayList<FileStateInfo> copyFileStates = new ArrayList<FileStateInfo>();
            for (final FileStateInfo s: fileInfoList) {
                copyFileStates.add(s);
            }

            sourceStateInfo.setSourceStateInfo(sourceType, copyFileStates);
        }
    }

    /**
     * The started info is recorded on every call, but a progress message is sent only on the
     * transition into running.
     */
    private void setStartedState() {
        mProgressInfo.setJobStartedInfo();

        if (mJobState != OperationState.STATUS_RUNNING) {
            mJobState = OperationState.STATUS_RUNNING;

            HandlerStateInfo.sendProgressMessage(mReceiver, mProgressInfo);
        }
    }

    private void setSourceStartedState(final SourceType sourceType) {
        mProgressInfo.setSoruceTransferStartedInfo(sourceType);

        HandlerStateInfo.sendProgressMessage(mReceiver, mProgressInfo);
    }

    private void setSourceSuccessedState(final SourceType sourceType) {
        mProgressInfo.setSoruceTransferSucceededInfo(sourceType);

        HandlerStateInfo.sendProgressMessage(mReceiver, mProgressInfo);
    }

    private void setFileSuccessedState(final SourceType sourceType, int beforeTotalSize, long curFileIndex) {
        mProgressInfo.setFileTransferSucceededInfo(sourceType, beforeTotalSize, curFileIndex);

        HandlerStateInfo.sendProgressMessage(mReceiver, mProgressInfo);
    }

    /**
     * Moves the job to pending unless it is already aborted or pending, and sends a message only
     * on that transition; error code 107 instead marks the run cancelled and aborted.
     * setFailedState below applies the same rule to job-level failures.
     */
    private void setFileFailedState(final SourceType sourceType, int beforeTotalSize, final BIUException e) {
        mProgressInfo.setFileTransferFailedInfo(sourceType, beforeTotalSize, e);

        if ((mJobState != OperationState.STATUS_ABORTED) && (mJobState != OperationState.STATUS_PENDING)) {
            mJobState = OperationState.STATUS_PENDING;

            if ((e != null) && e.getErrorCode() == 107) {
                mProgressInfo.setHandlerTransferCanceledInfo();

                mJobState = OperationState.STATUS_ABORTED;
            }

            HandlerStateInfo.sendProgressMessage(mReceiver, mProgressInfo);
        }
    }

    private void setSourceFailedState(final SourceType sourceType, final BIUException e) {
        mProgressInfo.setSourceTransferFailedInfo(sourceType, e);

        HandlerStateInfo.sendProgressMessage(mReceiver, mProgressInfo);
    }

    private void setFailedState(final BIUException e) {
        mProgressInfo.setHandlerTransferFailedInfo(e);

        if ((mJobState != OperationState.STATUS_ABORTED) && (mJobState != OperationState.STATUS_PENDING)) {
            mJobState = OperationState.STATUS_PENDING;

            if ((e != null) && (e.getErrorCode() == 107)) {
                mProgressInfo.setHandlerTransferCanceledInfo();

                mJobState = OperationState.STATUS_ABORTED;
            }

            HandlerStateInfo.sendProgressMessage(mReceiver, mProgressInfo);
        }
    }

    /**
     * Stores the success date in preferences for this storage type before possibly sending the
     * final message.
     */
    private void setSucceededState() {
        mProgressInfo.setHandlerTransferSucceededInfo();

        setSuccessedDate(mContext);

        if (mJobState != OperationState.STATUS_SUCCESS) {
            mJobState = OperationState.STATUS_SUCCESS;

            HandlerStateInfo.sendProgressMessage(mReceiver, mProgressInfo);
        }
    }

    private void setCancelledState() {
        mProgressInfo.setHandlerTransferCanceledInfo();

        if (mJobState != OperationState.STATUS_ABORTED) {
            mJobState = OperationState.STATUS_ABORTED;

            HandlerStateInfo.sendProgressMessage(mReceiver, mProgressInfo);
        }
    }

    /**
     * Prefers mProgressInfo.mDate when it is positive, and falls back to the current time
     * otherwise.
     */
    private void setSuccessedDate(final Context context) {
        long successedDate = Calendar.getInstance().getTimeInMillis();

        if ((mProgressInfo != null) && (mProgressInfo.mDate > 0)) {
            successedDate = mProgressInfo.mDate;
        }

        PreferenceRestoreStateInfo.setSuccessedRestoreDate(context, mStorage.getType(), successedDate);
    }

    /**
     * Decides whether restoreFileSource should requeue a failed file. Codes 107 and 109 are never
     * retried. For cloud and PC storage the network is checked first, and a failed check means no
     * retry; after that, codes 204 and 207 are not retried and any other code is. Example: code
     * 202 on SD-card storage skips the network check and returns true.
     */
    private boolean needRetryForException(BIUException exp) {
        if (exp.getErrorCode() == 107) {
            return false;
        } else if (exp.getErrorCode() == 109) {
            return false;
        }

        boolean onlyWifiConn = false;

        try {
            if (mStorage.getType() == StorageType.CLOUD_POGO) {
                onlyWifiConn = NetworkMonitor.isConnectOnlyWifi(mContext);

                NetworkMonitor.checkNetworkConnection_Cloud(onlyWifiConn, mContext);
            }
            else if (mStorage.getType() == StorageType.PC) {
                NetworkMonitor.checkNetworkConnection_PC(mContext);
            }
        }
        catch (BIUException exp2) {
            // no usable connection, retrying would not help
            return false;
        }

        if (exp.getErrorCode() == 204) {
            return false;
        } else if (exp.getErrorCode() == 207) {
            return false;
        } else {
            //for other reason, we need to retry
            return true;
        }
    }

}
