/*
 * Storage device offering only the constructor that creates the phone ID and ".nomedia" files, and
 * reporting a null parent path.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice;

import android.content.Context;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.IStorageFile;
import com.obtazo.android.biu.common.exception.BIUException;

/**
 *  PC Storage Device 
 */
public class PCStorageDevice extends BaseStorageDevice {

	public PCStorageDevice(IStorageFile deviceFile, String phoneID,Context context) throws BIUException {
		super(deviceFile, phoneID, context);
	}

	@Override
	public String getParentPath() {
		return null;
	}
	
}
