/*
 * Holds the serializable progress record for one file, built from a local File or a
 * storage-backend file. Each starts with zero bytes done, an unknown state and the file's size as
 * its total. clone copies every field into a fresh instance.
 */
package com.obtazo.android.biu.core.backupcore.listeners;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.IStorageFile;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;

import java.io.File;

public class FileStateInfo extends StateInfoBase{
	
	private static final long serialVersionUID = 1L;
	
	public String mName;
	public String mPath;
	
	public FileStateInfo(){}
	
	/**
	 * If the file does not exist, every field keeps its default, so the name and path stay null
	 * and the sizes stay 0.
	 */
	public FileStateInfo(File file) {
		if (file.exists()) {
			this.mName = file.getName();
			this.mCurrentSize = 0;
			this.mTotalSize = file.length();
			this.mState = OperationState.STATUS_UNKNOWN;
			this.mPath = file.getAbsolutePath();
		} 
	}
	
	/**
	 * A null storage file leaves the record at its defaults, the same as a missing local file in
	 * the File constructor.
	 */
	public FileStateInfo(IStorageFile file) {
		if (file != null) {
			this.mName = file.getName();
			this.mCurrentSize = 0;
			this.mTotalSize = file.getSize();
			this.mState = OperationState.STATUS_UNKNOWN;
			this.mPath = file.getAbsoluteName();
		}
	}
	

    /**
     * Copies field by field through the no-arg constructor, so any field added to this class or
     * StateInfoBase must be added here too.
     */
    @Override
    public FileStateInfo clone() {
    	FileStateInfo fileInfo = new FileStateInfo();
    	fileInfo.mCurrentSize = this.mCurrentSize;
    	fileInfo.mTotalSize = this.mTotalSize;
    	fileInfo.mState = this.mState;
    	fileInfo.mErrorCode = this.mErrorCode;
    	fileInfo.mDetailedErrorCode = this.mDetailedErrorCode;
    	fileInfo.mDate = this.mDate;
    	fileInfo.mName = this.mName;
    	fileInfo.mPath = this.mPath;
    	
    	return fileInfo;
    }

}
