/*
 * Holds a total and a used byte count for a storage location, as filled in by
 * StorageVolume.getSpace.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage;

public class StorageSpace {
    public long mTotalSpace;
    public long mUsedSpace;

    public StorageSpace(){
    }

    public StorageSpace(long total, long used){
        mTotalSpace = total;
        mUsedSpace = used;
    }
}
