/*
 * Represents the signed-in user of the cloud service, holding the email, the backend access token
 * and the last known storage space. login and refreshStorageInfo each start a new thread for the
 * blocking BackupClient calls. That thread pushes the subscription result into the shared
 * CloudStorage taken from StorageService and persists the token and space through
 * PreferenceAccount. logout, changePassword, refreshStorageInfo and getStorageInfoSync need a
 * token whose type and value are both non-empty; without one they report BIUException(204, 15006)
 * and make no server call. setContext must be called before the preference and broadcast methods,
 * because they all use mContext.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.account;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.obtazo.android.biu.backendapi.backupapiwrapper.BackupClient;
import com.obtazo.android.biu.backendapi.backupapiwrapper.CloudRequestURIs;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.CloudStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageSpace;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.CommonDefinitions;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.listeners.OnResultListener;
import com.obtazo.android.cloudapis.BackendToken;

import org.json.JSONObject;

public class CloudAccount implements IAccount {

    private BackendToken mAccessToken;
    private String mEmail = null;
    private StorageSpace mStorageSpace;
    private Context mContext;
    private BackupClient mBackupClient;
    /**
     * Serialises the setters, which are called from the worker threads started by login and
     * refreshStorageInfo; the getters and isLoggedIn read the fields without taking this lock.
     */
    private final Object mLock = new Object();

    public CloudAccount(String email, BackupClient backupClient) {
        mEmail = email;
        mBackupClient = backupClient;
        mStorageSpace = getStorageSpaceFromPreference();
    }

    public BackendToken getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(BackendToken token) {
        synchronized (mLock) {
            mAccessToken = token;
        }
    }

    @Override
    public StorageType getStorageType() {
        return StorageType.CLOUD_POGO;
    }

    @Override
    public String getWebClientURL() {
        return CloudRequestURIs.GO_URL;
    }

    @Override
    public StorageSpace getStoageSpace() {
        return mStorageSpace;
    }

    public void setStorageSpace(StorageSpace space) {
        synchronized (mLock) {
            mStorageSpace = space;
        }
    }

    @Override
    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        synchronized (mLock) {
            mEmail = email;
        }
    }

    @Override
    public void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void login(final String password, final OnResultListener callback) {
        if (TextUtils.isEmpty(password)) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                // Looper.prepare throws if the thread already has a looper, hence the check first.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                try {
                    // A blocking call. A null token ends the thread without calling the callback,
                    // while a BIUException goes to the catch below.
                    BackendToken token = mBackupClient.authorizeSync(mEmail, password);
                    if (token != null){
                        setAccessToken(token);
                        // The token is saved before the subscription step. If subscribeSync then
                        // throws, the callback reports failure even though the login is already
                        // stored.
                        saveAccountInfoToPreference(mEmail, mAccessToken);
                        sendAccountLoggedInBroadCast(CommonDefinitions.KEY_ACTION_LOGIN, null, null);

                        // A null subscription result skips the storage update, but the callback
                        // below still reports success.
                        CloudStorageInfo storageInfo = mBackupClient.subscribeSync();
                        if (storageInfo != null){
                            ((CloudStorage)StorageService.getInstance().getStorage(StorageType.CLOUD_POGO)).setStorageInfo(storageInfo);
                            // Space is replaced only when the subscription reports one; otherwise
                            // the previous value is kept.
                            if (storageInfo.mSpace != null){
                                setStorageSpace(storageInfo.mSpace);
                                saveStorageSpaceToPreference(mStorageSpace);
                            }
                        }
                        if (callback != null) {
                            callback.onResult(true, null, null, null);
                        }
                    }
                } catch (BIUException e) {
                    if (callback != null) {
                        callback.onResult(false, null, e, null);
                    }
                }
            }
        }).start();
    }

    @Override
    public boolean isLoggedIn() {
        if (mAccessToken == null) {
            return false;
        }
        // Logged in means the type and value of the token are both non-empty; a token object on
        // its own is not enough.
        return !(TextUtils.isEmpty(mAccessToken.mType) || TextUtils.isEmpty(mAccessToken.mValue));
    }

    @Override
    public void logout(final OnResultListener callback) {
        if (mAccessToken == null || TextUtils.isEmpty(mAccessToken.mType) || TextUtils.isEmpty(mAccessToken.mValue)) {
            if (callback != null) {
                callback.onResult(false, null, new BIUException(204, 15006), null);
            }
            return;
        }
        // Local state is cleared inside the revoke callback whatever the outcome: ok and exception
        // are not checked, and the caller is always told the logout succeeded.
        mBackupClient.revokeAsync(new OnResultListener() {
            @Override
            public void onResult(boolean ok, JSONObject result, BIUException exception, String status) {
                clearAccountInfoFromPreference();
                clearStorageSpaceFromPreference();

                // The in-memory token and the cloud storage info are cleared after the persisted
                // copies are removed.
                setAccessToken(null);
                CloudStorage storage = (CloudStorage)StorageService.getInstance().getStorage(StorageType.CLOUD_POGO);
                storage.setStorageInfo(null);

                if (callback != null) {
                    callback.onResult(true, null, null, null);
                }

                // Pending cloud operations are cancelled only after the caller has been notified.
                storage.cancelAllOperations();
            }
        });
    }

    @Override
    public void changePassword(String oldPassword, String newPassword, OnResultListener listener) {
        if (mAccessToken == null || TextUtils.isEmpty(mAccessToken.mType) || TextUtils.isEmpty(mAccessToken.mValue)) {
            if (listener != null) {
                listener.onResult(false, null, new BIUException(204, 15006), null);
            }
            return;
        }
        // Delegates completely: the listener receives the client's result as is, and this method
        // does not touch the stored token.
        mBackupClient.changePasswordAsync(mEmail, oldPassword, newPassword, listener);
    }

    @Override
    public void refreshStorageInfo(final OnResultListener callback) {
        if (mAccessToken == null || TextUtils.isEmpty(mAccessToken.mType) || TextUtils.isEmpty(mAccessToken.mValue)) {
            if (callback != null) {
                callback.onResult(false, null, new BIUException(204, 15006), null);
            }
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                try {
                    CloudStorageInfo storageInfo = mBackupClient.subscribeSync();
                    // A null result from subscribeSync ends the thread without calling the
                    // callback.
                    if (storageInfo != null){
                        ((CloudStorage)StorageService.getInstance().getStorage(StorageType.CLOUD_POGO)).setStorageInfo(storageInfo);

                        // The space is taken without the null check that login applies.
                        setStorageSpace(storageInfo.mSpace);
                        saveStorageSpaceToPreference(mStorageSpace);

                        if (callback != null) {
                            callback.onResult(true, null, null, null);
                        }
                    }
                } catch (BIUException e) {
                    // On failure the callback gets false and a null exception, whereas login
                    // passes the exception on.
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onResult(false, null, null, null);
                    }
                }
            }
        }).start();

    }

    /**
     * Restores state from preferences and hands any restored token to the BackupClient, so later
     * client calls carry it; the fields are assigned directly, bypassing mLock.
     */
    public void getAccountInfoFromPreference() {
        mEmail = PreferenceAccount.getEmailFromPreference(mContext);
        mAccessToken = PreferenceAccount.getAccessTokenFromPreference(mContext);
        if (mAccessToken != null) {
            mBackupClient.setNcsAuthToken(mAccessToken);
        }
        mStorageSpace = PreferenceAccount.getStorageSpaceFromPreference(mContext);
    }

    /**
     * Persists the current mEmail field together with the token that was passed in.
     */
    public void saveAccountInfoToPreference(String email, BackendToken token) {
        PreferenceAccount.saveEmailToPreference(mContext, mEmail);
        PreferenceAccount.saveAccessTokenToPreference(mContext, token);
    }

    /**
     * Only clearAccessTokenFromPreference is called; nothing here clears the saved email.
     */
    public void clearAccountInfoFromPreference() {
        PreferenceAccount.clearAccessTokenFromPreference(mContext);
    }

    public StorageSpace getStorageSpaceFromPreference() {
        return PreferenceAccount.getStorageSpaceFromPreference(mContext);
    }

    public void saveStorageSpaceToPreference(StorageSpace space)  {
        PreferenceAccount.saveStorageSpaceToPreference(mContext, space);
    }

    public void clearStorageSpaceFromPreference() {
        PreferenceAccount.clearStorageSpaceFromPreference(mContext);
    }

    /**
     * The intent's action is fixed to KEY_ACTION_LOGIN, with oldValue and newValue as extras;
     * nothing is sent when no context has been set.
     */
    private void sendAccountLoggedInBroadCast(String action, String oldValue, String newValue) {

        if(mContext == null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(CommonDefinitions.KEY_ACTION_LOGIN);
        intent.putExtra("oldValue", oldValue);
        intent.putExtra("newValue", newValue);
        mContext.sendBroadcast(intent);

    }

    /**
     * Blocks the calling thread. A missing token throws instead of calling back, and a null result
     * is returned as is, leaving the stored space unchanged.
     */
    public CloudStorageInfo getStorageInfoSync() throws BIUException {
        if (mAccessToken == null || TextUtils.isEmpty(mAccessToken.mType) || TextUtils.isEmpty(mAccessToken.mValue)) {
            throw new BIUException(204, 15006);
        }

        CloudStorageInfo storageInfo = mBackupClient.subscribeSync();
        if (storageInfo != null) {
            ((CloudStorage) StorageService.getInstance().getStorage(StorageType.CLOUD_POGO)).setStorageInfo(storageInfo);

            setStorageSpace(storageInfo.mSpace);
            saveStorageSpaceToPreference(mStorageSpace);
        }

        return storageInfo;
    }
}
