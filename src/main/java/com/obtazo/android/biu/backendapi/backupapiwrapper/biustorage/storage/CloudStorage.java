/*
 * Backs up and restores device data in a remote storage service through a BackupClient: one fixed
 * root folder is resolved by name under parent ID "0", and it holds one subfolder per device.
 * Slash-separated paths are turned into backend folder IDs by walking them from that root, and
 * each resolved ID is cached in mFolderIDMap. The current account is loaded lazily from
 * preferences, and the storage info sent with every backend call is fetched once and then cached.
 * A device name and the account's email together form a URI key that locates the local mirror
 * cache and the history database. The interrupt flag is shared with the client, is set by
 * cancelAllOperations, and is cleared again by the backup and restore lifecycle calls.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import com.obtazo.android.biu.backendapi.backupapiwrapper.BackupClient;
import com.obtazo.android.biu.backendapi.backupapiwrapper.account.CloudAccount;
import com.obtazo.android.biu.backendapi.backupapiwrapper.account.CloudStorageInfo;
import com.obtazo.android.biu.backendapi.backupapiwrapper.account.IAccount;
import com.obtazo.android.biu.backendapi.backupapiwrapper.account.PreferenceAccount;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice.CloudStorageDevice;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice.IStorageDevice;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice.StorageDeviceFilter;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.CloudStorageFile;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.IStorageFile;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.StorageFileFilter;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.StorageFileType;
import com.obtazo.android.biu.backendapi.pcapiwrapper.loopj.SyncHttpClient;
import com.obtazo.android.biu.common.FileUtils;
import com.obtazo.android.biu.common.HardwareUtils;
import com.obtazo.android.biu.common.PathUtils;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.database.BackupHistoryDB;
import com.obtazo.android.biu.core.backupcore.database.BackupInfoDB;
import com.obtazo.android.biu.core.backupcore.jobrunner.LocalBackupCache;
import com.obtazo.android.biu.core.backupcore.jobrunner.LocalHistoryInfoCache;
import com.obtazo.android.biu.core.backupcore.listeners.OnResultListener;
import com.obtazo.android.cloudapis.model.base.BackendResponse;
import com.obtazo.android.cloudapis.model.base.FileInfo;
import com.obtazo.android.cloudapis.utils.BackendTimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Keeps per-run state (root, device, mirror key) alongside longer-lived state (account, storage
 * info, folder IDs, local cache), so callers must call initializeBackup before a new run to drop
 * the per-run values.
 */
public class CloudStorage implements IStorage, IStorageAccountManager {
    protected Context mContext = null;
    private BackupClient mBackupClient;
    /**
     * Maps a slash path, starting with the root folder name, to its backend folder ID; it is
     * filled by getRoot, ensureRoot, ensureDirectoryID and getDirectoryID and emptied only by
     * removeLocalBackupCache.
     */
    private Map<String, String> mFolderIDMap;
    /**
     * Cached root folder; a null value means the next getRoot searches the backend again.
     */
    private IStorageFile mRoot;
    protected IStorageDevice mBackupDevice;
    private String mBackupDeviceName;
    protected IStorageDevice mRestoreDevice;
    /**
     * Built once by getLocalBackupCachePathKey and reset by initializeBackup; it keys both the
     * local backup cache and the history database lookup.
     */
    protected Uri mLocalMirrorFolderKey;
    protected LocalBackupCache mLocalBackupCache;
    private CloudAccount mAccount;
    private boolean mOverWriteOriginWhenRestore;
    /**
     * Only setStorageInfo takes this lock; getStorageInfo reads and writes mStorageInfo without
     * it.
     */
    private final Object mLock = new Object();
    /**
     * Mirrored into mBackupClient by setInterrupt, so the two flags are always changed together.
     */
    private AtomicBoolean mIsInterruputed = new AtomicBoolean(false);
    /**
     * Holds the result of subscribeSync and is reused by every backend call until it is replaced
     * or an account lookup finds none.
     */
    private CloudStorageInfo mStorageInfo;

    /**
     * Shares the given client, so its interrupt flag and session are the same ones this storage
     * drives.
     */
    public CloudStorage(BackupClient backupLClient) {
        this.mBackupClient = backupLClient;
        this.mFolderIDMap = new HashMap();
    }

    public CloudStorage(SyncHttpClient client) {
        this.mBackupClient = new BackupClient();
        this.mFolderIDMap = new HashMap();
    }

    @Override
    public void initializeBackup() {
        // Clearing these forces the root, the device and the mirror key to be resolved again for
        // the new run; mFolderIDMap, mLocalBackupCache and the account are left as they are.
        this.mRoot = null;
        this.mBackupDevice = null;
        this.mBackupDeviceName = null;
        this.mRestoreDevice = null;
        this.mLocalMirrorFolderKey = null;

        // Resets a cancel request left over from an earlier run, both here and in the client.
        this.setInterrupt(false);
    }

