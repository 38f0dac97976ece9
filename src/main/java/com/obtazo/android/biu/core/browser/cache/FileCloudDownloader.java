/*
 * Gives the browser cache one shared entry point to a cloud file service. setContext must run
 * before any other method, because every other method calls mFileService, which setContext creates
 * once. The share, delete and listing methods take the CloudId from a FileMetadata and forward it,
 * and a BIUException from the service reaches the caller. The two paging methods read the next
 * page from an offset equal to the parent's known child ids, write the service's total back into
 * the parent's ChildCount, and wrap each returned ICloudFile as a FileMetadata child of that
 * parent.
 */
package com.obtazo.android.biu.core.browser.cache;

import android.content.Context;

import com.obtazo.android.biu.backendapi.browserapiwrapper.CloudFileService;
import com.obtazo.android.biu.backendapi.browserapiwrapper.IFileService;
import com.obtazo.android.biu.backendapi.browserapiwrapper.OnBrowserListener;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.FileType;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.ICloudFile;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.SortCriteria;
import com.obtazo.android.biu.common.LongObject;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.listeners.OnProgressListener;
import com.obtazo.android.biu.core.browser.database.FileMetadata;

import java.io.File;
import java.util.ArrayList;

public class FileCloudDownloader {
    public interface onCommonCloudResultListener {
        void onResult(int resultCode, Object symbol);
    }

    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares one
     * service.
     */
    private static FileCloudDownloader mInstance;
    private IFileService mFileService;
    private Context mContext;

    public static FileCloudDownloader getInstance() {

        if (mInstance == null) {
            mInstance = new FileCloudDownloader();
        }
        return mInstance;
    }

    public void setContext(Context context) {
        mContext = context;

        // The service is built only on the first call; a later setContext updates mContext, but
        // the service keeps the context it was built with.
        if (mFileService == null) {
            mFileService = new CloudFileService(mContext);
        }
    }

    public void getFileByIdAsync(String fileId, OnBrowserListener cloudResultListener) {
        mFileService.getFileByIdAsync(fileId, cloudResultListener);
    }

    /**
     * Each progress report is forwarded with cloudId as its key so the cache listener can tell
     * downloads apart; with a null listener, reports are dropped, and a BIUException from the
     * service reaches the caller.
     */
    public void downloadStreamContent(final String cloudId, File targetFile, final Context context, final AbsAsyncLruCache.onCachedItemLoadListener<String, File> cachedItemLoadListener) throws BIUException {
        mFileService.downloadFileEx(cloudId, targetFile, context, new OnProgressListener() {
            @Override
            public void onProgress(long total, long downloaded) {
                if (cachedItemLoadListener != null) {
                    cachedItemLoadListener.onCachedItemLoadProgress(cloudId, total, downloaded);
                }
            }
        });
    }

    /**
     * The context argument is not used; cancelDownloadFileEx takes no id, so the service decides
     * which download to cancel.
     */
    public void cancelStreamContentDownload(Context context) {
        mFileService.cancelDownloadFileEx();
    }

    public void sendShare(FileMetadata fileMetadata, String userName) throws BIUException {

    }

    public String enableShare(FileMetadata fileMetadata, String shareName, String shareDescription, String type) throws BIUException {
        String shareLink = mFileService.enableShare(fileMetadata.CloudId, shareName, shareDescription, type);
        return shareLink;
    }

    public boolean disableShare(FileMetadata fileMetadata) throws BIUException {

        boolean success = mFileService.disableShare(fileMetadata.CloudId);
        return success;
    }

    public boolean delete(FileMetadata metadata, boolean isForceDelete) throws BIUException {
        boolean success = mFileService.removeFile(metadata.CloudId, isForceDelete);
        return success;
    }

    /**
     * Pages through children: with 40 child ids already loaded and pageSize 20, listFiles is asked
     * for up to 20 items starting at offset 40. num starts as the parent's ChildCount and carries
     * back the total that the service reports.
     */
    public ArrayList<FileMetadata> listSubFileMetadatas(FileMetadata parentFileMetadata, int pageSize, SortCriteria sortByAttribute, String sortType) throws BIUException {
        ArrayList<FileMetadata> cloudFileList = new ArrayList<FileMetadata>();

        LongObject num = new LongObject(parentFileMetadata.ChildCount);
        int cloud_id = -1;

        // A CloudId that is not an integer leaves cloud_id at -1, and FileType.getFileType decides
        // what -1 maps to; every type other than Directory lists by CloudId.
        try {
            cloud_id = Integer.valueOf(parentFileMetadata.CloudId);
        } catch (NumberFormatException nfe) {
        }

        ArrayList<ICloudFile> subFiles;

        switch (FileType.getFileType(cloud_id)) {

            case Directory:
                // For the Directory type, the parent id passed to listFiles is null rather than
                // the CloudId.
                subFiles = mFileService.listFiles(null, parentFileMetadata.ChildFileIds == null ? 0 : parentFileMetadata.ChildFileIds.size(), pageSize, false, sortByAttribute.getName(), sortType, num);
                break;

            case Normal:
            default:

                subFiles = mFileService.listFiles(parentFileMetadata.CloudId, parentFileMetadata.ChildFileIds == null ? 0 : parentFileMetadata.ChildFileIds.size(), pageSize, false, sortByAttribute.getName(), sortType, num);

                break;
        }

        // A null result returns an empty list and leaves ChildCount as it was.
        if (subFiles == null) {
            return cloudFileList;
        }

        // The long total is narrowed to int.
        parentFileMetadata.ChildCount = (int) num.getValue();

        // convert each cloud file to file metadata
        for (ICloudFile cloudFile : subFiles) {
            cloudFileList.add(new FileMetadata(parentFileMetadata, cloudFile));
        }

        return cloudFileList;
    }


    /**
     * Uses the same paging as listSubFileMetadatas, but searches by key and passes no sort
     * direction; fileType is stamped onto each result, except Documents and MusicSongs, which are
     * stored as Normal.
     */
    public ArrayList<FileMetadata> searchSubFileMetadatas(FileMetadata parentFileMetadata, FileType fileType, String key, int pageSize, SortCriteria sortByAttribute) throws BIUException {
        ArrayList<FileMetadata> cloudFileList = new ArrayList<FileMetadata>();

        LongObject num = new LongObject(parentFileMetadata.ChildCount);

        ArrayList<ICloudFile> subFiles = mFileService.searchFiles(key, parentFileMetadata.ChildFileIds == null ? 0 : parentFileMetadata.ChildFileIds.size(), pageSize, false, sortByAttribute.getName(), num);

        if (subFiles == null) {
            return cloudFileList;
        }

        parentFileMetadata.ChildCount = (int) num.getValue();
        // convert each cloud file to file metadata
        for (ICloudFile cloudFile : subFiles) {
            FileMetadata metadata = new FileMetadata(parentFileMetadata, cloudFile);
            if (fileType == FileType.Documents || fileType == FileType.MusicSongs) {
                metadata.FileType_2 = FileType.Normal;
            } else {
                metadata.FileType_2 = fileType;
            }
            cloudFileList.add(metadata);
        }

        return cloudFileList;
    }
}
