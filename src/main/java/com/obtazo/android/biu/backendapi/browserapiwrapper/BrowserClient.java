/*
 * Wraps the shared CloudApi for browsing a cloud store: downloading, counting, listing, searching,
 * fetching, removing, moving and sharing files. Each public call first checks the network through
 * NetworkMonitor using the Context given to setContext. Most calls then run checkExpired, which
 * re-subscribes to the backend when no successful call has been recorded within an hour. Each
 * successful synchronous call stamps mLastRefreshDate, the timestamp checkExpired compares
 * against, and a BackendException from the backend is rethrown as BIUException. getFileByIdAsync
 * is the only asynchronous call, and it reports errors through its listener instead of throwing.
 */
package com.obtazo.android.biu.backendapi.browserapiwrapper;

import android.content.Context;

import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.CloudFile;
import com.obtazo.android.biu.common.LongObject;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.listeners.OnProgressListener;
import com.obtazo.android.biu.core.networkmonitor.NetworkMonitor;
import com.obtazo.android.cloudapis.BackendCallback;
import com.obtazo.android.cloudapis.CloudApi;
import com.obtazo.android.cloudapis.apis.StorageApi;
import com.obtazo.android.cloudapis.exception.BackendErrorCode;
import com.obtazo.android.cloudapis.exception.BackendException;
import com.obtazo.android.cloudapis.model.base.BackendResponse;
import com.obtazo.android.cloudapis.model.base.CountInfo;
import com.obtazo.android.cloudapis.model.base.FileInfo;
import com.obtazo.android.cloudapis.model.base.ShareInfo;
import com.obtazo.android.cloudapis.model.base.Urls;
import com.obtazo.android.cloudapis.utils.ProgressListener;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.client.Response;

public class BrowserClient {
    /**
     * Singleton from CloudApi.getInstance; backend calls go through it, and downloadFileExSync
     * takes its storage token and cancel flag from it.
     */
    private CloudApi mCloudApi = null;
    /**
     * Wall-clock milliseconds of the last successful synchronous backend call. The initial 0 makes
     * the first checkExpired re-subscribe, since now minus 0 exceeds the interval.
     */
    long mLastRefreshDate = 0;
    /**
     * One hour in milliseconds: 60 * 60 * 1000 = 3,600,000.
     */
    private static final long BROWSER_REFRESH_TIME_INTREVAL = 60 * 60 * 1000;
    /**
     * Replaced on every downloadFileExSync by a new StorageApi built on a fresh OkHttpClient.
     */
    private StorageApi mTmpDownloader = null;
    private OkHttpClient mOkHttpClient = null;

    private Context mContext = null;

    public  BrowserClient() {
        mCloudApi = CloudApi.getInstance();
    }

    /**
     * Supplies the Context that every method hands to NetworkMonitor; until this is called that
     * Context is null.
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Downloads fileId into file through CloudApi and forwards each progress report with the
     * caller's totalSize as the total. Unlike the other calls it does not run checkExpired first,
     * but a success still refreshes mLastRefreshDate. Returns true on success; backend failures
     * surface as BIUException.
     */
    public boolean downloadFileSync(String fileId, File file, final long totalSize, final OnProgressListener progressListener) throws BIUException {
        NetworkMonitor.checkNetworkConnection_Cloud(false, mContext);

        try {
            mCloudApi.downloadFileSync(fileId, file, new ProgressListener() {
                @Override
                public void onProgress(long uploadedBytes) {
                    if (progressListener != null) {
                        progressListener.onProgress(uploadedBytes, totalSize);
                    }
                }
            });
            mLastRefreshDate = Calendar.getInstance().getTimeInMillis();
        } catch (BackendException e) {
            throw new BIUException(e);
        }
        return true;
    }

    /**
     * Downloads through a separate StorageApi built per call on a new OkHttpClient with 20-second
     * read and write timeouts, authorised with the storage token taken from CloudApi. Progress is
     * forwarded with 0 as the total.
     */
    public boolean downloadFileExSync(String fileId, File file, Context context, final OnProgressListener progressListener) throws BIUException {
        NetworkMonitor.checkNetworkConnection_Cloud(false, mContext);
        checkExpired();
        try {
            // Clearing the shared cancel flag at the start means that a cancelDownloadFileExSync
            // issued before this point is discarded by the reset.
            mCloudApi.setDownloadExCancel(false);
            mOkHttpClient = new OkHttpClient();
            mOkHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
            mOkHttpClient.setWriteTimeout(20, TimeUnit.SECONDS);
            mTmpDownloader = new StorageApi(mOkHttpClient);
            mTmpDownloader.setToken(mCloudApi.getStorageToken());
            mTmpDownloader.downloadFileSyncEx(fileId, file, new ProgressListener() {
                @Override
                public void onProgress(long downloadedBytes) {
                    if (progressListener != null) {
                        progressListener.onProgress(downloadedBytes, 0);
                    }
                }
            });
            mLastRefreshDate = Calendar.getInstance().getTimeInMillis();
        } catch (BackendException e) {
            throw new BIUException(e);
        }
        return true;
    }