    @Override
    public void finalizeBackup() throws BIUException {
        this.setInterrupt(false);
    }

    @Override
    public void initializeRestore() throws BIUException {
        this.setInterrupt(false);
    }

    @Override
    public void finalizeRestore() throws BIUException {
        this.setInterrupt(false);
    }

    /**
     * Delete runs neither set nor clear the interrupt flag, so a pending cancel stays in effect
     * through them.
     */
    @Override
    public void initializeDelete() throws BIUException {
    }

    @Override
    public void finalizeDelete() throws BIUException {
    }

    /**
     * Returns null and drops the cache when no account can be found, even from preferences.
     * Otherwise the first call blocks on subscribeSync, and later calls reuse that result. A null
     * result is not cached, so the next call tries again.
     */
    public CloudStorageInfo getStorageInfo() throws BIUException {
        CloudAccount account = (CloudAccount)this.getCurrentAccount();
        if(account == null) {
            this.mStorageInfo = null;
            return null;
        } else if(this.mStorageInfo != null) {
            return this.mStorageInfo;
        } else {
            this.mStorageInfo = this.mBackupClient.subscribeSync();
            return this.mStorageInfo;
        }
    }

    /**
     * Lets a caller replace or clear the cached info, for example so the next getStorageInfo
     * subscribes again after it is set to null.
     */
    public void setStorageInfo(CloudStorageInfo storageInfo) {
        synchronized(this.mLock) {
            this.mStorageInfo = storageInfo;
        }
    }

    /**
     * Returns at once; the registration runs on a new thread. The callback is passed the client's
     * result unchanged, on both success and failure, and a null callback is allowed.
     */
    public void registerAccount(String accountName, String pwd, final OnResultListener callback) {
        (new Thread(new Runnable() {
            public void run() {
                // The worker thread is new, so a Looper is prepared for it, if it lacks one,
                // before registerAsync is called from it.
                if(Looper.myLooper() == null) {
                    Looper.prepare();
                }

                CloudStorage.this.mBackupClient.registerAsync(accountName, pwd, HardwareUtils.getCountry(), new OnResultListener() {
                    public void onResult(boolean success, JSONObject postResult, BIUException exception, String objectName) {
                        if(success) {
                            // On success the new account becomes current; createAccount returns
                            // null for an empty name, which would leave no current account.
                            CloudStorage.this.mAccount = (CloudAccount)CloudStorage.this.createAccount(accountName);
                        }

                        if(callback != null) {
                            callback.onResult(success, postResult, exception, objectName);
                        }

                    }
                });
            }
        })).start();
    }

    @Override
    public IAccount getCurrentAccount() {
        if(mAccount == null) {
            mAccount = (CloudAccount)getDefaultAccount();
        }
        return mAccount;
    }

    private IAccount getDefaultAccount() {
        // Reads the stored email with mContext, so setContext must be called before the first
        // account lookup.
        String defaultEmail = PreferenceAccount.getEmailFromPreference(mContext);
        if(!TextUtils.isEmpty(defaultEmail)) {
            CloudAccount defaultAccount = (CloudAccount)this.createAccount(defaultEmail);
            defaultAccount.getAccountInfoFromPreference();
            return defaultAccount;
        } else {
            return null;
        }
    }

    /**
     * Sets the created account as current as a side effect; a null or empty name returns null and
     * keeps the previous account.
     */
    public IAccount createAccount(String account) {

        if(TextUtils.isEmpty(account)) {
            return null;
        } else {
            CloudAccount cloudAccount = new CloudAccount(account, this.mBackupClient);
            cloudAccount.setContext(mContext);
            this.mAccount = cloudAccount;
            return this.mAccount;
        }
    }

    @Override
    public void removeCurrentAccount() {
        if(this.mAccount == null) {
            return;
        }

        this.mAccount.clearAccountInfoFromPreference();
        this.mAccount = null;
    }

    public void resetAccountPassword(String userName, OnResultListener listener) {
        this.mBackupClient.renewPasswordAsync(userName, listener);
    }

    @Override
    public void setContext(Context context) {
        this.mContext = context;
    }

    @Override
    public Context getContext() {
        return this.mContext;
    }

    /**
     * Remains in effect until one of the initialize or finalize calls for backup or restore clears
     * it.
     */
    public void cancelAllOperations() {
        this.setInterrupt(true);
    }

    public boolean isInterrupted() {
        return this.mIsInterruputed.get();
    }

