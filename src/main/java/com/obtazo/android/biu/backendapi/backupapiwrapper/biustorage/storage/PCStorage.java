/*
 * Implements the storage interface against a PC backup server, reached over HTTP through a client
 * wrapper. Every file and device operation becomes a synchronous request, and the server's JSON
 * replies are wrapped as file or device objects. A full path such as "/Dev/dir/file" is split into
 * a device name and a path inside that device before each request. Server details are loaded from
 * preferences on first use, and connect and disconnect are announced by broadcast, so setContext
 * must run first. Backup, restore and delete are each bracketed by an initialize call, which
 * reports Connected then an activity state, and a finalize call, which reports DisConnected.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice.IStorageDevice;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice.PCStorageDevice;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice.StorageDeviceFilter;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.IStorageFile;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.PCStorageFile;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.StorageFileFilter;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.StorageFileType;
import com.obtazo.android.biu.backendapi.pcapiwrapper.PCClient;
import com.obtazo.android.biu.backendapi.pcapiwrapper.loopj.SyncHttpClient;
import com.obtazo.android.biu.common.FileUtils;
import com.obtazo.android.biu.common.HardwareUtils;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.database.BackupHistoryDB;
import com.obtazo.android.biu.core.backupcore.database.BackupInfoDB;
import com.obtazo.android.biu.core.backupcore.jobrunner.LocalBackupCache;
import com.obtazo.android.biu.core.backupcore.jobrunner.LocalHistoryInfoCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PCStorage implements IStorage {

    protected Context mContext = null;
    /**
     * Loaded lazily from preferences by getServerInfo; several request methods read this field
     * directly, so it must be set or loaded before they run.
     */
    private PCServerInfo mServerInfo;
    private IStorageFile mRoot;
    /**
     * Null means the server has not yet been asked whether it supports POST; isSupportPostMethod
     * fills it on first use, and resetServerInfo clears it so a new server is queried again.
     */
    private Boolean mSupportPostMethod = null;
    
    /**
     * Both limits stay 0 until getServiceInfo reads them from the server, and resetServerInfo
     * returns them to 0.
     */
    private long mMaxChunkSize = 0;
    private long mMaxMessageSize = 0;
    
    private PCClient mPCClient = null;
    
    /**
     * Atomic so that a cancel set on one thread is seen by a thread running a transfer; it is
     * mirrored into the client by setInterrupt.
     */
    private AtomicBoolean mIsInterruputed = new AtomicBoolean(false);
    
    /**
     * Stored only for callers to read back through getRestoreOverwriteOriginFlag; nothing else
     * here reads it.
     */
    boolean mOverWriteOriginWhenRestore;

    protected LocalBackupCache mLocalBackupCache;
    /**
     * Cached key for the local mirror, built from the backup device name; initializeBackup nulls
     * it so a new run derives it again.
     */
    protected Uri mLocalMirrorFolderKey;

    public PCStorage(PCServerInfo serverInfo, SyncHttpClient httpClient) {
        // The wrapped client carries every server request; storage files created here share this
        // same client instance.
        mPCClient = new PCClient(httpClient);
        mServerInfo = serverInfo;
    }

    public PCStorage(SyncHttpClient httpClient) {
        mPCClient = new PCClient(httpClient);
    }

    /**
     * Falls back to preferences only while the field is null, so mContext must be set first; it
     * can still return null when no server was ever saved.
     */
    public PCServerInfo getServerInfo() {
        if (mServerInfo == null) {
            mServerInfo = PreferencePCServer.getServerInfoFromPreference(mContext);
        }
        return mServerInfo;
    }

    /**
     * Persists the new server before broadcasting, so any receiver that calls getServerInfo
     * already finds it in preferences.
     */
    public void setServerInfo(PCServerInfo serverInfo) {
        mServerInfo = serverInfo;
        PreferencePCServer.writeServerInfoToPreference(mContext, mServerInfo);

        // need send notification
        sendBroadCast("ACTION_PC_CONNECTED");
    }

    /**
     * Clears every value learned from the old server, so the POST flag and the size limits are
     * fetched again from the next server rather than reused.
     */
    public void resetServerInfo() {
        mServerInfo = null;
        mSupportPostMethod = null;
        mMaxChunkSize = 0;
        mMaxMessageSize = 0;
        PreferencePCServer.clearServerInfoToPreference(mContext);
        
        // need send notification
        sendBroadCast("ACTION_PC_DISCONNECTED");
    }

    private void sendBroadCast(String action) {
        Intent intent = new Intent(action);
        // Needs mContext, so setContext must have been called before any server is set or reset.
        mContext.sendBroadcast(intent);
    }

    public String getServerName() {
        // Calls getServerInfo to load from preferences if needed; after that returns non-null, the
        // field is set and can be read directly.
        if (getServerInfo() == null)
            return null;

        return mServerInfo.mHostName;
    }

    /**
     * Uses mServerInfo as it stands, without the preference fallback; the reply's POST flag and
     * size limits are copied into fields by updateServiceInfo.
     */
    public void getServiceInfo() throws BIUException {
        JSONObject obj = mPCClient.getServiceInfoSync(mServerInfo);
        updateServiceInfo(obj);
    }

    public long getMaxChunkSize() {
        return mMaxChunkSize;
    }
    
    public long getMaxMessageSize() {
        return mMaxMessageSize;
    }
    
    public void setConnectionState(String deviceName, PCConnectionState connectionStateToSet) 
            throws BIUException {
        // Sends the state as its numeric index; the initialize and finalize methods below drive
        // the sequence of states.
        mPCClient.setConnectionStateSync(mServerInfo, deviceName, 
                connectionStateToSet.getIndex());
    }

    public boolean isSupportPostMethod() {
        // Only the first call goes to the server; later calls, including those made for every file
        // constructed, reuse the cached answer.
        if (mSupportPostMethod != null) {
            return  mSupportPostMethod;
        }
        
        boolean support = mPCClient.isServicePostSupport(mServerInfo);
        mSupportPostMethod = support;
        return support;
    }
    
    public PCClient getHttpClient() {
        return mPCClient;
    }

    public PCStorageFile createNullFile(String fullPathWithDeviceName) {
        // Splits the path without asking the server whether the file exists, unlike getFile, so
        // the returned object has no server metadata.
        String deviceName = splitDeviceName(fullPathWithDeviceName);
        String pathInDevice = splitPath(fullPathWithDeviceName);
        return new PCStorageFile(mPCClient, mServerInfo, isSupportPostMethod(), 
                deviceName, pathInDevice, mContext);
    }

    @Override
    public void setContext(Context context) {
        // The client receives the same context, keeping both sides consistent for preference
        // access and broadcasts.
        mContext = context;
        mPCClient.setContext(context);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void cancelAllOperations() {
        // Pending requests are cancelled first, and then the flag is raised so that loops checking
        // isInterrupted stop as well.
        mPCClient.cancelAll();
        setInterrupt(true);
        mPCClient.setInterrupt(true);
    }
    
    @Override
    public boolean isInterrupted()
    {
        return mIsInterruputed.get();
    }

    @Override
    public void setInterrupt(boolean isInterruputed) {
        // Both flags are set together, so the storage and the client always agree on the
        // interrupted state.
        mIsInterruputed.set(isInterruputed);
        mPCClient.setInterrupt(isInterruputed);
    }
    
    @Override
    public void setRestoreOverwriteOriginFlag(boolean isOverWrite)
    {
        mOverWriteOriginWhenRestore = isOverWrite;
    }
    
    @Override
    public boolean getRestoreOverwriteOriginFlag()
    {
        return mOverWriteOriginWhenRestore;
    }

    // get current backuptarget id
    @Override
    public long getTargetID() throws BIUException {
        // The history database is keyed by the path-key string, so this ID belongs to the current
        // backup device name; the database is closed in finally even when the lookup throws.
        BackupHistoryDB historyDB = null;
        try {
            File historyDBFile = LocalHistoryInfoCache.getHistoryDBFile(mContext);
            historyDB = new BackupHistoryDB(historyDBFile);
            return historyDB.getTargetID(getLocalBackupCachePathKey().toString());
        } finally {
            if (historyDB != null)
                historyDB.close();
        }
    }

    // get current storage location's path key
    @Override
    public Uri getLocalBackupCachePathKey() throws BIUException {
        // Computed once per run from the backup device name, which may query the server when no
        // name is cached yet.
        if (mLocalMirrorFolderKey != null)
            return mLocalMirrorFolderKey;

        mLocalMirrorFolderKey = Uri.fromParts("pc",
                "/" + ensureBackupDeviceName(), null);

        return mLocalMirrorFolderKey;
    }

    // get current storage location's local mirror folder
    @Override
    public LocalBackupCache getLocalBackupCache() {
        return mLocalBackupCache;
    }

    @Override
    public LocalBackupCache ensureLocalBackupCache() throws BIUException {
        // Built lazily from the path key; initializeBackup and removeLocalBackupCache drop it so
        // it is rebuilt for the current device.
        if (mLocalBackupCache != null)
            return mLocalBackupCache;

        Uri uri = getLocalBackupCachePathKey();

        mLocalBackupCache = new LocalBackupCache(mContext, uri.toString());

        return mLocalBackupCache;
    }

    // delete current storage location's local mirror
    @Override
    public void removeLocalBackupCache() throws BIUException {
        // ensureLocalBackupCache may first create the cache object just to locate the folder; the
        // reference is then dropped so the next ensure call builds a fresh one.
        LocalBackupCache cache = ensureLocalBackupCache();
        File mirrorFolder = cache.getFolder();
        FileUtils.delAllFilesInFolder(mirrorFolder);

        mLocalBackupCache = null;
    }

    @Override
    public File getLocalBackupInfoDBFile() throws BIUException {
        // A local copy that exists and is non-empty wins, so a zero-length file left by a failed
        // download is treated as missing.
        File file = ensureLocalBackupCache().getBackupInfoDBFile();
        if (file.exists() && file.length() > 0)
            return file;

        // Only a device resolved by ensureBackupDevice can be used here; if none is known, or the
        // server holds no copy, the returned file may not exist.
        if (mBackupDevice != null) // download from server if local not exsit
        {
            IStorageFile backupInfoFile = getBackupInfoDBFile(mBackupDevice);
            if (backupInfoFile != null) {
                try {
                    // The empty local file is created first, with its parent folders as the second
                    // argument allows, and only then is the server content copied into it.
                    FileUtils.createNewFile(file.getAbsolutePath(), true);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new BIUException(303, 20101,
                            e.toString());
                }
                backupInfoFile.copyContentToLocal(file, null);
            }
        }

        return file;
    }

    /******************************************************************
     * the following is storage level operationforinitialing/finalizing backup(or restore)
     ****************************************************************/
    @Override
    public StorageType getType() {
        return StorageType.PC;
    }

    @Override
    public boolean isAccessible() {
        // Reports accessibility from saved server details alone; no request is sent to check that
        // the server answers.
        if (getServerInfo() == null)
            return false;
        else
            return true;
    }

    @Override
    public void initializeBackup() throws BIUException {

        // Clears all per-run cached state so that device, name, root and cache are derived again
        // against the current server in the following calls.
        mRoot = null;
        mCurrentDevice = null;
        mBackupDevice = null;
        mBackupDeviceName = null;
        mRestoreDevice = null;
        mLocalMirrorFolderKey = null;
        mLocalBackupCache = null;

        // ensureBackupDeviceName recomputes the name here because it was just cleared; the second
        // call reuses the cached result.
        setConnectionState(ensureBackupDeviceName(), PCConnectionState.Connected);
        setConnectionState(ensureBackupDeviceName(), PCConnectionState.BackingUp);
        
        // Cleared only after the state calls, so a cancel from a previous run does not abort this
        // one.
        setInterrupt(false);
    }

    @Override
    public void finalizeBackup() throws BIUException {
        // Each finalize call reports DisConnected for the same device name that its initialize
        // call used.
        setConnectionState(ensureBackupDeviceName(), PCConnectionState.DisConnected);
        setInterrupt(false);
    }

    @Override
    public void initializeRestore() throws BIUException {
        // Unlike initializeBackup, cached device state is kept, so restore runs against the device
        // name already resolved.
        setConnectionState(ensureBackupDeviceName(), PCConnectionState.Connected);
        setConnectionState(ensureBackupDeviceName(), PCConnectionState.Restoring);
        setInterrupt(false);
    }

    @Override
    public void finalizeRestore() throws BIUException {
        setConnectionState(ensureBackupDeviceName(), PCConnectionState.DisConnected);
        setInterrupt(false);
    }
    
    @Override
    public void initializeDelete() throws BIUException {
        // The interrupt flag is left as it was here and in finalizeDelete, unlike backup and
        // restore.
        setConnectionState(ensureBackupDeviceName(), PCConnectionState.Connected);
        setConnectionState(ensureBackupDeviceName(), PCConnectionState.Removing);
    }

    @Override
    public void finalizeDelete() throws BIUException {
        setConnectionState(ensureBackupDeviceName(), PCConnectionState.DisConnected);
    }

    /**********************************************************
     * the following are general file operation
     **********************************************************/
    @Override
    public IStorageFile getRoot() throws BIUException {
        // The root has an empty device name and path, meaning the top level of the server; getRoot
        // and ensureRoot build it the same way.
        if (mRoot != null)
            return mRoot;

        mRoot = new PCStorageFile(mPCClient, 
                mServerInfo, isSupportPostMethod(), "", "", mContext);
        return mRoot;
    }

    @Override
    public IStorageFile ensureRoot() throws BIUException {
        if (mRoot != null)
            return mRoot;

        mRoot = new PCStorageFile(mPCClient, 
                mServerInfo, isSupportPostMethod(), "", "", mContext);
        return mRoot;
    }

    /**********************************************************
     * the following are storge device level operation
     **********************************************************/
    protected IStorageDevice mCurrentDevice;
    /**
     * The device fields are per-run caches; ensureBackupDevice sets both the backup and the
     * current device, and initializeBackup clears all of them.
     */
    protected IStorageDevice mBackupDevice;
    private String mBackupDeviceName;
    protected IStorageDevice mRestoreDevice;

    @Override
    public IStorageDevice getBackupDevice() {
        return mBackupDevice;
    }

    @Override
    public IStorageDevice ensureBackupDevice() throws BIUException {
        // A cached device is reused only while it still exists on the server; otherwise the device
        // is looked up or created again.
        if (mBackupDevice != null && mBackupDevice.exists())
            return mBackupDevice;

        mBackupDevice = createBackupDevice();
        mCurrentDevice = mBackupDevice;
        return mBackupDevice;
    }

    @Override
    public String getBackupDeviceName() throws BIUException {
        return mBackupDeviceName;
    }

    @Override
    public String ensureBackupDeviceName() throws BIUException {
        // An empty string counts as unset, so the name is recomputed in that case as well as when
        // it is null.
        if (!TextUtils.isEmpty(mBackupDeviceName))
            return mBackupDeviceName;

        mBackupDeviceName = createBackupDeviceName();
        return mBackupDeviceName;
    }

    @Override
    public IStorageFile getBackupInfoDBFile(IStorageDevice device) throws BIUException {

        // The database lives at "<device>/.meta/backup_info.sqlite", which getFile splits back
        // into device and path inside the device.
        String path = device.getAbsoluteName() + File.separator + ".meta" +
                File.separator + "backup_info.sqlite";

        try {
            IStorageFile targetFile = getFile(path);
            return targetFile;
        } catch (BIUException e) {
            // This detailed code makes the method return null rather than throw, so callers test
            // for null; any other error is passed on.
            if (e.getDetailedErrorCode() == 15015) {
                // it is OK
                return null;
            } else {
                throw e;
            }
        }
    }

    @Override
    public ArrayList<IStorageDevice> listDevices(boolean includeOnlySuccessfulBackup) throws BIUException {
        // Returns null, not an empty list, when the server lists no device folders; folders
        // without an ID file are dropped by findDevices.
        ArrayList<IStorageFile> devicesFolder = listDeviceFolders();
        if (devicesFolder == null || devicesFolder.size() == 0) {
            return null;
        }

        ArrayList<IStorageDevice> devices = findDevices(devicesFolder);
        if (!includeOnlySuccessfulBackup)
            return devices;

        // In filtered mode each device's backup database is downloaded and opened, so the cost
        // grows with the number of devices.
        ArrayList<IStorageDevice> returnDevices = new ArrayList<IStorageDevice>();
        int count = devices.size();
        for (int i = 0; i < count; i++) {
            IStorageDevice device = devices.get(i);
            boolean isSucessfulBackup = isDeviceBackupedSuccessful(device);
            if (isSucessfulBackup)
                returnDevices.add(device);
        }

        return returnDevices;
    }

    @Override
    public IStorageDevice getDeviceByName(String name) throws BIUException {
        // Scans the full unfiltered list, so devices without a successful backup are found too.
        ArrayList<IStorageDevice> allDevice = listDevices(false);
        if (allDevice == null || allDevice.size() == 0)
            return null;

        for (IStorageDevice device : allDevice) {
            // Devices listed from this storage always wrap PCStorageFile folders, which is what
            // makes the cast hold.
            PCStorageFile deviceFile = (PCStorageFile) device.getDeviceFile();
            if (deviceFile.getDeviceName().equals(name))
                return device;
        }

        return null;
    }

    @Override
    public IStorageDevice addDevice(String name, String phoneID) throws BIUException {
        PCStorageDevice device = null;
        // The new device takes the name the server reports back under "Name", which may differ
        // from the requested name.
        JSONObject obj = mPCClient.createDeviceSync(mServerInfo, name);
        if (obj != null && obj.has("Name")) {
            try {
                String deviceName = obj.getString("Name");
                PCStorageFile deviceFile = new PCStorageFile(mPCClient, mServerInfo, isSupportPostMethod(), deviceName, "",
                        mContext);
                deviceFile.setType(StorageFileType.Device);
                device = new PCStorageDevice(deviceFile, phoneID, mContext);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new BIUException(e);
            }
        }

        // A missing reply, or a reply without "Name", ends as an exception, so callers never
        // receive null.
        if (device == null)
            throw new BIUException(302, 15035);

        return device;
    }

    @Override
    public boolean removeDevice(String name) throws BIUException {
        // Always returns true; a server failure can only show up as an exception from the client.
        mPCClient.deleteDeviceSync(mServerInfo, name);
        return true;
    }

    /**********************************************************
     * the following are storge file level operation
     **********************************************************/
    @Override
    public IStorageFile createNewFileFromLocal(String fullPathWithDeviceName, File localFile) throws BIUException {
        // Only the entry at the split device and path is created on the server; the local file's
        // content is not sent by this method.
        if (TextUtils.isEmpty(fullPathWithDeviceName))
            return null;

        String deviceName = splitDeviceName(fullPathWithDeviceName);
        String pathInDevice = splitPath(fullPathWithDeviceName);
        return createNewFile(deviceName, pathInDevice);
    }

    @Override
    public IStorageFile getFile(String fullPathWithDeviceName) throws BIUException {
        if (TextUtils.isEmpty(fullPathWithDeviceName))
            return null;

        String deviceName = splitDeviceName(fullPathWithDeviceName);
        String pathInDevice = splitPath(fullPathWithDeviceName);
        return getFile(deviceName, pathInDevice);
    }

    @Override
    public boolean deleteFile(String fullPathWithDeviceName) throws BIUException {
        if (TextUtils.isEmpty(fullPathWithDeviceName))
            return false;

        String deviceName = splitDeviceName(fullPathWithDeviceName);
        String pathInDevice = splitPath(fullPathWithDeviceName);
        return deleteFile(deviceName, pathInDevice);
    }

    @Override
    public boolean deleteFile(IStorageFile file) throws BIUException {
        if (file == null)
            return false;

        // The cast holds because files from this storage are PCStorageFile objects; the delete
        // goes through its device and path.
        PCStorageFile ftpFile = (PCStorageFile)file;        
        return deleteFile(ftpFile.getDeviceName(), ftpFile.getPathInDevice());
    }

    @Override
    public boolean renameFile(String fullPathWithDeviceName, String oldFileName, String newFileName) throws BIUException {
        String deviceName = splitDeviceName(fullPathWithDeviceName);
        String pathInDevice = splitPath(fullPathWithDeviceName);

        // Both names are joined to the folder path inside the device, e.g. folder "a", old "x" and
        // new "y" give "a/x" and "a/y".
        String oldPathInDevice = pathInDevice + File.separator + oldFileName;
        PCStorageFile oldFile = getFile(deviceName, oldPathInDevice);
        if (oldFile == null)
            return false;

        String newPathInDevice = pathInDevice + File.separator + newFileName;
        // A file already at the target path is deleted before the move, so the rename replaces it.
        PCStorageFile newFile = getFile(deviceName, newPathInDevice);
        if (newFile != null)
            deleteFile(newFile); // need delete at first

        return renameFileInternal(deviceName, oldPathInDevice, newPathInDevice);
    }

    @Override
    public IStorageFile mkDirs(String fullPathWithDeviceName) throws BIUException {
        String deviceName = splitDeviceName(fullPathWithDeviceName);
        String pathInDevice = splitPath(fullPathWithDeviceName);

        // The server's reply is handed to the returned file as its metadata, so no second request
        // is needed to describe the folder.
        JSONObject obj = mPCClient.createFolderSync(mServerInfo, deviceName, pathInDevice);

        PCStorageFile file = new PCStorageFile(mPCClient, mServerInfo, isSupportPostMethod(), deviceName, pathInDevice,
                obj, mContext);

        return file;
    }

    /***********************************
     * the following are utility
     *************************************/
    protected boolean isDeviceBackupedSuccessful(IStorageDevice device) throws BIUException {
        // A device with no backup database on the server counts as never backed up successfully.
        IStorageFile backupInfo = getBackupInfoDBFile(device);
        if (backupInfo == null)
            return false;

        File infoFile = null;
        try {
            // The server copy is inspected through a temp file, which is deleted once the check
            // is done.
            infoFile = File.createTempFile("backupinfo", ".sqlite");
            infoFile.deleteOnExit();
        } catch (IOException e) {
            throw new BIUException(303, 20104,
                    e.toString());
        }

        // The download must finish before the database opens; the finally block closes it and
        // deletes the temp copy even when reading fails.
        backupInfo.copyContentToLocal(infoFile, null);
        boolean result = false;
        BackupInfoDB infoDB = null;
        try {
            infoDB = new BackupInfoDB(infoFile);
            // Success means the database holds at least one record of a successful backup.
            result = (infoDB.getLastSuccessfulBackupInfo() != null);
        } finally {
            if (infoDB != null)
                infoDB.close();
            infoFile.delete();
        }

        return result;
    }

    // ///below are internal function

    private String splitDeviceName(String fullPathWithDeviceName) {
        // One leading slash is dropped; then a fixed folder prefix of 27 characters, together with
        // the one character after it, is cut off when present.
        if (fullPathWithDeviceName.startsWith("/"))
            fullPathWithDeviceName = fullPathWithDeviceName.substring(1);
        if (fullPathWithDeviceName.startsWith("Nero BackItUp Device Backup")) {
            fullPathWithDeviceName = fullPathWithDeviceName.substring(28) ;
        }
        
        // The device name is everything before the first slash, e.g. "/Dev/.meta/f" gives "Dev"; a
        // path with no slash after the device yields null.
        int end = fullPathWithDeviceName.indexOf("/");
        if (end < 0)
            return null;

        String deviceName = fullPathWithDeviceName.substring(0, end);

        return deviceName;
    }

    private String splitPath(String fullPathWithDeviceName) {
        if (fullPathWithDeviceName.startsWith("/"))
            fullPathWithDeviceName = fullPathWithDeviceName.substring(1);
        if (fullPathWithDeviceName.startsWith("Nero BackItUp Device Backup")) {
            fullPathWithDeviceName = fullPathWithDeviceName.substring(28) ;
        }
        
        // The same stripping as splitDeviceName is repeated so that both halves agree;
        // "/Dev/.meta/f" gives ".meta/f", and a bare "Dev" gives null.
        int end = fullPathWithDeviceName.indexOf("/");
        if (end < 0)
            return null;

        String deviceName = fullPathWithDeviceName.substring(0, end);
        // Cutting at the device name's length leaves the separating slash, which the next step
        // removes.
        String pathInDevice = fullPathWithDeviceName.substring(deviceName.length());
        if (pathInDevice.startsWith("/"))
            pathInDevice = pathInDevice.substring(1);

        return pathInDevice;
    }

    private PCStorageFile createNewFile(String deviceName, String pathInDevice) throws BIUException {

        // A null reply means no file was created, and the method returns null rather than a file
        // object.
        JSONObject obj = mPCClient.createNewFileSync(mServerInfo, deviceName, pathInDevice, isSupportPostMethod());
        if (obj == null)
            return null;

        PCStorageFile newFile = new PCStorageFile(mPCClient, 
                mServerInfo, isSupportPostMethod(),
                deviceName, pathInDevice, obj, mContext);
        return newFile;
    }

    private PCStorageFile getFile(String deviceName, String pathInDevice) throws BIUException {
        // A null reply gives null; the detailed-code case handled by getBackupInfoDBFile arrives
        // here as an exception from the client.
        JSONObject obj = mPCClient.getFileInfoSync(mServerInfo, deviceName, pathInDevice, isSupportPostMethod());
        if (obj == null)
            return null;

        PCStorageFile newFile = new PCStorageFile(mPCClient, 
                mServerInfo, isSupportPostMethod(), deviceName,
                pathInDevice, obj, mContext);
        return newFile;
    }

    private boolean deleteFile(String deviceName, String pathInDevice) throws BIUException {
        JSONObject obj = mPCClient.deleteFileSync(mServerInfo,  deviceName, pathInDevice);
        if (obj == null)
            return false;

        return true;
    }

    private boolean renameFileInternal(String deviceName, String oldPathInDevice, String newPathInDevice) throws BIUException {
        return mPCClient.moveFileSync(mServerInfo, deviceName, oldPathInDevice, newPathInDevice);
    }

    private void updateServiceInfo(JSONObject obj) throws BIUException {
        // A null reply leaves all cached service values unchanged.
        if (obj == null || !(obj instanceof JSONObject))
            return;

        try {
            obj.has("host_name");

            // Each key is optional; a missing key keeps the previous value, so a reply without the
            // POST flag leaves the cached answer as it was.
            if (obj.has("service_post_supported")) {
                mSupportPostMethod = obj.getBoolean("service_post_supported");
            }
            
            if (obj.has("max_chunk_size")) {
                mMaxChunkSize = obj.getLong("max_chunk_size");
            }
            if (obj.has("max_message_size")) {
                mMaxMessageSize = obj.getLong("max_message_size");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new BIUException(e);
        }
    }

    private String createBackupDeviceName() throws BIUException {
        // The default name is the bare model, returned as is whenever the server has no devices or
        // none match the model.
        String name = HardwareUtils.getModel();
        String phoneID = HardwareUtils.getPhoneIdentity(mContext);

        IStorageFile root = getRoot();
        if (root == null)
        {
            return name;
        }

        ArrayList<IStorageDevice> devices = listDevices(false);
        if (devices == null || devices.size() == 0) {
            return name;
        }

        final String modelName = name;
        // Candidates are non-Normal entries whose name starts with the model; listed device
        // folders are typed Device, so they pass this first test.
        StorageDeviceFilter filter = new StorageDeviceFilter() {
            @Override
            public boolean accept(IStorageDevice item) {
                if ((item.getDeviceFile().getType() != StorageFileType.Normal)
                        && (item.getDeviceFile().getName().startsWith(modelName)))
                    return true;
                else
                    return false;
            }
        };

        ArrayList<IStorageDevice> deviceCanUse = filter.filter(devices);
        if (deviceCanUse == null || deviceCanUse.size() == 0) {
            return name;
        }

        int seq = 0;
        for (IStorageDevice d : deviceCanUse) {
            String deviceName = d.getName();
            // A device whose phone ID matches this phone is reused at once, which ends the search
            // before any suffix is counted.
            if (d.getPhoneID() != null && d.getPhoneID().equals(phoneID)) {
                name = deviceName;
                return name; // we can reuse the backup device
            }

            // The suffix becomes one above the highest one in use: with model "M" and devices "M"
            // and "M_2", seq goes 1 and then 3, giving "M_3".
            if (deviceName.equals(name)) {
                seq = Math.max(seq, 1);
            } else {
                try {
                    // The text after the model and one separator must parse as an integer; names
                    // such as "MX" throw, are caught, and leave seq unchanged.
                    int suffixSeq = Integer.parseInt(deviceName.substring(name.length() + 1)) + 1;
                    seq = Math.max(seq, suffixSeq);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        name = name + "_" + seq;
        return name;
    }

    private ArrayList<IStorageFile> listDeviceFolders() throws BIUException {
        // Each entry needs a "Name" key to count as a device folder; entries without it are
        // skipped instead of failing the whole listing.
        JSONArray jsonFiles = mPCClient.listDevicesSync(mServerInfo);
        if (jsonFiles == null || jsonFiles.length() == 0) {
            return null;
        }

        ArrayList<IStorageFile> files = new ArrayList<IStorageFile>();
        int count = jsonFiles.length();
        for (int i = 0; i < count; i++) {
            try {
                JSONObject json = jsonFiles.getJSONObject(i);
                if (json == null || !json.has("Name")) {
                    continue;
                }

                String deviceName = json.getString("Name");
                PCStorageFile file = new PCStorageFile(mPCClient, mServerInfo, isSupportPostMethod(), 
                        deviceName, "", json, mContext);
                // Marked as Device type, which lets the model-name filter in
                // createBackupDeviceName accept these folders.
                file.setType(StorageFileType.Device);
                files.add(file);

            } catch (JSONException e) {
                e.printStackTrace();
                // Any malformed entry aborts the whole listing with an exception instead of being
                // skipped.
                throw new BIUException(e);
            }
        }

        return files;
    }

    private IStorageDevice createBackupDevice() throws BIUException {
        String name = ensureBackupDeviceName();
        // An existing device with this name is reused; otherwise the server is asked to add one
        // for this phone's identity.
        IStorageDevice backupDevice = getDeviceByName(name);
        if (backupDevice == null)
            backupDevice = addDevice(name, HardwareUtils.getPhoneIdentity(mContext));
        return backupDevice;
    }

    private ArrayList<IStorageDevice> findDevices(ArrayList<IStorageFile> deviceFoldersToBeChecked)
            throws BIUException {
        // Gives null for no input, but an empty list when folders exist and none of them is a
        // device.
        if (deviceFoldersToBeChecked == null || deviceFoldersToBeChecked.size() == 0)
            return null;

        ArrayList<IStorageDevice> devices = new ArrayList<IStorageDevice>();

        for (IStorageFile deviceFile : deviceFoldersToBeChecked) {
            IStorageDevice device = checkDevice(deviceFile);
            if (device != null)
                devices.add(device);
        }

        return devices;
    }

    protected IStorageDevice checkDevice(IStorageFile deviceFile) throws BIUException {
        if (deviceFile == null)
            return null;

        // if it is a device folder
        ArrayList<IStorageFile> deviceIDFiles = deviceFile.list(true, new StorageFileFilter() {
            @Override
            public boolean accept(IStorageFile item) {
                // An ID file is a Normal file whose name starts with "." and is exactly 33
                // characters long; any folder without one is ignored.
                if ((item.getType() == StorageFileType.Normal) && item.getName().startsWith(".")
                        && (item.getName().length() == 33)) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        if (deviceIDFiles == null || deviceIDFiles.size() <= 0)
            return null;

        // The first matching ID file's name is passed as the device's phone ID, which
        // createBackupDeviceName later compares with this phone's identity.
        PCStorageDevice device = new PCStorageDevice(deviceFile, deviceIDFiles.get(0).getName(), mContext);
        return device;
    }

    @Override
    public StorageSpace getSpace() {

        // No space figures are reported for this storage, so callers receive null.
        return null;
    }
}