    /**
     * Sets the cancel flag on the shared CloudApi, the same flag that downloadFileExSync resets
     * when it starts.
     */
    public void cancelDownloadFileExSync() {
        mCloudApi.setDownloadExCancel(true);
    }

    /**
     * Returns the folder's total item count from the response details, or 0 when the response or
     * its details are null.
     */
    public long getCount(String folderId) throws BIUException {
        NetworkMonitor.checkNetworkConnection_Cloud(false, mContext);
        checkExpired();
        long count = 0;
        try {
            // Skip 0 and limit 1 request at most one entry, while the total still comes back in
            // the details.
            BackendResponse<CountInfo, List<FileInfo>> out = mCloudApi.listFilesSync(folderId, 0, 1, false, null, null);

            if (out != null) {
                CountInfo info = out.getDetails();
                if (info != null) {
                    count = info.getTotal();
                }
            }
            mLastRefreshDate = Calendar.getInstance().getTimeInMillis();
        } catch (BackendException e) {
            throw new BIUException(e);
        }

        return count;
    }

    /**
     * Lists one page of folderId, passing skip, limit, distinct, between and sort straight to
     * CloudApi.listFilesSync. Returns the page entries, or null when the response is null. A
     * non-null count is set to the total, or to 0 when the response has no details.
     */
    public List<FileInfo> listFiles(String folderId, Integer skip, Integer limit, boolean distinct, String between, String sort, LongObject count) throws BIUException {
        NetworkMonitor.checkNetworkConnection_Cloud(false, mContext);
        checkExpired();
        BackendResponse<CountInfo, List<FileInfo>> result = null;
        try {
            result = mCloudApi.listFilesSync(folderId, skip, limit, distinct, between, sort);

            List<FileInfo> items = null;
            long countValue = 0;

            if (result != null) {
                items = result.getData();
                CountInfo info = result.getDetails();
                if (info != null) {
                    countValue = info.getTotal();
                }
            }

            mLastRefreshDate = Calendar.getInstance().getTimeInMillis();

            if (count == null) {
                count = new LongObject(countValue);
            } else {
                count.setValue(countValue);
            }

            return items;
        } catch (BackendException e) {
            throw new BIUException(e);
        }
    }

    /**
     * Pages like listFiles but through CloudApi.searchFileSync and without sort. A non-null count
     * is set to the total only when the response carries details; otherwise it keeps its previous
     * value.
     */
    public List<FileInfo> searchFiles(String folderId, Integer skip, Integer limit, boolean distinct, String between, LongObject count) throws BIUException {
        NetworkMonitor.checkNetworkConnection_Cloud(false, mContext);
        checkExpired();
        List<FileInfo> fileList = null;

        try {
            BackendResponse<CountInfo, List<FileInfo>> out = mCloudApi.searchFileSync(folderId, skip, limit, distinct, between);

            if (out != null) {
                fileList = out.getData();
                CountInfo info = out.getDetails();
                if (info != null) {
                    long countValue = info.getTotal();

                    if (count == null) {
                        new LongObject(countValue);
                    } else {
                        count.setValue(countValue);
                    }
                }
            }
            mLastRefreshDate = Calendar.getInstance().getTimeInMillis();
        } catch (BackendException e) {
            throw new BIUException(e);
        }

        return fileList;
    }

