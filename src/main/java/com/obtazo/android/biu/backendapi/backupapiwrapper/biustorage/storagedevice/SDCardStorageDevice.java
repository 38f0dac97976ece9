/*
 * SD card storage device that also keeps a StorageVolume. Volume path and description are read
 * from it, falling back to "" when it is null. The description name adds the volume description
 * only when SDCardStorage classes that description as an extra SD card volume.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice;

import android.content.Context;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.SDCardStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageVolume;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.IStorageFile;
import com.obtazo.android.biu.common.exception.BIUException;

import java.io.File;

/**
 * Android SDCard Storage Device 
 */
public class SDCardStorageDevice extends BaseStorageDevice {
	
	/**
	 * May be null; the getters below return "" in that case.
	 */
	private StorageVolume mVolumn;
	
	public SDCardStorageDevice(IStorageFile deviceFile, String phoneID, StorageVolume volumn,Context context) throws BIUException {
		super(deviceFile, phoneID, context);
		mVolumn = volumn;	
	}
	
	public String getVolumnPath(){
		if(mVolumn == null){
			return "";
		}
		return mVolumn.mPath;
	}
	
	public String getVolumnDescription() {
		if(mVolumn == null){
			return "";
		}
		return mVolumn.mDescription;
	}
	

	 /**
	  * Unlike the cloud and PC devices, the parent path comes from the root file, falling back to
	  * "" when there is no root.
	  */
	 @Override
	 public String getParentPath() {		
		if(mDeviceFile == null){
			return "";
		}
		return mDeviceFile.getParentPath();
	 }
	
	 /**
	  * Example: device name "Backup" with an extra volume described as "USB" gives "Backup/USB"
	  * where File.separator is "/", and just "Backup" for any other volume.
	  */
	 @Override
	 public String getDescriptionName() {
		 //if the volumn is extra sdcard volume, append the volumn description
		 if(SDCardStorage.isExtraSDCardVolume(getVolumnDescription(), mContext)){
			 return mDeviceFile.getName() + File.separator + getVolumnDescription();
		 }
		 //otherwise only the device name
		 return mDeviceFile.getName();
	}

		
}
