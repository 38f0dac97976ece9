/*
 * Tracks the progress of one handler run over a list of sources, keeping counts and byte totals at
 * the job, source and file levels. The job constructor fills the totals from the source list. The
 * set* methods then look up a SourceStateInfo by type and update the file, the source and the job
 * together. sendProgressMessage sends a clone through a ResultReceiver, so the receiver gets a
 * copy taken at that moment.
 */
package com.obtazo.android.biu.core.backupcore.listeners;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.CommonDefinitions;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationType;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import java.util.ArrayList;

public class HandlerStateInfo extends StateInfoBase{
	
	private static final long serialVersionUID = 1L;

	// the total source items number
	public long mTotalNum;
	
	public OperationType mAction;
	    
	// the finished source items number
	public long mCurrentNum;
	            
	/**
	 * Holds the caller's list by reference; the constructor does not copy it. getSourceInfo
	 * searches it in order.
	 */
	public ArrayList<SourceStateInfo>            mSourceInfos;
	
	/**
	 * Points at an element of mSourceInfos, so changes made through getSourceInfo also show
	 * through this field.
	 */
	public SourceStateInfo mCurrentSourceInfo;
	
	public StorageType mStorageType;
	
    /**
     * A null info sends nothing. The clone is what gets serialized, so later changes to this
     * object do not alter the bundle that was sent.
     */
    public static void sendProgressMessage(ResultReceiver biuProgressReceiver, HandlerStateInfo info)  {
        if (null != info) {
            Bundle b = new Bundle();
            b.putSerializable(CommonDefinitions.KEY_STATUS, info.clone());
            
            if (biuProgressReceiver != null) {
                // result code 1 marks a progress update
                biuProgressReceiver.send(1, b);
            }
        }
    }
	
	public HandlerStateInfo() {
	}
	
	/**
	 * Example: sources of 100 and 250 bytes give mTotalNum 2, mTotalSize 350, and the first source
	 * as current. A null or empty list leaves both totals at 0 and the current source null.
	 */
	public HandlerStateInfo(StorageType storageType, OperationType action, ArrayList<SourceStateInfo> sourceInfos){
		this.mAction = action;
		this.mState = OperationState.STATUS_BACKUPNOW;
		this.mStorageType = storageType;
		this.mSourceInfos = sourceInfos;
		if(this.mSourceInfos != null && this.mSourceInfos.size() > 0) {
			this.mCurrentSourceInfo = this.mSourceInfos.get(0);
			this.mTotalNum = this.mSourceInfos.size();
			this.mTotalSize = getTotalSize();
		}
		this.mCurrentSize = 0;
		this.mCurrentNum = 0;
	}
	
	/**
	 * get all source types
	 */
	 public ArrayList<String> getAllSourceTypes() {

		 // Returns null rather than an empty list when there are no sources. Otherwise it returns
		 // one description per source, in list order, whatever each source's state.
		 if ((this.mSourceInfos != null) && (!this.mSourceInfos.isEmpty())) {
			 ArrayList<String> finishedSourceTypes = new ArrayList<String>();
			 for (SourceStateInfo sourceState : this.mSourceInfos) {
				 finishedSourceTypes.add(sourceState.mType.getDescription());
	         }
	         return finishedSourceTypes;
	     }
	        
		 return null; 		 
	 }
	 
	  /**
     * set job started info
     * @hide
     */
    public void setJobStartedInfo(){
    	this.mState = OperationState.STATUS_RUNNING;
    }
    
	/**
     * set handler succeeded info
     * @hide
     */
    public void setHandlerTransferSucceededInfo(){
    	this.mState = OperationState.STATUS_SUCCESS;
    }
    
    /**
    * set handler failed info
    * @hide
    */
   public void setHandlerTransferFailedInfo(BIUException exception) {
	   // Error codes are copied only for a non-null exception; otherwise the codes from earlier
	   // stay in place.
	   this.mState = OperationState.STATUS_PENDING;
       if (null != exception) {
           this.mErrorCode = exception.getErrorCode();
           this.mDetailedErrorCode = exception.getDetailedErrorCode();
       }
   }

