/*
 * Wraps an IStorageFile that acts as the device root and forwards most file operations to it,
 * adding a phone ID file that marks one phone's area on that device. The first constructor creates
 * that phone ID child and a ".nomedia" child under the root; the second only stores a phone ID
 * file supplied by the caller. Name, path, existence, listing and child operations come from the
 * root file. Size and modified time return 0, while renaming, setting names and copying content do
 * nothing. Subclasses supply getParentPath.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice;

import android.content.Context;
import android.text.TextUtils;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.IStorageFile;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.StorageFileFilter;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.StorageFileType;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.listeners.OnProgressListener;

import java.io.File;
import java.util.ArrayList;

/**
 *   storage device abstract class 
 */
public abstract class BaseStorageDevice implements IStorageDevice {

	
	/**
	 * Root file of the device; every delegating method below forwards to it.
	 */
	protected IStorageFile mDeviceFile;
	/**
	 * Child of the root whose name is the phone ID, so getPhoneID reads the ID back from this
	 * file's name.
	 */
	protected IStorageFile mPhoneIDFile;
	protected Context mContext;
	
	public BaseStorageDevice(IStorageFile deviceFile, String phoneID, Context context) throws BIUException {
		if(deviceFile == null || TextUtils.isEmpty(phoneID)){
			// The check runs before any file is created, so a null root or an empty ID leaves the
			// device untouched.
			throw new BIUException(99, 20001);
		}
		mDeviceFile = deviceFile;
		// Created with size 0, and the returned file becomes the phone ID file.
		mPhoneIDFile = mDeviceFile.addFile(phoneID, 0);
		
		mDeviceFile.addFile(".nomedia", 0);//prevent android system to scan the file in the folder
		
		mContext = context;
	}
	
	/**
	 * Creates nothing on the device, unlike the other constructor; it only keeps the given files,
	 * so the caller must pass an existing phone ID file.
	 */
	public BaseStorageDevice(IStorageFile deviceFile, IStorageFile phoneIDFile,Context context) throws BIUException {
		if(deviceFile == null || phoneIDFile==null){
			throw new BIUException(99, 20001);
		}
		mDeviceFile = deviceFile;
		mPhoneIDFile = phoneIDFile;
		mContext = context;
	}
	
	@Override
	public IStorageFile getDeviceFile() {
		return mDeviceFile;
	}

	@Override
	public IStorageFile getPhoneIDFile() {
		return mPhoneIDFile;
	}

	@Override
	public String getPhoneID() {
		if(mPhoneIDFile==null){
			return null;
		}
		return mPhoneIDFile.getName();
	}

	@Override
	public String getDescriptionName() {
		return getName();
	}
	
	//Delegate method for IStorageFile
	@Override
	public String getName() {
		if(mDeviceFile==null){
			return "";
		}
		return mDeviceFile.getName();
	}

	/**
	 * Ignored; the device name always comes from the root file.
	 */
	@Override
	public void setName(String name) {
	}

	@Override
	public String getAbsoluteName() {
		if(mDeviceFile==null){
			return "";
		}
		return mDeviceFile.getAbsoluteName();
	}

	@Override
	public void setAbsoluteName(String absoluteName) {
	}

	@Override
	public StorageFileType getType() {
		return StorageFileType.Device;
	}

	@Override
	public long getLastModifiedTime() {
		//device doesn't have modified time
		return 0;
	}

	@Override
	public long getSize() {
		//device doesn't have size
		return 0;
	}

	/**
	 * Devices cannot be renamed, so this always reports false.
	 */
	@Override
	public boolean rename(String newName) throws BIUException {
		return false;
	}

	@Override
	public boolean exists() throws BIUException {
		if(mDeviceFile ==null){
			return false;
		}
		return mDeviceFile.exists();
	}
		
	/**
	 * The size argument is not forwarded; the child is always created with size 0.
	 */
	public IStorageFile addFile(String name, long size) throws BIUException {
		if(mDeviceFile ==null){
			throw new BIUException(99, 20001);
		}
		return mDeviceFile.addFile(name, 0);
	}
	
	public IStorageFile addFolder(String name) throws BIUException {
		if(mDeviceFile ==null){
			throw new BIUException(99, 20001);
		}
		return  mDeviceFile.addFolder(name);
	} 


	
	public boolean delete(String name, StorageFileType storageFileType) throws BIUException {
		if(mDeviceFile ==null){
			throw new BIUException(99, 20001);
		}
		return mDeviceFile.delete(name, storageFileType);
	}

	@Override
	public ArrayList<IStorageFile> list(boolean recursive, StorageFileFilter filter) throws BIUException {
		if(mDeviceFile ==null){
			throw new BIUException(99, 20001);
		}
		return mDeviceFile.list(recursive, filter);
	}
		
	public IStorageFile getChild(String name) throws BIUException {
		if(mDeviceFile ==null){
			throw new BIUException(99, 20001);
		}
		return mDeviceFile.getChild(name);
	}

	/**
	 * Both copy methods return false without reading or writing the local file.
	 */
	@Override
	public boolean copyContentFromLocal(File file, OnProgressListener listener) throws BIUException {
		return false;
	}

	@Override
	public boolean copyContentToLocal(File file, OnProgressListener listener) throws BIUException {
		return false;
	}

}
