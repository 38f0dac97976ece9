package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile;

import java.util.ArrayList;

public abstract class StorageFileFilter {

    /**
     * M: Return value of TRUE means the item will be kept ! in the list.
     */
    public abstract boolean accept(IStorageFile file);

    /**
     * Builds a new list in input order and leaves the input unchanged. inputList must not be null.
     */
    public ArrayList<IStorageFile> filter(ArrayList<IStorageFile> inputList) {
        ArrayList<IStorageFile> filterList = new ArrayList<IStorageFile>();
        for (IStorageFile file : inputList) {
            if (accept(file)) {
                filterList.add(file);
            }
        }

        return filterList;

    }

}
