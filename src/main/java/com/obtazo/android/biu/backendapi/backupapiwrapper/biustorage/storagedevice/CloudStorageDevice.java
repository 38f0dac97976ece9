/*
 * Cloud-backed storage device that offers both base-class constructors and reports a fixed folder
 * name as its parent path.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice;

import android.content.Context;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.IStorageFile;
import com.obtazo.android.biu.common.exception.BIUException;

/**
 *  Cloud Storage Device 
 */
public class CloudStorageDevice extends BaseStorageDevice {

	public CloudStorageDevice(IStorageFile deviceFile, String phoneID,
			Context context) throws BIUException {
		super(deviceFile, phoneID, context);
	}

	public CloudStorageDevice(IStorageFile deviceFile, IStorageFile phoneIDFile,
			Context context) throws BIUException {
		super(deviceFile, phoneIDFile, context);
	}

	/**
	 * A constant string literal, not derived from the device file.
	 */
	@Override
	public String getParentPath() {
		return "Nero BackItUp Device Backup";
	}
	
	
}
