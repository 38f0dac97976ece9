/*
 * Declares the file operations the browser layer needs from a cloud store: download with progress
 * and cancel, counting, paged listing and search, lookup by id, removal, moving and sharing.
 * Failures are thrown as BIUException, except in getFileByIdAsync, which reports them through an
 * OnBrowserListener.
 */
package com.obtazo.android.biu.backendapi.browserapiwrapper;

import android.content.Context;

import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.ICloudFile;
import com.obtazo.android.biu.common.LongObject;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.listeners.OnProgressListener;

import java.io.File;
import java.util.ArrayList;

public interface IFileService {
    public boolean downloadFileEx(String remoteFileId, File outputFile, Context contex, OnProgressListener progressListener) throws BIUException;

    public void cancelDownloadFileEx();

    public long getCount(String folderId) throws BIUException;

    /**
     * count is an out parameter: the CloudFileService implementation sets it to the total when it
     * is non-null.
     */
    public ArrayList<ICloudFile> listFiles(String folderId, long skip, long limit, boolean distinct, String between, String sort, LongObject count) throws BIUException;

    public ArrayList<ICloudFile> searchFiles(String folderId, long skip, long limit, boolean distinct, String between, LongObject count) throws BIUException;

    public void getFileByIdAsync(String fileId, final OnBrowserListener callback);

    public boolean removeFile(String fileId, boolean isPermanent) throws BIUException;

    public ICloudFile moveFile(String fileId, String destFolderId, String newName) throws BIUException;

    public String enableShare(String fileId, String password, String expiryDate, String remark) throws BIUException;

    public boolean disableShare(String shareId) throws BIUException;



}
