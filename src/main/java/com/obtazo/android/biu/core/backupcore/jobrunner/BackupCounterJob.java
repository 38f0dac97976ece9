/*
 * Counts the items in each selected backup source and reports them through a ResultReceiver before
 * any backup runs. Count() runs indexLocalSource in count-only mode for each source. It stores a
 * CountInfo under the source's description in one shared Bundle and sends that Bundle after each
 * source. An error or an interrupt stops the loop, and the error code is put into that same
 * Bundle. indexLocalSource is static and also prepares the database files for a real indexing run.
 * Media sources get a meta DB for indexMediaFile, and data sources get old and new data DBs for
 * indexDataFile. These come from the storage's local backup cache, or from temp files when there
 * is none.
 */
package com.obtazo.android.biu.core.backupcore.jobrunner;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.IStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.CommonDefinitions;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.indexer.AbsBaseIndexer;
import com.obtazo.android.biu.core.backupcore.indexer.IndexerControl;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class BackupCounterJob extends BaseJob{
    public BackupCounterJob(Context aContext,
                            ArrayList<SourceType> aSources,
                            StorageType aType,
                            ResultReceiver aReceiver){
        super(aContext, aSources, aType, aReceiver);
    }

    @Override
    public void checkConditions(int aCheckMode, int aMediaFolderCheckMode) throws BIUException {

    }

    public void Count(){
        Bundle result = new Bundle();
        // 0 marks success; it is replaced only if an exception ends the loop.
        result.putInt(CommonDefinitions.KEY_ERROR_CODE, 0);
        try{
            for(SourceType type : mSources){
                AbsBaseIndexer.IndexedInfo info = indexLocalSource(mContext, mStorage.getType(), type, true);

                CountInfo countInfo = new CountInfo();
                // A null result, which the default branch of indexLocalSource returns, is reported
                // as zero items and zero size.
                countInfo.mTotalFileCount = (info == null) ? 0 : info.mTotalCount;
                countInfo.mTotalFileSize = (info == null) ? 0L : info.mTotalSize;

                result.putSerializable(type.getDescription(), countInfo);

                // The same Bundle is resent each time, so each message holds every source counted
                // so far; the result code is always 0 and errors travel in the Bundle.
                mReceiver.send(0, result);

                // The interrupt is checked after sending, so the source just counted is still
                // reported before the loop stops with error 107.
                if(mIsInterrupted.get()){
                    throw new BIUException(107);
                }
            }
        }catch(BIUException e){
            e.printStackTrace();
            // Overwrites the success code in the Bundle that already holds the earlier counts, so
            // the receiver gets partial counts together with the error.
            result.putInt(CommonDefinitions.KEY_ERROR_CODE, e.getErrorCode());
            mReceiver.send(0, result);
        }
    }

    public static AbsBaseIndexer.IndexedInfo indexLocalSource(Context context, StorageType storageType, SourceType sourceType, boolean aCountOnly) throws BIUException{
        IStorage storage = StorageService.getInstance().getStorage(storageType);
        LocalBackupCache localCache = storage.getLocalBackupCache();

        IndexerControl indexerControl = IndexerControl.getInstance();
        AbsBaseIndexer.IndexedInfo info = null;
        switch(sourceType){
            case Photo:
            case Music:
            case Video:{
                File dataDB = null;

                // In count-only mode dataDB stays null and no file is created.
                if(!aCountOnly){
                    if(localCache == null){
                        try {
                            // Without a local cache the meta DB is a temp file removed when the
                            // JVM exits; an IOException becomes BIUException 303/20101.
                            dataDB = File.createTempFile("tempMeta", ".sqlite");
                            dataDB.deleteOnExit();
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw new BIUException(303,
                                    20101,
                                    e.toString());
                        }
                    }else{
                        // With a local cache, media indexing writes into the storage's backup info
                        // DB file.
                        dataDB = storage.getLocalBackupInfoDBFile();
                    }
                }

                info = indexerControl.indexMediaFile(sourceType, dataDB, aCountOnly);
                break;
            }

            case Message:
            case Contact:
            case CallLog:
            case SystemSetting:{
                File dataDB = null;
                File dataDBNew = null;

                if(!aCountOnly){
                    if(localCache == null){
                        try {
                            dataDBNew = File.createTempFile("tempData", ".sqlite");
                            dataDBNew.deleteOnExit();
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw new BIUException(303,
                                    20101,
                                    e.toString());
                        }
                    }else{
                        // With a cache the indexer gets the cached data DB as the old copy and a
                        // new empty file to fill; without a cache dataDB stays null and only a
                        // temp file is given.
                        dataDB = localCache.getDataDBFile(sourceType);
                        dataDBNew = localCache.createTempEmptyDataDBFile(sourceType);
                    }
                }

                info = indexerControl.indexDataFile(sourceType, dataDB, dataDBNew, aCountOnly);
                break;
            }
            // Any other source type returns null, which Count treats as zero.
            default:
                break;
        }

        return info;
    }
}