    /**
     * If the network check or checkExpired fails, the callback gets result false with that
     * exception and the method returns at once instead of throwing.
     */
    public void getFileByIdAsync(String fileId, final OnBrowserListener callback) {
        try {
            NetworkMonitor.checkNetworkConnection_Cloud(false, mContext);
        } catch (BIUException e) {
            if (callback != null) {
                callback.onGetFileResult(false, null, e);
            }
            return;
        }

        try {
            checkExpired();
        } catch (BIUException e) {
            if (callback != null) {
                callback.onGetFileResult(false, null, e);
            }
            return;
        }

        // A non-null response gives result true with a CloudFile, or with a null file when the
        // data is empty. A null response gives false with a BIUException, a file missing on the
        // server gives true with a null file and the exception, and any other failure gives false.
        // With a null callback all results are dropped, and success here does not update
        // mLastRefreshDate.
        mCloudApi.getFileAsync(fileId, new BackendCallback<BackendResponse<Object,FileInfo>>() {
            @Override
            public void success(BackendResponse<Object, FileInfo> out, Response response) {
                if (callback != null) {
                    if (out != null) {
                        FileInfo info = out.getData();
                        CloudFile file = info == null ? null : new CloudFile(BrowserClient.this, info);
                        callback.onGetFileResult(true, file, null);
                    } else {
                        callback.onGetFileResult(false, null, new BIUException(99));
                    }
                }
            }

            @Override
            public void failure(BackendException e) {
                if (callback != null) {
                    if(e.getCode()== BackendErrorCode.No_Such_File)
                    {   //if the given file is not found on server : it is judged that the file is already removed
                        callback.onGetFileResult(true, null, new BIUException(e));
                    }
                    else {
                        callback.onGetFileResult(false, null, new BIUException(e));
                    }
                }
            }


        });

    }

    /**
     * Returns true when the backend returns any response and false when it returns null.
     */
    public boolean removeFile(String fileId, boolean isPermanent) throws BIUException {
        NetworkMonitor.checkNetworkConnection_Cloud(false, mContext);
        checkExpired();

        BackendResponse<Object, Object> out = null;

        try {
            out = mCloudApi.deleteFileSync(fileId);
            mLastRefreshDate = Calendar.getInstance().getTimeInMillis();
        } catch (BackendException e) {
            throw new BIUException(e);
        }

        return out == null ? false : true;
    }

    /**
     * Returns the moved file's FileInfo from the response data, or null when the response is null.
     */
    public FileInfo moveFile(String fileId, String destFolderId, String newName) throws BIUException {
        NetworkMonitor.checkNetworkConnection_Cloud(false, mContext);
        checkExpired();

        FileInfo newFile = null;

        try {
            BackendResponse<Object, FileInfo> out = mCloudApi.moveFileSync(fileId, destFolderId, newName);
            if (out != null) {
                newFile = out.getData();
            }
            mLastRefreshDate = Calendar.getInstance().getTimeInMillis();
        } catch (BackendException e) {
            throw new BIUException(e);
        }
        return newFile;
    }

    /**
     * Shares a single file by wrapping fileId in a one-element list. Returns the view URL found by
     * following the response data, then share, then urls, then view; a null at any of these levels
     * gives null.
     */
    public String createShare(String fileId) throws BIUException {
        NetworkMonitor.checkNetworkConnection_Cloud(false, mContext);
        checkExpired();

        List<String> idList = new ArrayList<String>();
        idList.add(fileId);

        String shareUrl = null;
        try {
            BackendResponse<Object, ShareInfo> out = mCloudApi.createShareSync(null, idList);
            if (out != null) {
                ShareInfo shareInfo = out.getData();
                if (shareInfo != null) {
                    FileInfo fileInfo = shareInfo.getShare();
                    if (fileInfo != null) {
                        Urls urls = fileInfo.getUrls();
                        if (urls != null) {
                            shareUrl = urls.getView();
                        }
                    }
                }
            }
            mLastRefreshDate = Calendar.getInstance().getTimeInMillis();
        } catch (BackendException e) {
            throw new BIUException(e);
        }
        return shareUrl;
    }

    /**
     * Returns true for any non-null response and false for a null one.
     */
    public boolean deleteShare(String shareId) throws BIUException {
        NetworkMonitor.checkNetworkConnection_Cloud(false, mContext);
        checkExpired();

        BackendResponse<Object, Object> out = null;

        try {
            out = mCloudApi.deleteShareSync(shareId);
            mLastRefreshDate = Calendar.getInstance().getTimeInMillis();
        } catch (BackendException e) {
            throw new BIUException(e);
        }

        return out == null ? false : true;
    }

    /**
     * Re-subscribing does not update mLastRefreshDate itself; the timestamp moves only when the
     * call that follows succeeds. Example: with the last success at t, a call at t + 3,599,999 ms
     * skips the re-subscribe, and one at t + 3,600,000 re-subscribes first.
     */
    private void checkExpired() throws BIUException {
        // re-subscribe when no successful server call happened within the refresh interval
        if ((Calendar.getInstance().getTimeInMillis() - mLastRefreshDate) >= BROWSER_REFRESH_TIME_INTREVAL) {
            try {
                mCloudApi.subScribeSync();
            } catch (BackendException e) {
                throw new BIUException(e);
            }
        }
    }
}
