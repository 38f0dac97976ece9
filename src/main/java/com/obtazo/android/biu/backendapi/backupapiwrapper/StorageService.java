/*
 * Keeps one process-wide registry of the PC, SD card and cloud storage backends and tracks which
 * of them is current. The private constructor creates the shared BackupClient and SyncHttpClient
 * and hands them to the cloud and PC storages. setContext has to run before prepareStorages,
 * because prepareStorages reads the saved selection through that context. prepareStorages then
 * picks the current storage, and callers can switch it later with either setCurrentStorage
 * overload.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper;

import android.content.Context;
import android.os.Build;

import com.obtazo.android.biu.BIUConfiguration;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.CloudStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.IStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.IStorageAccountManager;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PreferenceStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.SDCardStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.backendapi.pcapiwrapper.loopj.SyncHttpClient;

import java.util.ArrayList;

public class StorageService {
    /**
     * Created eagerly when the class loads, so the constructor runs before any context exists.
     */
    private static final StorageService instance = new StorageService();
    private Context mContext = null;
    private BackupClient mBackupClient = null;
    private SyncHttpClient mSyncHttpClient = null;

    private IStorage mCurrentStorage = null;
    private SDCardStorage mSDCardStorage = null;
    private PCStorage mPCStorage = null;
    private CloudStorage mCloudStorage = null;
    /**
     * The list used for index-based selection; the cloud storage is never added to it, and the SD
     * card is added only when configuration does not disable it.
     */
    private ArrayList<IStorage> mStorageList = null;

    private StorageService() {
        mBackupClient = new BackupClient();
        mSyncHttpClient = new SyncHttpClient();
        mPCStorage = new PCStorage(mSyncHttpClient);
        mCloudStorage = new CloudStorage(mBackupClient);
        mSDCardStorage = new SDCardStorage();
        mStorageList = new ArrayList<IStorage>();
        // Order matters for setCurrentStorage(int): PC is index 0 and the SD card, when present,
        // is index 1.
        mStorageList.add(mPCStorage);
        if (!BIUConfiguration.IsSDCARDDisabled)
            mStorageList.add(mSDCardStorage);
    }

    public static StorageService getInstance() {
        return instance;
    }

    /**
     * Forwards the same context to every backend and to the client, since each of them keeps its
     * own reference.
     */
    public void setContext(Context context) {
        mContext = context;
        mSDCardStorage.setContext(context);
        mPCStorage.setContext(mContext);
        mCloudStorage.setContext(mContext);
        mBackupClient.setContext(context);
    }

    public void prepareStorages() {

        // Checks the saved selections in the order cloud, PC, SD card, and the first true flag
        // wins; each lookup passes false as the default when nothing was saved.
        if (PreferenceStorage.getIsStorageSelected(mContext, StorageType.CLOUD_POGO, false)) {
            mCurrentStorage = mCloudStorage;
            CloudStorage storage = (CloudStorage) mCurrentStorage;
            storage.getCurrentAccount();
        } else if (PreferenceStorage.getIsStorageSelected(mContext, StorageType.PC, false)) {
            mCurrentStorage = mPCStorage;
        } else if (PreferenceStorage.getIsStorageSelected(mContext, StorageType.SDCARD, false)) {
            mCurrentStorage = mSDCardStorage;
        }
        // fall back to PC storage when SD card is disabled or nothing is selected
        if (BIUConfiguration.IsSDCARDDisabled) {
            // This also overrides a saved cloud or SD card selection, so with the SD card disabled
            // the current storage is PC when this method returns.
            mCurrentStorage = mPCStorage;
        } else if (mCurrentStorage == null) {
            mCurrentStorage = mPCStorage;
        }

        // Volume initialisation runs only below Android 11 (API level R); on R and later the SD
        // card storage is left without it.
        if (Build.VERSION.SDK_INT <
                Build.VERSION_CODES.R)
        {
            mSDCardStorage.initVolume();
        }
    }

    public ArrayList<IStorage> getAllStorages() {
        return mStorageList;
    }

    /**
     * Returns a backend whether or not it is in mStorageList; a null type throws
     * NullPointerException from the enum switch.
     */
    public IStorage getStorage(StorageType type) {
        switch (type) {
            case CLOUD_POGO:
                return mCloudStorage;

            case PC:

                return mPCStorage;

            case SDCARD:

                return mSDCardStorage;
        }
        return null;
    }

    /**
     * Unlike prepareStorages, which falls back to PC, this lazy default picks the cloud storage
     * when nothing has been chosen yet.
     */
    public IStorage getCurrentStorage() {
        if (mCurrentStorage == null) {
            mCurrentStorage = mCloudStorage;
        }
        return mCurrentStorage;
    }

    /**
     * The default branch also selects cloud; passing a null type throws NullPointerException.
     */
    public void setCurrentStorage(StorageType type) {
        switch (type) {
            case CLOUD_POGO:
                mCurrentStorage = mCloudStorage;
                break;

            case PC:

                mCurrentStorage = mPCStorage;
                break;

            case SDCARD:
                mCurrentStorage = mSDCardStorage;
                break;

            default:
                mCurrentStorage = mCloudStorage;
                break;
        }
    }

    /**
     * Indexes mStorageList, so 0 selects PC and 1 selects the SD card when it is enabled; an index
     * out of range throws IndexOutOfBoundsException, and the cloud storage cannot be chosen this
     * way.
     */
    public void setCurrentStorage(int storageIndex) {
        mCurrentStorage = mStorageList.get(storageIndex);
    }

    /**
     * Hands back the cloud storage through its account-manager interface; the cast works because
     * getStorage returns the CloudStorage instance for CLOUD_POGO.
     */
    public IStorageAccountManager getAccountManager() {
        IStorage storage = getStorage(StorageType.CLOUD_POGO);
        return (CloudStorage) storage;
    }

    /**
     * Cancels work on all three backends, including the SD card storage even when it is left out
     * of mStorageList.
     */
    public void cancelAllOperations() {
        if (mCloudStorage != null) {
            mCloudStorage.cancelAllOperations();
        }
        if (mPCStorage != null) {
            mPCStorage.cancelAllOperations();
        }
        if (mSDCardStorage != null) {
            mSDCardStorage.cancelAllOperations();
        }
    }

}