    /**
     * Sets both flags so that checks in this class and long-running client calls see the same
     * cancel request.
     */
    public void setInterrupt(boolean interrupt) {
        this.mIsInterruputed.set(interrupt);
        this.mBackupClient.setInterrupt(interrupt);
    }

    @Override
    public void setRestoreOverwriteOriginFlag(boolean overwriteOrigin) {
        mOverWriteOriginWhenRestore = overwriteOrigin;
    }

    @Override
    public boolean getRestoreOverwriteOriginFlag() {
        return mOverWriteOriginWhenRestore;
    }

    /**
     * Looks up the target ID stored for this storage's mirror key, which can involve backend calls
     * to settle the device name. The database is closed in the finally block whether or not the
     * lookup throws.
     */
    public long getTargetID() throws BIUException {
        BackupHistoryDB historyDB = null;
        try {
            File dbFile = LocalHistoryInfoCache.getHistoryDBFile(this.mContext);
            historyDB = new BackupHistoryDB(dbFile);
            long targetID = historyDB.getTargetID(this.getLocalBackupCachePathKey().toString());
            return targetID;
        } finally {
            if(historyDB != null) {
                historyDB.close();
            }

        }
    }

    /**
     * The key is a URI with a fixed scheme and the opaque part "/<root name>/<device
     * name>:<email>". For a device named ModelX_1 it becomes "/<root name>/ModelX_1:<email>".
     * mAccount must be set here, because its email is read directly.
     */
    public Uri getLocalBackupCachePathKey() throws BIUException {
        if(this.mLocalMirrorFolderKey != null) {
            return this.mLocalMirrorFolderKey;
        } else {
            String absoluteDevicePath = "/Nero BackItUp Device Backup/" + this.ensureBackupDeviceName();
            this.mLocalMirrorFolderKey = Uri.fromParts("polo", absoluteDevicePath + ":" + this.mAccount.getEmail(), (String)null);
            return this.mLocalMirrorFolderKey;
        }
    }

    public LocalBackupCache getLocalBackupCache() {
        return this.mLocalBackupCache;
    }

    /**
     * Created on first use and keyed by the mirror key string, so it belongs to one device and
     * account until removeLocalBackupCache drops it.
     */
    public LocalBackupCache ensureLocalBackupCache() throws BIUException {
        if(this.mLocalBackupCache != null) {
            return this.mLocalBackupCache;
        } else {
            Uri path = this.getLocalBackupCachePathKey();
            this.mLocalBackupCache = new LocalBackupCache(this.mContext, path.toString());
            return this.mLocalBackupCache;
        }
    }

    /**
     * Ensures the cache first, so it may be built just to be emptied. The folder ID map is cleared
     * with it, and the next ensureLocalBackupCache builds a new cache object.
     */
    public void removeLocalBackupCache() throws BIUException {
        LocalBackupCache cache = this.ensureLocalBackupCache();
        FileUtils.delAllFilesInFolder(cache.getFolder());
        this.mFolderIDMap.clear();
        this.mLocalBackupCache = null;
    }

    /**
     * Prefers the local copy. When that copy is missing or empty and a backup device is set, the
     * remote .meta/backup_info.sqlite is downloaded into it. Otherwise the returned path may point
     * to a missing or empty file, so callers must check it.
     */
    public File getLocalBackupInfoDBFile() throws BIUException {
        LocalBackupCache localCache = this.ensureLocalBackupCache();
        File backupInfoDBFile = localCache.getBackupInfoDBFile();
        // Reads mBackupDevice directly rather than through getBackupDevice, so a device without
        // marker files still counts here.
        if((!backupInfoDBFile.exists() || backupInfoDBFile.length() <= 0L) && this.mBackupDevice != null) {
            IStorageFile backupInfoDBFile2 = this.getBackupInfoDBFile(this.mBackupDevice);
            if(backupInfoDBFile2 != null) {
                try {
                    FileUtils.createNewFile(backupInfoDBFile.getAbsolutePath(), true);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failure to create the local file is rethrown as a BIUException with codes
                    // 303 and 20101, carrying the IOException text.
                    throw new BIUException(303, 20101, e.toString());
                }

                backupInfoDBFile2.copyContentToLocal(backupInfoDBFile, null);
            }
        }

        return backupInfoDBFile;
    }

    public StorageType getType() {
        return StorageType.CLOUD_POGO;
    }

    /**
     * False when no account is set; mAccount is read directly here, not loaded from preferences.
     */
    public boolean isAccessible() {
        if(this.mAccount == null) {
            return false;
        }
        return this.mAccount.isLoggedIn();
    }

    public StorageSpace getSpace() {
        if(this.mAccount == null) {
            return null;
        }
        return this.mAccount.getStoageSpace();
    }

