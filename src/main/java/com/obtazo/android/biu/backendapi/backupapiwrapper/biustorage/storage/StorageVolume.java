/*
 * Describes one storage volume by path and flags, and measures its capacity through StatFs.
 * getSpace computes the total and used sizes, caches them in the public size fields and returns
 * them as a StorageSpace. Used size is total minus available, and each is queried separately. A
 * missing path or a StatFs failure makes the affected size zero.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage;

import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;

public class StorageVolume {
    public String mPath;
    public String mDescription;
    public boolean mIsRemovable;
    public boolean mIsPrimary;
    public long mTotalSize;
    public long mUsedSize;

    public StorageVolume(String path, String description, boolean isRemovable, boolean isPrimary){
        mPath = path;
        mDescription = description;
        mIsRemovable = isRemovable;
        mIsPrimary = isPrimary;
    }

    public boolean exists(){
        File storageVolume = new File(mPath);
        if(storageVolume.exists()){
            return true;
        }else {
            return false;
        }
    }

    /**
     * The total is read twice, once here and once inside getVolumeUsedSize, so the cached total
     * and used values come from separate StatFs queries.
     */
    public StorageSpace getSpace(){
        mTotalSize = getVolumeTotalSize();
        mUsedSize = getVolumeUsedSize();
        StorageSpace storageSpace = new StorageSpace(mTotalSize,mUsedSize);
        return storageSpace;
    }

    /**
     * For example, 100 blocks of 4096 bytes with 25 available gives 409600 - 102400 = 307200. If
     * only the available query returns 0, the result equals the total.
     */
    public long getVolumeUsedSize(){
        long usedSize = getVolumeTotalSize() - getVolumeAvailableSize();

        return usedSize;
    }

    /**
     * Returns 0 for an empty or nonexistent path, or when StatFs throws.
     */
    private long getVolumeAvailableSize(){
        long availableSize = 0;
        if(TextUtils.isEmpty(mPath)){
            return availableSize;
        }

        File file = new File(mPath);
        if(!file.exists()){
            return availableSize;
        }

        try{
            StatFs statFs = new StatFs(mPath);
            long blockSize = statFs.getBlockSizeLong();
            long avaliableCount = statFs.getAvailableBlocksLong();
            availableSize = blockSize*avaliableCount;
        }catch(Exception e){
            return availableSize;
        }

        return availableSize;
    }


    /**
     * The size in bytes is block size times block count; returns 0 under the same conditions as
     * the available-size query.
     */
    public long getVolumeTotalSize(){
        long totalSize = 0;

        if(TextUtils.isEmpty(mPath)){
            return totalSize;
        }

        File file = new File(mPath);
        if(!file.exists()){
            return totalSize;
        }

        try{
            StatFs statFs = new StatFs(mPath);
            long blockSize = statFs.getBlockSizeLong();
            long totalCount = statFs.getBlockCountLong();
            totalSize = blockSize*totalCount;
        }catch(Exception e){
            return totalSize;
        }

        return totalSize;
    }
}
