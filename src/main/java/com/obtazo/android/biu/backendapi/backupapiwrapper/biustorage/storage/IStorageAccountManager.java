package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage;

import com.obtazo.android.biu.backendapi.backupapiwrapper.account.IAccount;
import com.obtazo.android.biu.core.backupcore.listeners.OnResultListener;

/**
 * Current-account lookup, creation and removal return directly. Registering and password reset are
 * async, so their outcome arrives only through the OnResultListener, never as a return value.
 */
public interface IStorageAccountManager {

 /**
  * Get current account.
  *
  * @return IAccount object
  */
 public IAccount getCurrentAccount();

 /**
  * Create an account.
  *
  * @param email: account user name
  * @return IAccount object
  */
 public IAccount createAccount(String email);

 /**
  * Remove current account.
  */
 public void removeCurrentAccount();

 /**
  * Start an async task to register Pogoplug account.
  *
  * @param accountName: account user name
  * @param accountPassword: account password
  * @param listener: An object to listen for job result
  */
 public void registerAccount(String accountName, String accountPassword, OnResultListener listener);

 /**
  * Start an async task to reset account password.
  *
  * @param accountName: account user name
  * @param listener: An object to listen for job result
  */
 public void resetAccountPassword(String accountName, OnResultListener listener);
}
