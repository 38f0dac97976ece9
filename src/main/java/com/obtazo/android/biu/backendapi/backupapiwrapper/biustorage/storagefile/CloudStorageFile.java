/*
 * Represents one cloud file or folder, holding metadata copied from a backend FileInfo and
 * performing each operation through synchronous BackupClient calls. Child operations pass this
 * object's file ID as the parent, and each result is wrapped in a new CloudStorageFile that shares
 * the same CloudStorageInfo, client and context. One detailed error code is read as "not found",
 * so exists returns false and getChild returns null. Another code, raised while creating a folder,
 * falls back to a lookup by name. Uploads and downloads use the URIs captured from the FileInfo.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile;

import android.content.Context;

import com.obtazo.android.biu.backendapi.backupapiwrapper.BackupClient;
import com.obtazo.android.biu.backendapi.backupapiwrapper.account.CloudStorageInfo;
import com.obtazo.android.biu.common.FileUtils;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.listeners.OnProgressListener;
import com.obtazo.android.cloudapis.model.base.FileInfo;
import com.obtazo.android.cloudapis.model.base.Urls;
import com.obtazo.android.cloudapis.utils.BackendTimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 *   CloudStorage storage file class 
 */

public class CloudStorageFile implements IStorageFile{
	/**
	 * Backend ID of this entry; used as the parent ID whenever children are created, listed,
	 * searched or deleted.
	 */
	private String mFileID;
	/**
	 * Both URIs are null until a FileInfo with Urls is applied.
	 */
	private String mUploadUri;
	private String mDownloadUri;
	
	private String mName;
	private StorageFileType mType;
	private long mLastModifiedTime;
	private long mSize;
	
	/**
	 * Passed with the file ID when exists looks this entry up.
	 */
	private String mParentID;
	
	private CloudStorageInfo mCloudStorageInfo;
	private BackupClient mBackupClient;
	private Context mContext;
	
	
	
	public void setParentID(String pid){
		mParentID = pid;
	}
	
	public String getFileID(){
		return mFileID;
	}
	
	public String getParentID(){
		return mParentID;
	}
	
	@Override
	public long getLastModifiedTime(){
		return mLastModifiedTime;
	}
	
	public String getDownloadUri(){
		return mDownloadUri;
	}
	
	public String getUploadUri(){
		return mUploadUri;
	}
	
	/**
	 * A null fileInfo leaves the ID, name and type null and the size and time 0.
	 */
	public CloudStorageFile(CloudStorageInfo cloudStorageInfo,BackupClient backupClient,FileInfo fileInfo,Context context) throws BIUException{
		mCloudStorageInfo = cloudStorageInfo;
		mBackupClient = backupClient;
		mContext = context;
		
		if(fileInfo!=null){
			updateByFileInfo(fileInfo);
		}
	}		
	
 
	@Override
	public String getName() {
		return mName;
	}

	@Override
	public void setName(String name) {
		mName = name;
	}
	
	/**
	 * Paths are not modelled, so the absolute name equals the plain name.
	 */
	@Override
	public String getAbsoluteName() {
		return mName;
	}

	@Override
	public void setAbsoluteName(String absolutePathName) {
		//TODO: cloud storage file does not support path till now
	}
	
	@Override
	public StorageFileType getType() {
		return mType;
	}

	@Override
	public long getSize() {
		return mSize;
	}


	
	@Override
	public String getParentPath() {		
		//cloud storage file  doesn't have the relative path 
		return null;
	}

	@Override
	public boolean exists() throws BIUException{
		try{
			// Looks the entry up by its own ID and parent ID; a non-null result means it exists.
			FileInfo fileInfo  = mBackupClient.searchFileByIdSync(mCloudStorageInfo,mFileID,mParentID);
			if(fileInfo!=null){
				return true;
			}else{
				return false;
			}
		}catch(BIUException e){
			// Only this detailed code becomes false; every other failure is rethrown.
			if(e.getDetailedErrorCode()==15015){
				return false;
			}
			else{
				throw e;
			}
		}
	}
	
	
	
	@Override
	public boolean copyContentFromLocal(File file, OnProgressListener listener) throws BIUException{
		// The MIME type is derived from the local file's name only.
		String mimeType = FileUtils.getMimeType(file.getName());	
		return mBackupClient.uploadDataSync(mCloudStorageInfo, mUploadUri, file, mimeType, listener);
	}

	@Override
	public boolean copyContentToLocal(File file, OnProgressListener listener) throws BIUException{
		// Returns true whenever downloadFileSync finishes without throwing; the stored size is
		// passed along.
		mBackupClient.downloadFileSync(mCloudStorageInfo, getSize(), mDownloadUri, file, listener);
		return true;
	}

