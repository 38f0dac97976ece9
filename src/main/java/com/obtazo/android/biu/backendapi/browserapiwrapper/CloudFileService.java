/*
 * Implements IFileService by delegating to a single BrowserClient it owns, which is given the
 * constructor's Context for its network checks. FileInfo results from the client are wrapped as
 * CloudFile objects built with that same client. Paging values arrive as long and are narrowed to
 * Integer before being passed on.
 */
package com.obtazo.android.biu.backendapi.browserapiwrapper;

import android.content.Context;

import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.CloudFile;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.ICloudFile;
import com.obtazo.android.biu.common.LongObject;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.listeners.OnProgressListener;
import com.obtazo.android.cloudapis.model.base.FileInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CloudFileService implements IFileService {

    private BrowserClient mBrowserClient = new BrowserClient();
    private Context mContext = null;

    /**
     * Hands the context to the BrowserClient right away so that its calls can check the network.
     */
    public CloudFileService(Context context) {
        mBrowserClient.setContext(context);
        mContext = context;
    }

    @Override
    public boolean downloadFileEx(String remoteFileId, File outputFile, Context contex, final OnProgressListener progressListener) throws BIUException {
        return mBrowserClient.downloadFileExSync(remoteFileId,outputFile,contex,progressListener);
    }

    @Override
    public void cancelDownloadFileEx() {
        mBrowserClient.cancelDownloadFileExSync();
    }

    @Override
    public long getCount(String folderId) throws BIUException {
        return mBrowserClient.getCount(folderId);
    }

    /**
     * Wraps each returned FileInfo in a CloudFile; a null list from the client yields an empty
     * list, never null.
     */
    @Override
    public ArrayList<ICloudFile> listFiles(String folderId, long skip, long limit, boolean distinct, String between, String sort, LongObject count) throws BIUException {

        ArrayList<ICloudFile> fileList = new ArrayList<ICloudFile>();

        // The (int) casts keep only the low 32 bits, so values beyond int range change; skip 20
        // and limit 50, for example, pass through unchanged.
        List<FileInfo> infoList = mBrowserClient.listFiles(folderId, new Integer((int) skip), new Integer((int) limit), distinct, between, sort, count);

        if (infoList != null) {
            for (FileInfo info : infoList) {
                CloudFile file = new CloudFile(mBrowserClient, info);
                fileList.add(file);
            }
        }
        return fileList;
    }

    /**
     * Same conversion as listFiles, applied to the results of BrowserClient.searchFiles.
     */
    @Override
    public ArrayList<ICloudFile> searchFiles(String folderId, long skip, long limit, boolean distinct, String between, LongObject count) throws BIUException {

        ArrayList<ICloudFile> fileList = new ArrayList<ICloudFile>();

        List<FileInfo> infoList = mBrowserClient.searchFiles(folderId, new Integer((int) skip), new Integer((int) limit), distinct, between, count);

        if (infoList != null) {
            for (FileInfo info : infoList) {
                CloudFile file = new CloudFile(mBrowserClient, info);
                fileList.add(file);
            }
        }
        return fileList;
    }

    @Override
    public void getFileByIdAsync(String fileId, final OnBrowserListener callback) {
        mBrowserClient.getFileByIdAsync(fileId, callback);
    }

    @Override
    public boolean removeFile(String fileId, boolean isPermanent) throws BIUException {
        return mBrowserClient.removeFile(fileId, isPermanent);
    }

    /**
     * Returns null when the client returns no FileInfo.
     */
    @Override
    public ICloudFile moveFile(String fileId, String destFolderId,String newName) throws BIUException {
        FileInfo info = mBrowserClient.moveFile(fileId,destFolderId,newName);
        if(info!=null)
        {
            return new CloudFile(mBrowserClient,info);
        }
        return null;
    }

    @Override
    public String enableShare(String fileId, String password, String expiryDate, String remark) throws BIUException {
        return mBrowserClient.createShare(fileId);
    }

    @Override
    public boolean disableShare(String shareId) throws BIUException {
        return false;
    }


}
