package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.IStorageFile;

/**
 * interface for storage device device class , it derived from IStorageFile
 *   
 */
public interface IStorageDevice extends IStorageFile {
	
	/**
	 * get the device file
	 */
	public IStorageFile getDeviceFile();
	
	/**
	 * get the device phone id file
	 */
	public IStorageFile getPhoneIDFile();
	
	/*
	 * get the device phone id string
	 */
	public String getPhoneID();
	
	/**
	 * get the description name of the device
	 */
	public String getDescriptionName();

}
