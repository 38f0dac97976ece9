package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.listeners.OnProgressListener;

import java.io.File;
import java.util.ArrayList;

/**
 *
 *  Storage file interface
 */
public interface IStorageFile {

    /**
     * get file name
     *
     * @return the file name
     */
    public String getName();

    /**
     * set new name,rename
     *
     * @param name
     */
    public void setName(String name);

    /**
     * get file name from the root. Separator is "/"
     *
     * @return the absolute path name
     */
    public String getAbsoluteName();

    /**
     * set absolute name
     *
     * @param absoluteName
     */
    public void setAbsoluteName(String absoluteName);

    /**
     * get parent file path till root
     */
    public String getParentPath();

    /**
     * get the file type
     *
     * @return the file type
     */
    public StorageFileType getType();

    /**
     * get the last modified time in long format
     */
    public long getLastModifiedTime();

    /**
     * get file size
     *
     * @return the file size
     */
    public long getSize();

    /**
     * whether the file exists
     *
     * @return true if the file exists
     */
    public boolean exists() throws BIUException;

    /**
     * add a new file
     * @param name
     * @param size
     * @return the new storage file
     */
    public IStorageFile addFile(String name, long size) throws BIUException;

    /**
     * add a new folder
     *
     * @param relativeName
     * @return the new storage file
     */
    public IStorageFile addFolder(String relativeName) throws BIUException;

    /**
     * delete the relative file
     *
     * @param relativeName
     * @return success or failure
     */
    public boolean delete(String relativeName, StorageFileType storageFileType) throws BIUException;

    /**
     * rename the file
     *
     * @param newName
     * @return success or failure
     */
    public boolean rename(String newName) throws BIUException;

    /**
     * list files that satisfy the filter
     *
     * @param recursive
     * @param filter
     * @return the array that contains the returned files
     */
    public ArrayList<IStorageFile> list(boolean recursive, StorageFileFilter filter)
            throws BIUException;

    /**
     * get the child IStorageFile specified by the realive name
     *
     * @param relativePathName the relative name of the child file
     * @return the child IStorageFile
     */
    public IStorageFile getChild(String relativePathName) throws BIUException;

    /**
     * copy the content from local file
     *
     * @param file the local file
     * @return true if the copy success, otherwise false
     */
    public boolean copyContentFromLocal(File file, OnProgressListener listener)
            throws BIUException;

    /**
     * copy the content to local file
     *
     * @param file the local file
     * @return true if the copy success, otherwise false
     */
    public boolean copyContentToLocal(File file, OnProgressListener listener) throws BIUException;

}
