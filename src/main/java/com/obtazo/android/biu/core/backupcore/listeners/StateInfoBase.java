/*
 * Shared state fields for backup progress objects: an OperationState starting as STATUS_BACKUPNOW,
 * current and total sizes, error codes and a date. setErrorInfo copies both codes from a
 * BIUException.
 */
package com.obtazo.android.biu.core.backupcore.listeners;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;

import java.io.Serializable;

public class StateInfoBase implements Serializable{
	private static final long serialVersionUID = 1L;
	public OperationState mState = OperationState.STATUS_BACKUPNOW;
	public long mCurrentSize;
	public long mTotalSize;
	public int mErrorCode;
	public int mDetailedErrorCode;
	public long mDate;
	public int mInfoFrom;
	public void setState(OperationState state)
	{
		mState = state;
	}

	public void setErrorInfo(BIUException exception)
	{
		mErrorCode = exception.getErrorCode();
		mDetailedErrorCode = exception.getDetailedErrorCode();
	}
	
	
}
