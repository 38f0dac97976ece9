/*
 * Holds the state shared by backup jobs: the storage resolved from a StorageType, the context, the
 * selected sources, the result receiver, progress info, job state and a wake lock helper. Another
 * thread can set the interrupt flag, and subclasses poll it during long loops. lockDevice and
 * unlockDevice are meant to bracket long-running work.
 */
package com.obtazo.android.biu.core.backupcore.jobrunner;

import android.content.Context;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.IStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.WakeLockUtil;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.listeners.HandlerStateInfo;
import com.obtazo.android.biu.core.networkmonitor.NetworkMonitor;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseJob {
    protected IStorage mStorage;
    protected Context mContext;
    protected ArrayList<SourceType> mSources;
    protected ResultReceiver mReceiver;
    protected HandlerStateInfo mProgressInfo;
    protected OperationState mJobState;
    private WakeLockUtil mWakeLocker;

    /**
     * Written under mInterruptLock, while subclasses such as BackupCounterJob read it directly
     * with get(); the atomic makes both views consistent.
     */
    protected final AtomicBoolean mIsInterrupted = new AtomicBoolean(false);
    protected final Object mInterruptLock = new Object();

    /**
     * Leaves every field unset, including mWakeLocker; subclasses using it, such as DeletionJob,
     * assign the fields they need themselves.
     */
    public BaseJob(){
        super();
    }

    public BaseJob(Context aContext,
                   ArrayList<SourceType> aSources,
                   StorageType aStorageType,
                   ResultReceiver aReceiver){
        IStorage storage = StorageService.getInstance().getStorage(aStorageType);

        mStorage = storage;
        mContext= aContext;
        mSources = aSources;
        mReceiver = aReceiver;
        mWakeLocker = new WakeLockUtil(aContext);
        mProgressInfo = null;
        mJobState = OperationState.STATUS_UNKNOWN;
    }

    public void interrupt() {
        synchronized (mInterruptLock) {
            mIsInterrupted.set(true);
        }
    }

    public boolean isInterrupted() {
        synchronized (mInterruptLock) {
            return mIsInterrupted.get();
        }
    }

    /**
     * Any source other than Photo, Music or Video counts as a data source.
     */
    protected boolean isData(SourceType aType){
        return (aType != SourceType.Photo) && (aType != SourceType.Music) && (aType != SourceType.Video);
    }

    /**
     * Matches on the file name prefix only; a null or empty name is never a meta file.
     */
    protected boolean isMetaDBFile(String aName){
        if(TextUtils.isEmpty(aName)){
            return false;
        }

        return aName.startsWith("meta");
    }

    protected boolean isDataDBFile(String aName){
        if(TextUtils.isEmpty(aName)){
            return false;
        }

        return aName.startsWith("data");
    }

    protected void copyDatabaseToHistory() {}

    public abstract void checkConditions(int aCheckMode, int aMediaFolderCheckMode)
            throws BIUException;

    public void lockDevice(IStorage aStorage){
        mWakeLocker.powerLock();
        // The power lock is always taken; the Wi-Fi lock only when the storage is not the SD card
        // and Wi-Fi is connected.
        if(StorageType.SDCARD != aStorage.getType() && NetworkMonitor.isWifiConnected(mContext)) {
            mWakeLocker.wifiLock();
        }
    }

    public void unlockDevice(){
        // Releases both locks whether or not the Wi-Fi lock was taken.
        mWakeLocker.powerUnlock();
        mWakeLocker.wifiUnlock();
    }
}
