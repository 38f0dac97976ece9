/*
 * Declares the contract of a backup storage backend: it carries a Context and an interrupt flag,
 * resolves files as IStorageFile by path, manages named devices, reports space, owns a local
 * backup cache and backup info database, and has initialize and finalize hooks for backup, restore
 * and delete. Most methods throw BIUException; the setters and the plain getters for context,
 * type, interrupt state, cache, accessibility, default device and restore flag do not.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage;

import android.content.Context;
import android.net.Uri;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice.IStorageDevice;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.IStorageFile;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.jobrunner.LocalBackupCache;

import java.io.File;
import java.util.ArrayList;

public interface IStorage {

    public Context getContext();

    public void setContext(Context c);

    public StorageType getType();

    // interrupt related handlers
    public void setInterrupt(boolean interrupt);

    public boolean isInterrupted();

    public void cancelAllOperations();

    /////////////////////
    // Storage File
    ////////////////////

    public IStorageFile getRoot() throws BIUException;

    public IStorageFile ensureRoot() throws BIUException;

    public boolean deleteFile(String path) throws BIUException;

    /**
     * Same boolean outcome as the path overload, but addressed by an IStorageFile instead of a
     * path string.
     */
    public boolean deleteFile(IStorageFile file) throws BIUException;

    /**
     * Takes the containing path and the old and new names as three separate arguments.
     */
    public boolean renameFile(String path, String oldName, String newName) throws BIUException;

    public IStorageFile mkDirs(String path) throws BIUException;

    /**
     * Create a storage file from local path (SD card).
     *
     * @param src: local path
     * @param destDir: destination file directory
     */
    public IStorageFile createNewFileFromLocal(String destDir, File src) throws BIUException;

    public IStorageFile getFile(String filePath) throws BIUException;


    /////////////////////
    // Storage Device
    ////////////////////

    public IStorageDevice addDevice(String name, String deviceType) throws BIUException;

    public boolean removeDevice(String name) throws BIUException;

    public IStorageDevice getDeviceByName(String device) throws BIUException;

    public ArrayList<IStorageDevice> listDevices(boolean includeAll) throws BIUException;

    /**
     * Returns the backup info database for one device as an IStorageFile, in contrast to
     * getLocalBackupInfoDBFile, which takes no device and returns a java.io.File.
     */
    public IStorageFile getBackupInfoDBFile(IStorageDevice device) throws BIUException;

    /////////////////////
    // Storage Others
    ////////////////////

    public boolean isAccessible();
    public long getTargetID() throws BIUException;

    // Storage space
    public StorageSpace getSpace() throws BIUException;

    public File getLocalBackupInfoDBFile() throws BIUException;

    public void removeLocalBackupCache() throws BIUException;

    public LocalBackupCache ensureLocalBackupCache() throws BIUException;

    /**
     * Declares no BIUException, unlike ensureLocalBackupCache above.
     */
    public LocalBackupCache getLocalBackupCache();

    public Uri getLocalBackupCachePathKey() throws BIUException;

    // backup and restore job related
    public void initializeBackup() throws BIUException;

    public void finalizeBackup() throws BIUException;

    public void initializeRestore() throws BIUException;

    public void finalizeRestore() throws BIUException;

    public void initializeDelete() throws BIUException;

    public void finalizeDelete() throws BIUException;

    // Storage default device handling
    public String getBackupDeviceName() throws BIUException;

    // Storage default device handling
    public String ensureBackupDeviceName() throws BIUException;

    /**
     * Returns the device itself, while ensureBackupDeviceName returns only its name;
     * getBackupDevice below is the variant with no declared exception.
     */
    public IStorageDevice ensureBackupDevice() throws BIUException;

    // get default backup device
    public IStorageDevice getBackupDevice();

    /**
     * Read back through getRestoreOverwriteOriginFlag.
     */
    public void setRestoreOverwriteOriginFlag(boolean restoreOverwriteOriginFlag);

    public boolean getRestoreOverwriteOriginFlag();
}
