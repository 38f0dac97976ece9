/*
 * Carries the display state of one backup or restore operation: drawable IDs, status strings, the
 * current source type and per-source items. Subclasses implement isRunning and setState to fill
 * these public fields from a HandlerStateInfo. They use the protected helpers to format the last
 * finish date, the last-result text and the source list. clone makes the copy that StateModelBase
 * hands to view listeners, so later updates to this object leave that copy's fields unchanged.
 */
package com.obtazo.android.biu.ui.backup.model;

import android.content.Context;
import android.text.TextUtils;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationType;
import com.obtazo.android.biu.core.backupcore.listeners.HandlerStateInfo;
import com.obtazo.android.biu.core.backupcore.listeners.SourceStateInfo;
import com.obtazo.android.biu.ui.backup.activity.UiUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

//this is  a data structure used to save the states of a operation
public abstract class StateItemBase {
	
	public int mRoundBtnDrawableID;
	public int mCircleDrawableID;
	
	public String mStrBackupInfo;
	public String mStrPending;
	public String mStrBackup;
	public String mStrErrorInfo;
	public String mStrLastFinishDate;		
	public String mStrLastInfo;
	

	public SourceType mCurrentSourceType;
	public boolean mIsSourceTableVisible;
	public boolean mIsAnimating;
	
	/**
	 * StateModelBase calls this before setState on every update to decide whether the operation
	 * counts as running.
	 */
	public abstract boolean isRunning(HandlerStateInfo info);	
	public abstract void setState(HandlerStateInfo info);
	
	/**
	 * clone copies this into a new list that shares the same SourceItem objects.
	 */
	public List<SourceItem> mSourceItems;
	public Context mContext;

	public StateItemBase(Context ctx) {

		mContext = ctx;
	}

	/**
	 * Leaves mContext null, so getLastInfoString and the date formatting in getLastFinishDate need
	 * a context assigned first.
	 */
	public StateItemBase() {

	}	

	/**
	 * True only for Music, Photo and Video.
	 */
	protected boolean isTypeOfFile(SourceType type){
		return (type == SourceType.Music || type == SourceType.Photo || type == SourceType.Video);
	}
	
	/**
	 * The condition groups as (STATUS_BACKUPNOW and no local backup cache) or mDate <= 0. For
	 * example, a restore state with mDate 0 still returns an empty string. A positive mDate is
	 * read by Date as milliseconds since the epoch.
	 */
	protected String getLastFinishDate(HandlerStateInfo info) {
		// if "backup client is backup now" and the storage has no backup cache
		// files, or there is no valid date, don't get the last backup date.
		if (info.mState == OperationState.STATUS_BACKUPNOW
				&& StorageService.getInstance().getCurrentStorage()
						.getLocalBackupCache() == null
				|| info.mDate <= 0) {
			return "";
		}

		Date date = new Date(info.mDate);
		return UiUtils.formatDate(mContext, date);
	}
	
	/**
	 * Starts from the "successful" text and wraps it in the last-backup or last-restore format;
	 * any other action returns the bare text. The isEmpty check skips formatting when that
	 * resource resolves to an empty string.
	 */
	protected String getLastInfoString(HandlerStateInfo info) {
		String strResult = mContext.getString(R.string.successful);

		OperationType action = info.mAction;

		if (!TextUtils.isEmpty(strResult)) {
			if (action == OperationType.OPERATION_BACKUP) {
				strResult = String.format(mContext.getString(R.string.last_backup), strResult);
			} else if (action == OperationType.OPERATION_RESTORE) {
				strResult = String.format(mContext.getString(R.string.last_restore), strResult);
			}
		}
		
		return strResult;
	}
	
	/**
	 * Returns null, not an empty list, when info or its source list is missing or empty. Otherwise
	 * it creates one new item per source, in order, carrying only the type and state.
	 */
	protected List<SourceItem> getSourceItems(HandlerStateInfo info) {
		if (info == null) {
			return null;
		}

		List<SourceItem> sourceItemList = new ArrayList<SourceItem>();
		
		ArrayList<SourceStateInfo> sourcesInfo = info.mSourceInfos;
		if (sourcesInfo == null || sourcesInfo.size() == 0) {
			return null;
		}
		SourceType type;
		for (SourceStateInfo sourceInfo : sourcesInfo) {
			type = sourceInfo.mType;
			SourceItem item = new SourceItem(type);
			item.setState(sourceInfo.mState); 
			
			sourceItemList.add(item);
		}
		
		return sourceItemList;
	}
	
	@Override
	protected StateItemBase clone(){
		// The copy is always a BackupStateItem built with the same context; scalar fields are
		// copied and strings are shared.
		BackupStateItem cloneItem = new BackupStateItem(mContext);
		
		cloneItem.mRoundBtnDrawableID = mRoundBtnDrawableID;
		cloneItem.mCircleDrawableID = mCircleDrawableID;
		
		cloneItem.mStrBackupInfo = mStrBackupInfo;
		cloneItem.mStrPending = mStrPending;
		cloneItem.mStrBackup = mStrBackup;
		cloneItem.mStrErrorInfo = mStrErrorInfo;
		cloneItem.mStrLastFinishDate = mStrLastFinishDate;		
		cloneItem.mStrLastInfo = mStrLastInfo;
		
		cloneItem.mCurrentSourceType = mCurrentSourceType;
		cloneItem.mIsSourceTableVisible = mIsSourceTableVisible;
		cloneItem.mIsAnimating = mIsAnimating;
		
		// A null or empty source list is not copied, so the clone keeps whatever list its
		// constructor set.
		if (mSourceItems != null && mSourceItems.size() > 0){
			cloneItem.mSourceItems = new ArrayList<SourceItem>(mSourceItems);
		}
		
		return cloneItem;
	}
}
