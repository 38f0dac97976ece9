/*
 * Wraps the CloudApi client with the checks each cloud call needs and turns BackendException into
 * BIUException. Synchronous file calls check the network, in Wi-Fi-only mode when NetworkMonitor
 * reports it. They then check the current cloud account's access token and the age of the passed
 * CloudStorageInfo, refreshing it through subscribeSync once an hour has passed. Asynchronous
 * calls report through OnResultListener instead of throwing, including network and token failures
 * found before any request. setContext must be called first, since the network checks and CloudApi
 * both use the stored context.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper;

import android.content.Context;
import android.text.TextUtils;

import com.obtazo.android.biu.backendapi.backupapiwrapper.account.CloudAccount;
import com.obtazo.android.biu.backendapi.backupapiwrapper.account.CloudStorageInfo;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.CloudStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.HardwareUtils;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.listeners.OnProgressListener;
import com.obtazo.android.biu.core.backupcore.listeners.OnResultListener;
import com.obtazo.android.biu.core.networkmonitor.NetworkMonitor;
import com.obtazo.android.cloudapis.BackendCallback;
import com.obtazo.android.cloudapis.BackendToken;
import com.obtazo.android.cloudapis.CloudApi;
import com.obtazo.android.cloudapis.exception.BackendException;
import com.obtazo.android.cloudapis.model.base.BackendResponse;
import com.obtazo.android.cloudapis.model.base.CountInfo;
import com.obtazo.android.cloudapis.model.base.FileInfo;
import com.obtazo.android.cloudapis.model.base.RegisterInfo;
import com.obtazo.android.cloudapis.model.base.SubscriptionInfo;
import com.obtazo.android.cloudapis.model.base.Token;
import com.obtazo.android.cloudapis.utils.BackendTimeUtils;
import com.obtazo.android.cloudapis.utils.ProgressListener;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import retrofit.client.Response;

public class BackupClient {
    /**
     * Passed to CloudApi.setTimeout in the constructor; CloudApi decides the unit.
     */
    private final static int TIMEOUT = 30;
    /**
     * Age of CloudStorageInfo after which checkPogoStorageInfo refreshes it: 60 * 60 * 1000 =
     * 3,600,000 ms.
     */
    private final static long REFRESH_TIME_INTREVAL = 60 * 60 * 1000; // one hour
    private CloudApi mCloudApi = null;
    private Context mContext = null;

    /**
     * Configures the CloudApi obtained from getInstance, so any settings it shares with other
     * users of that object apply to them too.
     */
    public BackupClient() {
        mCloudApi = CloudApi.getInstance();
        mCloudApi.setTimeout(TIMEOUT);
        mCloudApi.setNcsAuthEndpoint(System.getProperty("cloud.auth.url", "https://api.cloud-backup.example"));
    }

    /**
     * Must run before any network check, since NetworkMonitor reads mContext; the same context is
     * forwarded to CloudApi.
     */
    public void setContext(Context context) {
        mContext = context;
        mCloudApi.setContext(mContext);
    }

    public void cancel(Context context) {

    }

    /**
     * Forwards the flag to CloudApi.setCancel; this class keeps no cancel state of its own.
     */
    public void setInterrupt(boolean interrupt) {
        mCloudApi.setCancel(interrupt);
    }

    public void setNcsAuthToken(BackendToken token) {
        mCloudApi.setNcsAuthToken(token);
    }

    /**
     * A missing network is reported to the listener synchronously and no request is made. On
     * success the listener receives a null message, where the other async calls pass an empty
     * string.
     */
    public void registerAsync(final String email, final String fullName, final String password, final OnResultListener l) {
        if (!this.isNetworkConnected(l)) {
            return;
        }
        mCloudApi.registerAsync(email, fullName, password, true, new BackendCallback<BackendResponse<Object, RegisterInfo>>() {
            @Override
            public void success(BackendResponse<Object, RegisterInfo> objectRegisterInfoBackendResponse, Response response) {
                if (null != l) {
                    l.onResult(true, null, null, null);
                }
            }

            @Override
            public void failure(BackendException error) {
                if (null != l) {
                    l.onResult(false, null, new BIUException(error), "");
                }
            }
        });
    }

    /**
     * Needs only the network, not a stored token, since this call produces the token; the returned
     * data is wrapped in a BackendToken along with this device's name sent to the server.
     */
    public BackendToken authorizeSync(final String email, final String password) throws BIUException {
        NetworkMonitor.checkNetworkConnection_Cloud(false, mContext);
        try {
            BackendResponse<Object, Token> response = mCloudApi.authorizeSync(email, password, HardwareUtils.getDeviceName());
            return new BackendToken(response.getData());
        } catch (BackendException e) {
            throw new BIUException(e);
        }
    }

    /**
     * Needs a valid token and returns fresh subscription data. checkPogoStorageInfo uses it to
     * refresh stale info, so it also runs in the middle of file calls.
     */
    public CloudStorageInfo subscribeSync() throws BIUException {
        NetworkMonitor.checkNetworkConnection_Cloud(false, mContext);
        checkAccountAccessToken();
        try {
            BackendResponse<Object, SubscriptionInfo> response = mCloudApi.subScribeSync();
            return new CloudStorageInfo(response.getData());
        } catch (BackendException e) {
            throw new BIUException(e);
        }
    }

    /**
     * Network and token problems are both delivered through the listener rather than thrown, so
     * callers handle every failure in one place.
     */
    public void revokeAsync(final OnResultListener l) {
        if (!this.isNetworkConnected(l)) {
            return;
        }
        try {
            checkAccountAccessToken();
        } catch (BIUException e) {
            if (null != l) {
                l.onResult(false, null, e, "");
            }
            return;
        }
        mCloudApi.revokeAsync(new BackendCallback<BackendResponse<Object, Object>>() {
            @Override
            public void success(BackendResponse<Object, Object> objectObjectBackendResponse, Response response) {
                if (null != l) {
                    l.onResult(true, null, null, "");
                }
            }

            @Override
            public void failure(BackendException error) {
                if (null != l) {
                    l.onResult(false, null, new BIUException(error), "");
                }
            }
        });
    }

    public void changePasswordAsync(final String oldPassword, final String newPassword, final String email, final OnResultListener l) {
        if (!this.isNetworkConnected(l)) {
            return;
        }

        try {
            checkAccountAccessToken();
        } catch (BIUException e) {
            if (null != l) {
                l.onResult(false, null, e, "");
            }
            return;
        }

        mCloudApi.changePasswordAsync(oldPassword, newPassword, email, new BackendCallback<BackendResponse<Object, Object>>() {
            @Override
            public void success(BackendResponse<Object, Object> objectObjectBackendResponse, Response response) {
                if (null != l) {
                    l.onResult(true, null, null, "");
                }
            }

            @Override
            public void failure(BackendException error) {
                if (null != l) {
                    l.onResult(false, null, new BIUException(error), "");
                }
            }
        });
    }

    public void renewPasswordAsync(String email, final OnResultListener l) {
        if (!this.isNetworkConnected(l)) {
            return;
        }
        mCloudApi.renewPasswordAsync(email, new BackendCallback<BackendResponse<Object, Object>>() {
            @Override
            public void success(BackendResponse<Object, Object> objectObjectBackendResponse, Response response) {
                if (null != l) {
                    l.onResult(true, null, null, "");
                }
            }

            @Override
            public void failure(BackendException error) {
                if (null != l) {
                    l.onResult(false, null, new BIUException(error), "");
                }
            }

        });

    }

    /**
     * Returns null when CloudApi gives back no response, so callers must treat null as not found
     * rather than as an error.
     */
    public FileInfo searchFileByIdSync(CloudStorageInfo info, String matchId, String parentId) throws BIUException {
        NetworkMonitor.checkNetworkConnection_Cloud(isConnectOnlyWifi(mContext), mContext);
        checkAccountAccessToken();
        checkPogoStorageInfo(info);
        try {
            BackendResponse<Object, FileInfo> response = mCloudApi.searchFileByIdSync(matchId, parentId);
            FileInfo fileInfo = null;
            if (null != response) {
                fileInfo = response.getData();
            }
            return fileInfo;
        } catch (BackendException e) {
            throw new BIUException(e);
        }
    }

    public FileInfo searchFileByNameSync(CloudStorageInfo info, String query, String parentId) throws BIUException {
        NetworkMonitor.checkNetworkConnection_Cloud(isConnectOnlyWifi(mContext), mContext);
        checkAccountAccessToken();
        checkPogoStorageInfo(info);
        try {
            BackendResponse<Object, FileInfo> response = mCloudApi.searchFileByNameSync(query, parentId);
            FileInfo fileInfo = null;
            if (null != response) {
                fileInfo = response.getData();
            }
            return fileInfo;
        } catch (BackendException e) {
            throw new BIUException(e);
        }
    }

    /**
     * Only the file list is returned; the CountInfo part of the response is dropped, and a missing
     * response yields null.
     */
    public List<FileInfo> listFilesSync(CloudStorageInfo info, String parentId, Integer page, Integer perpage, boolean hidden, String sortBy, String sortOrder) throws BIUException {
        NetworkMonitor.checkNetworkConnection_Cloud(isConnectOnlyWifi(mContext), mContext);
        checkAccountAccessToken();
        checkPogoStorageInfo(info);
        try {
            BackendResponse<CountInfo, List<FileInfo>> response = mCloudApi.listFilesSync(parentId, page, perpage, hidden, sortBy, sortOrder);
            List<FileInfo> fileInfoList = null;
            if (null != response) {
                fileInfoList = response.getData();
            }
            return fileInfoList;
        } catch (BackendException e) {
            throw new BIUException(e);
        }
    }

    /**
     * Creation and modification times in milliseconds are converted to date strings by
     * BackendTimeUtils, while lastModified is passed through as a raw number.
     */
    public FileInfo createFileSync(CloudStorageInfo info, String parentId, String file, Long lastModified, boolean isDirectory, long createTime, long modifiedTime, Boolean override) throws BIUException {
        NetworkMonitor.checkNetworkConnection_Cloud(isConnectOnlyWifi(mContext), mContext);
        checkAccountAccessToken();
        checkPogoStorageInfo(info);
        try {
            String newCreateTime = BackendTimeUtils.getDateString(createTime);
            String newModifiedTime = BackendTimeUtils.getDateString(modifiedTime);
            BackendResponse<Object, FileInfo> response = mCloudApi.createFileSync(parentId, isDirectory, file, null, newCreateTime, newModifiedTime, lastModified, override);
            FileInfo newFile = null;
            if (null != response) {
                newFile = response.getData();
            }
            return newFile;
        } catch (BackendException e) {
            throw new BIUException(e);
        }
    }

    /**
     * Success means only that CloudApi returned a non-null response.
     */
    public boolean removeFileSync(CloudStorageInfo info, String fileId, boolean isDirectory) throws BIUException {
        NetworkMonitor.checkNetworkConnection_Cloud(isConnectOnlyWifi(mContext), mContext);
        checkAccountAccessToken();
        checkPogoStorageInfo(info);
        try {
            BackendResponse<Object, Object> response = mCloudApi.deleteFileSync(fileId);
            return null != response;
        } catch (BackendException e) {
            throw new BIUException(e);
        }
    }

    public BackendResponse<Object, FileInfo> moveFileSync(CloudStorageInfo info, String id, String from, String to) throws BIUException {
        NetworkMonitor.checkNetworkConnection_Cloud(isConnectOnlyWifi(mContext), mContext);
        checkAccountAccessToken();
        checkPogoStorageInfo(info);
        try {
            return mCloudApi.moveFileSync(id, from, to);
        } catch (BackendException e) {
            throw new BIUException(e);
        }
    }

    /**
     * The total is taken from the local file once, before the upload starts, and a null file
     * counts as 0 bytes. Example: for a 1,048,576-byte file, the listener gets (524288, 1048576)
     * halfway through.
     */
    public boolean uploadDataSync(CloudStorageInfo info, String id, File localFile, String fileName, final OnProgressListener l) throws BIUException {
        NetworkMonitor.checkNetworkConnection_Cloud(isConnectOnlyWifi(mContext), mContext);
        checkAccountAccessToken();
        checkPogoStorageInfo(info);
        final long fileSize = localFile == null ? 0L : localFile.length();
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onProgress(long transferedBytes) {
                if (null != l) {
                    l.onProgress(transferedBytes, fileSize);
                }
            }
        };
        try {
            BackendResponse<Object, Object> response = mCloudApi.uploadFileSync(id, localFile, fileName, progressListener);
            return null != response;
        } catch (BackendException e) {
            throw new BIUException(e);
        }
    }

    /**
     * Unlike upload, the total length comes from the caller. The method returns true whenever
     * CloudApi throws no BackendException.
     */
    public boolean downloadFileSync(CloudStorageInfo info, final long totalLen, String id, File localFile, final OnProgressListener l) throws BIUException {
        NetworkMonitor.checkNetworkConnection_Cloud(isConnectOnlyWifi(mContext), mContext);
        checkAccountAccessToken();
        checkPogoStorageInfo(info);
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void onProgress(long transferedBytes) {
                if (null != l) {
                    l.onProgress(transferedBytes, totalLen);
                }
            }
        };
        try {
            mCloudApi.downloadFileSync(id, localFile, progressListener);
            return true;
        } catch (BackendException e) {
            throw new BIUException(e);
        }
    }

    /**
     * Protected so a subclass can change the Wi-Fi-only rule for file operations.
     */
    protected boolean isConnectOnlyWifi(Context context) {
        return NetworkMonitor.isConnectOnlyWifi(context);
    }

    /**
     * True when at least interval ms have passed since timeInMillis. Example: a refresh at 1,000
     * and now 3,601,000 give 3,600,000 >= 3,600,000, so true; a refresh date of 0 always counts as
     * exceeded.
     */
    private boolean isExceedInterval(long timeInMillis, long interval) {
        long nowTime = Calendar.getInstance().getTimeInMillis();
        return (nowTime - timeInMillis) >= interval;
    }

    /**
     * Always checks without the Wi-Fi-only restriction, and on failure notifies the listener
     * before returning false.
     */
    boolean isNetworkConnected(OnResultListener l) {
        try {
            NetworkMonitor.checkNetworkConnection_Cloud(false, mContext);
        } catch (BIUException e) {
            if (null != l) {
                l.onResult(false, null, e, "");
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the current account from the cloud storage held by StorageService; having no account
     * at all raises the same BIUException as an invalid token.
     */
    private BackendToken getAccountAccessToken() throws BIUException {
        CloudStorage cloudStorage = (CloudStorage) StorageService.getInstance().getStorage(StorageType.CLOUD_POGO);
        CloudAccount account = (CloudAccount) cloudStorage.getCurrentAccount();
        if (null == account) {
            throw new BIUException(204, 15006);
        }
        return account.getAccessToken();
    }

    private void checkAccountAccessToken() throws BIUException {
        BackendToken token = getAccountAccessToken();
        // A token counts as valid only when it exists and both its type and its value are
        // non-empty.
        if (null == token || TextUtils.isEmpty(token.mType) || TextUtils.isEmpty(token.mValue)) {
            throw new BIUException(204, 15006);
        }
    }

    /**
     * Rejects null info. Stale info is refreshed in place with copy, so every holder of this
     * object sees the new data. The refresh calls subscribeSync, which repeats the network and
     * token checks.
     */
    private void checkPogoStorageInfo(CloudStorageInfo info) throws BIUException {
        if (null == info) {
            throw new BIUException(204, 15006);
        }
        boolean isExceed = isExceedInterval(info.mLastRefreshDate, REFRESH_TIME_INTREVAL);
        if (isExceed) {
            info.copy(subscribeSync());
        }
    }
}