	@Override
	public  IStorageFile addFolder(String name) throws BIUException {
		FileInfo fileInfo = null;
		try{
			// Creates a directory of size 0 under this entry, using the current time for both
			// timestamps.
			fileInfo = mBackupClient.createFileSync(mCloudStorageInfo, mFileID,name, new Long(0), true, BackendTimeUtils.getCurrentTimeLong(), BackendTimeUtils.getCurrentTimeLong(), false);			
		}catch(BIUException e){ 
			// On this code the folder is looked up by name in this entry instead, and that result
			// is returned.
			if(e.getDetailedErrorCode()==15019){
				fileInfo = mBackupClient.searchFileByNameSync(mCloudStorageInfo, name, mFileID);
			}else{
				throw e;
			}
		}
		// Null when neither creation nor lookup produced a FileInfo.
		if(fileInfo!=null){
			return new CloudStorageFile(mCloudStorageInfo,mBackupClient, fileInfo,mContext);			
		}
		return null;
	}

	@Override
	public IStorageFile addFile(String name,long size) throws BIUException {
		FileInfo fileInfo = mBackupClient.createFileSync(mCloudStorageInfo, mFileID,name, size, false, BackendTimeUtils.getCurrentTimeLong(), BackendTimeUtils.getCurrentTimeLong(),true);
		if(fileInfo!=null){
			return new CloudStorageFile(mCloudStorageInfo,mBackupClient, fileInfo,mContext);			
		}
		return null;
	}


	@Override
	public boolean delete(String relativeName,StorageFileType storageFileType) throws BIUException {	
		// A child that cannot be found counts as already deleted, so the method returns true.
		IStorageFile fileToBeDeleted = getChild(relativeName);
		if(fileToBeDeleted==null){
			return true;
		}
		// Only Normal removes non-recursively; Directory, any other type and null all remove
		// recursively.
		boolean isRecursive = true;
		if(storageFileType==StorageFileType.Normal){
			isRecursive = false;
		}
		
		// The cast holds because getChild here only returns CloudStorageFile instances.
		String id = ((CloudStorageFile)fileToBeDeleted).getFileID();
		return mBackupClient.removeFileSync(mCloudStorageInfo, id, isRecursive);		
	}

	@Override
	public boolean rename(String newName) throws BIUException {
		//TODO: BIU don't support rename online file
		return false;
	}
	
	
	@Override
	public ArrayList<IStorageFile> list(boolean recursive,StorageFileFilter filter) throws BIUException {
		ArrayList<IStorageFile> listFiles = new ArrayList<IStorageFile>();
	
		
		int fetchBase = 0;
		
		// A single call with base 0 and count 0; the two null arguments are passed as they stand.
		List<FileInfo> files = mBackupClient.listFilesSync(mCloudStorageInfo,
				    mFileID, fetchBase, 0, recursive, null, null);
		
		if(files!=null && files.size() > 0){			
			for(FileInfo f:files){
				IStorageFile childFile = new CloudStorageFile(mCloudStorageInfo, mBackupClient, f,mContext);
				listFiles.add(childFile);
			}
		}
		
		// The filter is applied after wrapping and must not be null.
		return filter.filter(listFiles);
	}	
	
	@Override
	public IStorageFile getChild(String relativePathName) throws BIUException {	
		try{
			// Searches by name among this entry's children.
			FileInfo fileInfo = mBackupClient.searchFileByNameSync(mCloudStorageInfo, relativePathName, mFileID);
			if(fileInfo!=null){
				return new CloudStorageFile(mCloudStorageInfo,mBackupClient, fileInfo,mContext);
			}
		}catch(BIUException e){
			// Only the not-found code is swallowed and yields null; other errors propagate.
			if(e.getDetailedErrorCode()!=15015){
				throw e;
			}
		}
		return null;
	}
	
	/**
	 * Overwrites the cached metadata; a null FileInfo changes nothing.
	 */
	public void updateByFileInfo(FileInfo fileInfo) throws BIUException{
		if(fileInfo!=null){
			mFileID = fileInfo.getFileid();
			mParentID = fileInfo.getParentid();
			
			mName = fileInfo.getName();
			boolean isDir = fileInfo.getIs_dir();
			if(isDir){
				mType = StorageFileType.Directory;
			}else{
				mType = StorageFileType.Normal;
			}
			mSize = fileInfo.getSize();
			// The backend modification date is converted to a long by BackendTimeUtils.
			mLastModifiedTime = BackendTimeUtils.getDateLong(fileInfo.getModificationdate());
			
			Urls urls = fileInfo.getUrls();
			// Without Urls, the previous download and upload URIs are kept.
			if(urls!=null){
				mDownloadUri = urls.getDownload();
				mUploadUri = urls.getUpload();
			}
		}
	}


		
}
