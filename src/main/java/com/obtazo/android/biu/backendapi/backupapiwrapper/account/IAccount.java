/*
 * Declares what a storage account offers: its type, web client address, storage space and email,
 * plus login, logout, password change and storage refresh, which report their outcome through an
 * OnResultListener.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.account;

import android.content.Context;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageSpace;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.core.backupcore.listeners.OnResultListener;

public interface IAccount {

    public StorageType getStorageType();

    public String getWebClientURL();

    public StorageSpace getStoageSpace();

    String getEmail();

    void setContext(Context context);

    /**
     * Logs in to the cloud service with the given password.
     * @param password
     * @param callback
     */
    void login(String password, OnResultListener callback);

    /**
     * In the cloud implementation this answers from local token state without contacting the
     * server.
     */
    boolean isLoggedIn();

    void logout(OnResultListener callback);

    void changePassword(String oldPassword, String newPassword, OnResultListener callback);

    void refreshStorageInfo(OnResultListener callback);
}