    /**
     * Asks the account for fresh storage info synchronously and returns it; mStorageInfo is not
     * updated with the result.
     */
    public CloudStorageInfo forceRefreshSpace() throws BIUException {
        if(this.mAccount == null) {
            return null;
        }
        return this.mAccount.getStorageInfoSync();
    }

    /**
     * Searches the backend only while no root is cached. A found root's ID is recorded under the
     * root folder name, which is where every path lookup in mFolderIDMap starts.
     */
    public IStorageFile getRoot() throws BIUException {
        if(this.mRoot != null) {
            return this.mRoot;
        } else {
            CloudStorageFile rootByName = this.getRootByName();
            this.mRoot = rootByName;
            if(rootByName != null) {
                this.mFolderIDMap.put("Nero BackItUp Device Backup", rootByName.getFileID());
            }

            return this.mRoot;
        }
    }

    /**
     * Creates the root folder under parent ID "0" when the search finds none; createFolder falls
     * back to a search if the backend reports the folder already exists.
     */
    public IStorageFile ensureRoot() throws BIUException {
        IStorageFile root = this.getRoot();
        if(root != null) {
            return root;
        } else {
            CloudStorageFile rootFolder = this.createFolder("0", "Nero BackItUp Device Backup");
            this.mRoot = rootFolder;
            this.mFolderIDMap.put("Nero BackItUp Device Backup", rootFolder.getFileID());
            return this.mRoot;
        }
    }

    public IStorageDevice getBackupDevice() {
        // A cached device counts only while both its device folder and its phone ID file are
        // present; otherwise null is returned and ensureBackupDevice resolves the device again.
        return (this.mBackupDevice == null || this.mBackupDevice.getDeviceFile() == null || this.mBackupDevice.getPhoneIDFile() == null)?null:this.mBackupDevice;
    }

