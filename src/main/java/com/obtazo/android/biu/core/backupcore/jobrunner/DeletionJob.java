/*
 * Removes a named device's backup from a storage target and records the removal in the local
 * history database. checkConditions is meant to run first. It maps an inaccessible storage to a
 * per-type error code and checks network and service reachability for cloud and PC targets.
 * delete() writes a remove-history record, asks the storage to remove the device and records
 * success or failure in the progress info. If the removed device is the current backup device, it
 * also clears the local backup cache and last-success date, and it then sends the progress info to
 * the receiver if one was given.
 */
package com.obtazo.android.biu.core.backupcore.jobrunner;

import android.content.Context;
import android.os.ResultReceiver;

import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.CloudStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.IStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.DatabaseException;
import com.obtazo.android.biu.core.backupcore.database.BackupHistoryDB;
import com.obtazo.android.biu.core.backupcore.listeners.HandlerStateInfo;
import com.obtazo.android.biu.core.backupcore.listeners.PreferenceBackupStateInfo;
import com.obtazo.android.biu.core.networkmonitor.NetworkMonitor;

import java.io.File;
import java.util.Calendar;

public class DeletionJob extends BaseJob{
    /**
     * Stays -1 until delete() reads the storage's target ID; the history record uses it.
     */
    private long mTargetID = -1L;
    private String mDeviceName;


    public DeletionJob(Context aContext,
                       StorageType aType,
                       String aDeviceName,
                       ResultReceiver aReceiver){
        // Uses the no-argument BaseJob constructor, so mSources, mWakeLocker and mJobState are not
        // set here.
        IStorage storage = StorageService.getInstance().getStorage(aType);

        mStorage = storage;
        mContext = aContext;
        mReceiver = aReceiver;
        mDeviceName = aDeviceName;
    }

    @Override
    public void checkConditions(int aCheckMode, int aMediaFolderCheckMode) throws BIUException {
        // Error codes: 103 cloud, 104 PC, 102 SD card; an inaccessible storage of any other type
        // falls through.
        if(!mStorage.isAccessible()){
            if(mStorage.getType() == StorageType.CLOUD_POGO){
                throw new BIUException(103);
            }else if(mStorage.getType() == StorageType.PC){
                throw new BIUException(104);
            }else if(mStorage.getType() == StorageType.SDCARD){
                throw new BIUException(102);
            }
        }

        if(mStorage.getType() == StorageType.CLOUD_POGO) {
            // The Wi-Fi-only preference decides whether the cloud network check applies its
            // mobile-network rule.
            boolean checkMobileNetwork = NetworkMonitor.isConnectOnlyWifi(mContext);
            NetworkMonitor.checkNetworkConnection_Cloud(checkMobileNetwork, mContext);
            ((CloudStorage) mStorage).forceRefreshSpace();
        }

        if(mStorage.getType() == StorageType.PC) {
            NetworkMonitor.checkNetworkConnection_PC(mContext);
        }

        if(mStorage.getType() == StorageType.PC) {
            // A failed service-info query clears the stored PC server info and is reported as the
            // same 104 as an unreachable PC.
            try {
                ((PCStorage)mStorage).getServiceInfo();
            } catch (BIUException e) {
                ((PCStorage)mStorage).resetServerInfo();
                throw new BIUException(104);
            }
        }

    }
    public void delete() throws BIUException{
        String currentDeviceName = null;
        mTargetID = mStorage.getTargetID();

        mProgressInfo = initializeProgressInfo();
        // History is written before removal, so a failed removal still leaves a record, while a
        // DatabaseException here stops delete() before anything is removed.
        storeDeletionHistoryStatus();

        try{
            // ensureBackupDevice is called twice; a null device becomes "", which cannot match a
            // real device name below.
            currentDeviceName = (null == mStorage.ensureBackupDevice()) ? "" : mStorage.ensureBackupDevice().getName();
            
            mStorage.removeDevice(mDeviceName);
            mProgressInfo.setHandlerTransferSucceededInfo();
        }catch(BIUException e){
            // A removal failure is stored in the progress info rather than rethrown, so delete()
            // returns normally and the receiver learns of the error.
            mProgressInfo.setHandlerTransferFailedInfo(e);
        }finally{
            // Runs even if removal failed; if ensureBackupDevice threw, currentDeviceName is still
            // null and the cache is kept.
            if(mDeviceName.equals(currentDeviceName)){
                mStorage.removeLocalBackupCache();
                PreferenceBackupStateInfo.clearLastSuccessBackupDate(mContext, mStorage.getType());
            }

            if(mReceiver != null){
                HandlerStateInfo.sendProgressMessage(mReceiver, mProgressInfo);
            }
        }
    }

    private void storeDeletionHistoryStatus() throws DatabaseException{
        BackupHistoryDB db = null;
        try {
            BackupHistoryDB.RemoveHistory history = new BackupHistoryDB.RemoveHistory();
            history.removeDate = Calendar.getInstance().getTimeInMillis();
            history.targetID = mTargetID;
            // -1 is written as the removeID.
            history.removeID = -1L;

            File dbFile = LocalHistoryInfoCache.getHistoryDBFile(mContext);
            db = new BackupHistoryDB(dbFile);
            db.storeRemoveStatus(history);

        } finally {
           // Closes the database even when storeRemoveStatus throws.
           if(db != null){
               db.close();
           }
        }
    }

    private HandlerStateInfo initializeProgressInfo(){
        return new HandlerStateInfo(mStorage.getType(), OperationType.OPERATION_DELETE, null);
    }
}