   /**
     * set logout state
     * @hide
     */
    public void setHandlerTransferLogoutInfo() {
        // Sets the same PENDING state as a failure, but with a fixed pair of error codes instead
        // of codes taken from an exception.
        this.mState = OperationState.STATUS_PENDING;
        this.mErrorCode = 204;
        this.mDetailedErrorCode = 15006;
    }

    /**
    * set handler canceled info
    * @hide
    */
   public void setHandlerTransferCanceledInfo() {
       this.mState = OperationState.STATUS_ABORTED;
   }
	
	/**
	**	set source transfer started info
	**/
    public void setSoruceTransferStartedInfo(SourceType sourceType){
		// sourceType must be present in mSourceInfos, because a null lookup result is dereferenced
		// on the next line.
		SourceStateInfo sourceInfo = getSourceInfo(sourceType);
		sourceInfo.mCurrentSize = 0;
        sourceInfo.mState = OperationState.STATUS_RUNNING;
        mCurrentSourceInfo = sourceInfo;
	}
	
	/**
	**	set source transfer succeeded info
	**/
	public void setSoruceTransferSucceededInfo(SourceType sourceType){
		SourceStateInfo sourceInfo = getSourceInfo(sourceType);
		// Adds only the bytes the per-file updates have not yet counted. Example: a 300-byte
		// source with 120 bytes already reported raises the job's mCurrentSize by 180.
		this.mCurrentSize += sourceInfo.mTotalSize - sourceInfo.mCurrentSize;
		sourceInfo.mCurrentSize = sourceInfo.mTotalSize;
        sourceInfo.mState = OperationState.STATUS_SUCCESS;
        this.mCurrentNum ++;
		
	}
	
	/**
	**	set source transfer failed info
	**/
	public void setSourceTransferFailedInfo(SourceType sourceType, BIUException exception){
		// The source lookup is null-checked, but exception is not, so it must be non-null. The job
		// becomes PENDING even when no source matches.
		SourceStateInfo sourceInfo = getSourceInfo(sourceType);
		if (sourceInfo != null) {
	        sourceInfo.mState = OperationState.STATUS_PENDING;
	        sourceInfo.mErrorCode = exception.getErrorCode();
	        sourceInfo.mDetailedErrorCode = exception.getDetailedErrorCode();
		}
        
        this.mState = OperationState.STATUS_PENDING;
        this.mErrorCode = exception.getErrorCode();
        this.mDetailedErrorCode = exception.getDetailedErrorCode();
	}


    /**
    **  set file transfer succeeded info
    **/
    public void setFileTransferSucceededInfo(SourceType sourceType, int fileCount, long currentNum) {
        // currentNum replaces the source's count rather than adding to it. The file's full size
        // goes into both the source and the job total, so reporting the same file twice counts it
        // twice.
        SourceStateInfo sourceInfo = getSourceInfo(sourceType);
        FileStateInfo fileInfo = sourceInfo.getFileInfo(fileCount);
       
        fileInfo.mCurrentSize = fileInfo.mTotalSize;
        fileInfo.mState = OperationState.STATUS_SUCCESS;

        sourceInfo.mCurrentFileInfo = fileInfo;
        sourceInfo.mCurrentNum = currentNum;
        sourceInfo.mCurrentSize += fileInfo.mTotalSize;

        this.mCurrentSize += fileInfo.mTotalSize;
    }