    /**
     * Reuses the remote device folder whose phone ID matches this phone, and otherwise creates a
     * folder with the next free suffix. Folders whose names do not start with the model name are
     * ignored. The first phone-ID match is returned at once and cached in both mBackupDevice and
     * mBackupDeviceName.
     */
    public IStorageDevice ensureBackupDevice() throws BIUException {
        IStorageDevice device = this.getBackupDevice();
        if(device != null) {
            return device;
        } else {
            final String modelName = HardwareUtils.getModel();
            final String phoneID = HardwareUtils.getPhoneIdentity(this.mContext);
            int maxIndex = 0;
            ArrayList<IStorageDevice> devices = this.listDevices(false);
            if(devices != null && devices.size() != 0) {
                ArrayList<IStorageDevice> devices_filteredByName = (new StorageDeviceFilter() {
                    public boolean accept(IStorageDevice file) {
                        IStorageFile deviceFile = file.getDeviceFile();
                        if(deviceFile == null) {
                            return false;
                        } else {
                            String deviceName = deviceFile.getName();
                            return deviceName.startsWith(modelName);
                        }
                    }
                }).filter(devices);
                if(devices_filteredByName != null && devices_filteredByName.size() != 0) {
                    for(IStorageDevice device1 : devices_filteredByName) {
                        String deviceName = device1.getName();
                        if(device1.getPhoneID().equals(phoneID)) {
                            this.mBackupDeviceName = deviceName;
                            this.mBackupDevice = device1;
                            return device1;
                        }

                        // Numbering example for model M: an existing "M" gives at least 1, and
                        // "M_3" gives 3 + 1 = 4, so with both present the new device is named
                        // "M_4". With only "M" present it is "M_1".
                        if(deviceName.equals(modelName)) {
                            maxIndex = Math.max(maxIndex, 1);
                        } else {
                            try {
                                // The suffix starts one character after the model name, skipping
                                // the separator. A name such as "MX" or "M_x" yields an empty or
                                // non-numeric string, which is logged and ignored.
                                int index = Integer.parseInt(deviceName.substring(modelName.length() + 1));
                                maxIndex = Math.max(maxIndex, index + 1);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    return this.createBackupDevice(modelName + "_" + maxIndex);
                } else {
                    return this.createBackupDevice(modelName);
                }
            } else {
                return this.createBackupDevice(modelName);
            }
        }
    }

    /**
     * Null until ensureBackupDeviceName, ensureBackupDevice or createBackupDevice has set it;
     * initializeBackup resets it.
     */
    public String getBackupDeviceName() throws BIUException {
        return this.mBackupDeviceName;
    }

    /**
     * Returns the cached name if one is set. Otherwise it computes a name and caches it, without
     * creating any folder.
     */
    public String ensureBackupDeviceName() throws BIUException {
        if(!TextUtils.isEmpty(this.mBackupDeviceName)) {
            return this.mBackupDeviceName;
        } else {
            this.mBackupDeviceName = this.createBackupDeviceName();
            return this.mBackupDeviceName;
        }
    }

    /**
     * Uses the same matching and numbering rules as ensureBackupDevice but only returns a name.
     * Without a root folder it returns the bare model name without listing anything.
     */
    private String createBackupDeviceName() throws BIUException {
        final String modelName = HardwareUtils.getModel();
        final String phoneID = HardwareUtils.getPhoneIdentity(this.mContext);
        IStorageFile root = this.getRoot();
        if(root == null) {
            return modelName;
        } else {
            int maxIndex = 0;
            ArrayList<IStorageDevice> devices = this.listDevices(false);
            if(devices != null && devices.size() != 0) {
                ArrayList<IStorageDevice> devices_filteredByName = (new StorageDeviceFilter() {
                    public boolean accept(IStorageDevice file) {
                        IStorageFile deviceFile = file.getDeviceFile();
                        if(deviceFile == null) {
                            return false;
                        } else {
                            String deviceName = deviceFile.getName();
                            return deviceName.startsWith(modelName);
                        }
                    }
                }).filter(devices);
                if(devices_filteredByName != null && devices_filteredByName.size() != 0) {
                    for(IStorageDevice device : devices_filteredByName) {
                        String deviceName = device.getName();
                        if(device.getPhoneID().equals(phoneID)) {
                            return deviceName;
                        }

                        if(deviceName.equals(modelName)) {
                            maxIndex = Math.max(maxIndex, 1);
                        } else {
                            try {
                                int index = Integer.parseInt(deviceName.substring(modelName.length() + 1));
                                maxIndex = Math.max(maxIndex, index + 1);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    return modelName + "_" + maxIndex;
                } else {
                    return modelName;
                }
            } else {
                return modelName;
            }
        }
    }

    /**
     * Returns null when the .meta folder is missing, the database file is missing, or the file is
     * empty. A BIUException with detail code 15015 is treated as not found, and any other code is
     * rethrown.
     */
    public IStorageFile getBackupInfoDBFile(IStorageDevice device) throws BIUException {
        IStorageFile metaFolder = null;
        IStorageFile backupInfoDb;
        try {
            metaFolder = device.getChild(".meta");
            if(metaFolder == null) {
                return null;
            }

            backupInfoDb = metaFolder.getChild("backup_info.sqlite");
        } catch (BIUException e) {
            if(e.getDetailedErrorCode() != 15015) {
                throw e;
            }

            backupInfoDb = null;
        }

        if(backupInfoDb != null && backupInfoDb.getSize() != 0L) {
            return backupInfoDb;
        } else {
            return null;
        }
    }

    /**
     * Returns null when there is no root or the root has no subfolders. It returns an empty list
     * when subfolders exist but none carries a device marker. With onlyListSyncddDevices, each
     * device's database is downloaded and checked, which costs one download per device.
     */
    public ArrayList<IStorageDevice> listDevices(boolean onlyListSyncddDevices) throws BIUException {
        IStorageFile root = this.getRoot();
        if(root == null) {
            return null;
        } else {
            StorageFileFilter filterByDirs = new StorageFileFilter() {
                public boolean accept(IStorageFile file) {
                    return file.getType() == StorageFileType.Directory;
                }
            };
            ArrayList<IStorageFile> dirs = root.list(false, filterByDirs);
            if(dirs != null && dirs.size() != 0) {
                ArrayList<IStorageDevice> devices = this.findDevices(dirs);
                if(!onlyListSyncddDevices) {
                    return devices;
                } else {
                    ArrayList<IStorageDevice> syncedDevices = new ArrayList();
                    int i = 0;

                    for(int size = devices.size(); i < size; ++i) {
                        IStorageDevice device = (IStorageDevice)devices.get(i);
                        if(this.isDeviceBackupedSuccessful(device)) {
                            syncedDevices.add(device);
                        }
                    }

                    return syncedDevices;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Keeps the order of dirs and drops the folders that checkDevice rejects.
     */
    private ArrayList<IStorageDevice> findDevices(ArrayList<IStorageFile> dirs) throws BIUException {
        if(dirs != null && dirs.size() != 0) {
            ArrayList<IStorageDevice> devices = new ArrayList();

            for(IStorageFile file : dirs) {
                IStorageDevice device = this.checkDevice(file);
                if(device != null) {
                    devices.add(device);
                }
            }

            return devices;
        } else {
            return null;
        }
    }

    /**
     * Returns null when the listing finds no marker; otherwise the first marker returned is passed
     * to CloudStorageDevice.
     */
    private IStorageDevice checkDevice(IStorageFile folder) throws BIUException {
        if(folder == null) {
            return null;
        } else {
            // a device folder holds a hidden marker file named "." plus 32 characters
            StorageFileFilter metaFolderFilter = new StorageFileFilter() {
                public boolean accept(IStorageFile file) {
                    return file.getType() == StorageFileType.Normal && file.getName().startsWith(".") && file.getName().length() == 33;
                }
            };
            ArrayList<IStorageFile> metaFolders = folder.list(true, metaFolderFilter);
            return metaFolders != null && metaFolders.size() > 0?new CloudStorageDevice(folder, (IStorageFile)metaFolders.get(0), this.mContext):null;
        }
    }

    /**
     * True only if the device's database holds a last successful backup entry. A download failure
     * with detail code 15037 returns false, and any other failure is rethrown. The temp file is
     * deleted on every path after it has been created.
     */
    private boolean isDeviceBackupedSuccessful(IStorageDevice device) throws BIUException {
        IStorageFile backupInfoDBFile = this.getBackupInfoDBFile(device);
        if(backupInfoDBFile != null && backupInfoDBFile.getSize() != 0L) {
            File tmpFile = null;

            try {
                // The downloaded copy goes to a temporary file that is removed once it has been
                // read, or at the latest when the VM exits.
                tmpFile = File.createTempFile("backupinfo", ".sqlite");
                tmpFile.deleteOnExit();
            } catch (IOException e) {
                e.printStackTrace();
                // Failure to create the temp file is rethrown as a BIUException with codes 303 and
                // 20104.
                throw new BIUException(303, 20104, e.toString());
            }

            try {
                backupInfoDBFile.copyContentToLocal(tmpFile, null);
            } catch (BIUException e) {
                tmpFile.delete();
                if(e.getDetailedErrorCode() == 15037) {
                    return false;
                }

                throw e;
            }

            BackupInfoDB backupInfoDB = null;

            boolean hasSuccessfulBackup;
            try {
                backupInfoDB = new BackupInfoDB(tmpFile);
                hasSuccessfulBackup = backupInfoDB.getLastSuccessfulBackupInfo() != null;
                return hasSuccessfulBackup;
            } finally {
                if(backupInfoDB != null) {
                    backupInfoDB.close();
                }
                tmpFile.delete();

            }
        } else {
            return false;
        }
    }

    /**
     * Looks up one child folder by name instead of listing the root, then applies the same marker
     * rule as checkDevice.
     */
    public IStorageDevice getDeviceByName(String deviceName) throws BIUException {
        IStorageFile root = this.getRoot();
        if(root == null) {
            return null;
        } else {
            IStorageFile deviceFolder = root.getChild(deviceName);
            if(deviceFolder == null) {
                return null;
            } else {
                StorageFileFilter metaFolderFilter = new StorageFileFilter() {
                    public boolean accept(IStorageFile file) {
                        return file.getType() == StorageFileType.Normal && file.getName().startsWith(".") && file.getName().length() == 33;
                    }
                };
                ArrayList<IStorageFile> metaFolders = deviceFolder.list(true, metaFolderFilter);
                return metaFolders != null && metaFolders.size() != 0?new CloudStorageDevice(deviceFolder, (IStorageFile)metaFolders.get(0), this.mContext):null;
            }
        }
    }

    /**
     * Creates the device folder under the root, creating the root first if needed. The new device
     * is neither cached as mBackupDevice nor added to mFolderIDMap.
     */
    public IStorageDevice addDevice(String deviceName, String phoneID) throws BIUException {
        IStorageFile root = this.ensureRoot();
        IStorageFile deviceFolder = root.addFolder(deviceName);
        return new CloudStorageDevice(deviceFolder, phoneID, this.mContext);
    }

    /**
     * Returns false when no root can be found; otherwise the result of deleting the named
     * directory from the cached root.
     */
    public boolean removeDevice(String deviceName) throws BIUException {
        IStorageFile root = this.getRoot();
        return root == null?false:this.mRoot.delete(deviceName, StorageFileType.Directory);
    }

    /**
     * Creates every missing folder on the parent path, then creates the remote file entry with the
     * local size and last-modified time, using that time as both creation and modification time. A
     * null localFile gives size 0 and times 0. For "<root>/M_1/photos/a.jpg" the folders
     * "<root>/M_1/photos" are ensured and "a.jpg" is created in the last one.
     */
    public IStorageFile createNewFileFromLocal(String path, File localFile) throws BIUException {
        String dir = PathUtils.getParent(path);
        String directoryID = this.ensureDirectoryID(dir);
        String fileName = PathUtils.getLastComponent(path);
        long lastModifythis = localFile == null?0L:localFile.lastModified();
        long size = localFile == null?0L:localFile.length();
        return this.createFile(directoryID, fileName, Long.valueOf(size), lastModifythis, lastModifythis);
    }

    /**
     * Resolves a path from the end toward the root through mFolderIDMap, creating each missing
     * folder on the way. For "<root>/M_1/photos" it resolves "<root>", then finds or creates "M_1"
     * under it, then "photos". Only non-null IDs are cached. The recursion stops at a map hit, at
     * the root name, or at an empty path, which yields null.
     */
    private String ensureDirectoryID(String dir) throws BIUException {
        if(TextUtils.isEmpty(dir)) {
            return null;
        } else {
            String dirID = (String)this.mFolderIDMap.get(dir);
            if(dirID != null) {
                return dirID;
            } else if(dir.equals("Nero BackItUp Device Backup")) {
                IStorageFile root = this.ensureRoot();
                dirID = ((CloudStorageFile)root).getFileID();
                if(dirID != null) {
                    this.mFolderIDMap.put(dir, dirID);
                }

                return dirID;
            } else {
                String parentDir = PathUtils.getParent(dir);
                String deviceID = this.ensureDirectoryID(parentDir);
                String dirName = PathUtils.getLastComponent(dir);
                CloudStorageFile dirFile = this.getFile(deviceID, dirName);
                if(dirFile != null) {
                    dirID = ((CloudStorageFile)dirFile).getFileID();
                } else {
                    CloudStorageFile newFolder = this.createFolder(deviceID, dirName);
                    if(newFolder != null) {
                        dirID = newFolder.getFileID();
                    }
                }

                if(dirID != null) {
                    this.mFolderIDMap.put(dir, dirID);
                }

                return dirID;
            }
        }
    }

    /**
     * Read-only lookup: getDirectoryID never creates folders, so any missing folder on the path
     * gives null.
     */
    public IStorageFile getFile(String path) throws BIUException {
        String parentDir = PathUtils.getParent(path);
        String deviceID = this.getDirectoryID(parentDir);
        if(deviceID == null) {
            return null;
        } else {
            String fileName = PathUtils.getLastComponent(path);
            return this.getFile(deviceID, fileName);
        }
    }

    public boolean deleteFile(String path) throws BIUException {
        IStorageFile file = this.getFile(path);
        // Returns false when the file does not exist, rather than throwing.
        return file == null?false:this.deleteFile(file);
    }

    /**
     * The file must be a CloudStorageFile, because the cast is needed to get its backend ID.
     */
    public boolean deleteFile(IStorageFile file) throws BIUException {
        CloudStorageFile cloudFile = (CloudStorageFile)file;
        String fileID = cloudFile.getFileID();
        CloudStorageInfo storageInfo = this.getStorageInfo();
        return this.mBackupClient.removeFileSync(storageInfo, fileID, true);
    }

    /**
     * path is the folder containing the file. Any existing file already named newName is removed
     * first, and the result of that removal is not checked. The rename is then a move within the
     * same parent, and it succeeds only if the backend returns file info.
     */
    public boolean renameFile(String path, String oldName, String newName) throws BIUException {
        String deviceID = this.getDirectoryID(path);
        if(deviceID == null) {
            return false;
        } else {
            CloudStorageFile oldFile = this.getFile(deviceID, oldName);
            if(oldFile == null) {
                return false;
            } else {
                CloudStorageFile newFile = this.getFile(deviceID, newName);
                CloudStorageInfo storageInfo;
                if(newFile != null) {
                    storageInfo = this.getStorageInfo();
                    this.mBackupClient.removeFileSync(storageInfo, newFile.getFileID(), true);
                }

                storageInfo = this.getStorageInfo();
                BackendResponse<Object, FileInfo> response = this.mBackupClient.moveFileSync(storageInfo, oldFile.getFileID(), oldFile.getParentID(), newName);
                FileInfo fileInfo = response != null ? response.getData() : null;
                return fileInfo != null;
            }
        }
    }

    /**
     * Creates only the last path component, after ensuring its parents. A path with no parent
     * returns the root, whatever the name in the path.
     */
    public IStorageFile mkDirs(String path) throws BIUException {
        if(TextUtils.isEmpty(path)) {
            return null;
        } else {
            String parentDir = PathUtils.getParent(path);
            if(parentDir == null) {
                return this.ensureRoot();
            } else {
                String deviceID = this.ensureDirectoryID(parentDir);
                String dirName = PathUtils.getLastComponent(path);
                return this.createFolder(deviceID, dirName);
            }
        }
    }

    /**
     * Same walk as ensureDirectoryID but never creates anything; a missing root or any missing
     * component gives null, and only resolved IDs are cached.
     */
    private String getDirectoryID(String dir) throws BIUException {
        if(TextUtils.isEmpty(dir)) {
            return null;
        } else {
            String dirID = (String)this.mFolderIDMap.get(dir);
            if(dirID != null) {
                return dirID;
            } else if(dir.equals("Nero BackItUp Device Backup")) {
                IStorageFile root = this.getRoot();
                if(root == null) {
                    return null;
                } else {
                    dirID = ((CloudStorageFile)root).getFileID();
                    this.mFolderIDMap.put("Nero BackItUp Device Backup", dirID);
                    return dirID;
                }
            } else {
                String parentDir = PathUtils.getParent(dir);
                String deviceID = this.getDirectoryID(parentDir);
                if(deviceID == null) {
                    return null;
                } else {
                    String dirName = PathUtils.getLastComponent(dir);
                    CloudStorageFile cloudFile = this.getFile(deviceID, dirName);
                    if(cloudFile == null) {
                        return null;
                    } else {
                        dirID = cloudFile.getFileID();
                        this.mFolderIDMap.put(dir, dirID);
                        return dirID;
                    }
                }
            }
        }
    }

    /**
     * Searches for the root folder name under parent ID "0" and accepts the match only if it is a
     * directory; the file object is built with a null context, unlike those from the other
     * lookups.
     */
    private CloudStorageFile getRootByName() throws BIUException {
        CloudStorageInfo storageInfo = this.getStorageInfo();
        FileInfo fileInfo = this.mBackupClient.searchFileByNameSync(storageInfo, "Nero BackItUp Device Backup", "0");
        return fileInfo != null && fileInfo.getIs_dir()?new CloudStorageFile(this.getStorageInfo(), this.mBackupClient, fileInfo, (Context)null):null;
    }

    /**
     * Detail code 15015 from the search is turned into a null result, while any other failure is
     * rethrown.
     */
    private CloudStorageFile getFile(String directoryID, String fileName) throws BIUException {
        FileInfo fileInfo = null;
        try {
            CloudStorageInfo storageInfo = this.getStorageInfo();
            fileInfo = this.mBackupClient.searchFileByNameSync(storageInfo, fileName, directoryID);
        } catch (BIUException e) {
            if(e.getDetailedErrorCode() != 15015) {
                throw e;
            }
        }

        return fileInfo != null?new CloudStorageFile(this.getStorageInfo(), this.mBackupClient, fileInfo, this.mContext):null;
    }

    /**
     * Wraps the client's create call; if the backend returns no file info, the result is null.
     */
    private CloudStorageFile createFile(String directoryID, String fileName, Long fileSize, long createTime, long modifyTime) throws BIUException {
        CloudStorageInfo storageInfo = this.getStorageInfo();
        FileInfo fileInfo = this.mBackupClient.createFileSync(storageInfo, directoryID, fileName, fileSize, false, createTime, modifyTime, true);
        return fileInfo != null?new CloudStorageFile(this.getStorageInfo(), this.mBackupClient, fileInfo, this.mContext):null;
    }

    /**
     * Creates a directory of size 0 stamped with the backend's current time. Error 15019 is
     * handled by searching for the folder by name, so calling this twice for the same folder
     * returns the existing one.
     */
    private CloudStorageFile createFolder(String directoryID, String folderName) throws BIUException {
        FileInfo fileInfo = null;

        try {
            CloudStorageInfo storageInfo = this.getStorageInfo();
            fileInfo = this.mBackupClient.createFileSync(storageInfo, directoryID, folderName, Long.valueOf(0L), true, BackendTimeUtils.getCurrentTimeLong(), BackendTimeUtils.getCurrentTimeLong(), false);
        } catch (BIUException e) {
            if(e.getDetailedErrorCode() != 15019) {
                throw e;
            }

            // the folder already exists, look it up instead
            CloudStorageInfo storageInfo = this.getStorageInfo();
            fileInfo = this.mBackupClient.searchFileByNameSync(storageInfo, folderName, directoryID);
        }

        return fileInfo != null?new CloudStorageFile(this.getStorageInfo(), this.mBackupClient, fileInfo, this.mContext):null;
    }

    /**
     * An empty name throws BIUException with codes 99 and 20001. The name is stored before any
     * backend call, and the device folder is created under the root, or found if it already
     * exists. The device is then bound to this phone's identity and cached as mBackupDevice.
     */
    private IStorageDevice createBackupDevice(String deviceName) throws BIUException {
        if(TextUtils.isEmpty(deviceName)) {
            throw new BIUException(99, 20001);
        } else {
            this.mBackupDeviceName = deviceName;
            IStorageFile backupFolder = this.ensureRoot();
            IStorageFile backupDeviceFolder = this.createFolder(((CloudStorageFile)backupFolder).getFileID(), this.mBackupDeviceName);
            String phoneIdentity = HardwareUtils.getPhoneIdentity(this.mContext);
            this.mBackupDevice = new CloudStorageDevice(backupDeviceFolder, phoneIdentity, this.mContext);
            return this.mBackupDevice;
        }
    }
}