    /**
    **  set file transfer failed info
    **/
    public void setFileTransferFailedInfo(SourceType sourceType, int fileCount, BIUException exception) {
        // Moves the file, the source and the job all to PENDING with the same codes. exception
        // must be non-null.
        SourceStateInfo sourceInfo = getSourceInfo(sourceType);
        FileStateInfo fileInfo = sourceInfo.getFileInfo(fileCount);
    
        fileInfo.mState = OperationState.STATUS_PENDING;
        fileInfo.mErrorCode = exception.getErrorCode();
        fileInfo.mDetailedErrorCode = exception.getDetailedErrorCode();
        
        sourceInfo.mCurrentFileInfo = fileInfo;
        
        sourceInfo.mState = OperationState.STATUS_PENDING;
        sourceInfo.mErrorCode = exception.getErrorCode();
        sourceInfo.mDetailedErrorCode = exception.getDetailedErrorCode();
        
        this.mState = OperationState.STATUS_PENDING;
        this.mErrorCode = exception.getErrorCode();
        this.mDetailedErrorCode = exception.getDetailedErrorCode();
    }

	/**
	 * In the copy, mCurrentSourceInfo is cloned separately from the list, so it is no longer the
	 * same object as its matching entry in the copied mSourceInfos.
	 */
	@Override
	public HandlerStateInfo clone() {
		HandlerStateInfo info = new HandlerStateInfo();
		info.mCurrentSize = this.mCurrentSize;
		info.mTotalSize = this.mTotalSize;
		info.mState = this.mState;
		info.mErrorCode = this.mErrorCode;
		info.mDetailedErrorCode = this.mDetailedErrorCode;
		info.mDate = this.mDate;
		info.mAction = this.mAction;
		info.mStorageType = this.mStorageType;
		info.mCurrentNum = this.mCurrentNum;
		info.mTotalNum = this.mTotalNum;
		
		if (this.mCurrentSourceInfo != null) {
			info.mCurrentSourceInfo = this.mCurrentSourceInfo.clone();
		}
		if (this.mSourceInfos != null && this.mSourceInfos.size() > 0) {
			ArrayList<SourceStateInfo> sourceInfos = new ArrayList<SourceStateInfo>();
			for (SourceStateInfo sourceInfo : this.mSourceInfos) {
				sourceInfos.add(sourceInfo.clone());
			}
			info.mSourceInfos = sourceInfos;
		}
		return info ;
	}

	/**
	 * get all succeeded source types
	 */
	 public ArrayList<SourceType> getFinishedSourceTypes() {

		 // Returns null when there are no sources, and an empty list when none has reached
		 // STATUS_SUCCESS.
		 if ((this.mSourceInfos != null) && (!this.mSourceInfos.isEmpty())) {
			 ArrayList<SourceType> finishedSourceTypes = new ArrayList<SourceType>();
			 for (SourceStateInfo sourceState : this.mSourceInfos) {
            	if (sourceState.mState == OperationState.STATUS_SUCCESS) {
            		finishedSourceTypes.add(sourceState.mType);
            	}
	         }
	         return finishedSourceTypes;
	     }
	        
		 return null; 		 
	 }
	 
	
	 /**
	  * get source by source type
	  */
	  public SourceStateInfo getSourceInfo(SourceType sourceType) {
	        
		  // Compares types with ==, and the first match wins, so a later duplicate type is never
		  // returned.
		  if ((this.mSourceInfos != null) && (!this.mSourceInfos.isEmpty())) {
	            
			  for (SourceStateInfo sourceState : this.mSourceInfos) {
	            	if (sourceState.mType == sourceType) {
	            		return sourceState;
	            	}
				}
		  }
	           
		  return null;
	  }
	  
	  /**
	   * get total size of all source
	   */
	  private long getTotalSize() {
		  
		  // Runs only from the constructor, so later changes to a source's mTotalSize do not
		  // update the job's mTotalSize.
		  long totalSize = 0;
		  if ((this.mSourceInfos != null) && (!this.mSourceInfos.isEmpty())) {
			  for (SourceStateInfo sourceState : this.mSourceInfos) {
		           totalSize += sourceState.mTotalSize;
			  }
		  }
		  
		  return totalSize;
	  }
}
