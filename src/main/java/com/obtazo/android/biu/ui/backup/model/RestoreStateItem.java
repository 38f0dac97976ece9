/*
 * Turns a restore job's HandlerStateInfo into display values for the restore screen: circle and
 * button drawables, headline and hint strings, last-result and error text, and whether to animate
 * and show the source table. setState is the entry point. It records the current source type and
 * source items, then picks one set of values for each OperationState. getRestoreInfo builds the
 * progress line during a run, and getLastSuccessRestoreDate reads the stored last success date for
 * the job's storage type.
 */
package com.obtazo.android.biu.ui.backup.model;

import android.content.Context;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.exception.ErrorStrings;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationType;
import com.obtazo.android.biu.core.backupcore.jobrunner.PreferenceRestoreStateInfo;
import com.obtazo.android.biu.core.backupcore.listeners.HandlerStateInfo;
import com.obtazo.android.biu.core.backupcore.listeners.SourceStateInfo;
import com.obtazo.android.biu.core.backupcore.service.BackupService;
import com.obtazo.android.biu.ui.backup.activity.UiUtils;

import java.util.ArrayList;
import java.util.Date;

public class RestoreStateItem extends StateItemBase {

    public RestoreStateItem(Context context){
        super(context);
    }

	/**
	 * A null info leaves every field as it was. Each state with a case assigns every display
	 * field, so nothing from the previous state survives; a state without a case changes only the
	 * source type and source items.
	 */
	@Override
	public void setState(HandlerStateInfo info) {
        if(info == null) {
            return;
        }

        // The type is updated only when a source is reported, so the previous type stays when
        // mCurrentSourceInfo is null.
        if(info.mCurrentSourceInfo != null) {
            mCurrentSourceType = info.mCurrentSourceInfo.mType;
        }

        mSourceItems = getSourceItems(info);

		switch(info.mState) {
        case STATUS_ABORTED:
            mCircleDrawableID 	=  R.drawable.circle_yellow;
            mRoundBtnDrawableID =  R.drawable.backup_source_changed;
            mStrBackup          = mContext.getResources().getString(R.string.restore_now);
            mStrBackupInfo      = mContext.getResources().getString(R.string.tap_to_start);
            mCircleDrawableID 	=  R.drawable.circle_yellow;
            mRoundBtnDrawableID =  R.drawable.restore_yellow;
            mStrPending         = "";
            // An aborted state reported in answer to a status query shows the last result and date
            // like the idle screen. Reported any other way, it clears them and shows the cancelled
            // message instead.
            if (info.mInfoFrom == BackupService.StatusCallbackType.FromQuery.ordinal()) {
                mStrLastInfo = getLastInfoString(info);
                mStrLastFinishDate = getLastSuccessRestoreDate(info);
                mStrErrorInfo       = "";
            } else {
                mStrLastInfo = "";
                mStrLastFinishDate = "";
                mStrErrorInfo       = mContext.getResources().getString(R.string.last_restore_cancelled);
            }
            mIsAnimating        = false;
            mIsSourceTableVisible = false;
            break;
        case STATUS_BACKUPNOW:
            mCircleDrawableID   = R.drawable.circle_green;
            mRoundBtnDrawableID =  R.drawable.restore_now;
            mStrBackup          = mContext.getResources().getString(R.string.restore_now);
            mStrBackupInfo      = mContext.getResources().getString(R.string.tap_to_start);
            mStrPending         = "";
            mStrLastInfo        = getLastInfoString(info);
            mStrLastFinishDate = getLastSuccessRestoreDate(info);
            mStrErrorInfo       = "";
            mIsAnimating        = false;
            mIsSourceTableVisible = false;
            break;
        // Start and preparing share one look: animated, source table shown, and all info text
        // blank.
        case STATUS_START:
        case STATUS_PREPARING:
            mCircleDrawableID   = R.drawable.circle_green;
            mRoundBtnDrawableID =  R.drawable.restoring;
            mStrBackup          = mContext.getResources().getString(R.string.prepare);
            mStrBackupInfo      = "";
            mStrPending         = "";
            mStrLastInfo        = "";
            mStrLastFinishDate  = "";
            mStrErrorInfo       = "";
            mIsAnimating        = true;
            mIsSourceTableVisible = true;
            break;
        // Stop clears the last result and date and shows only the halting text.
        case STATUS_STOP:
            mCircleDrawableID 	=  R.drawable.circle_yellow;
            mRoundBtnDrawableID =  R.drawable.backup_source_changed;
            mStrBackup          = mContext.getResources().getString(R.string.restore_now);
            mStrBackupInfo      = mContext.getResources().getString(R.string.tap_to_start);
            mCircleDrawableID 	=  R.drawable.circle_yellow;
            mRoundBtnDrawableID =  R.drawable.restore_yellow;
            mStrPending         = "";
            mStrLastInfo        = "";
            mStrLastFinishDate  = "";
            mStrErrorInfo       = mContext.getResources().getString(R.string.halting);
            mIsAnimating        = false;
            mIsSourceTableVisible = false;
            break;
        // Pending keeps the last result and date and adds error text built from the info's error
        // code and detailed error code.
        case STATUS_PENDING:
            mCircleDrawableID 	=  R.drawable.circle_yellow;
            mRoundBtnDrawableID =  R.drawable.backup_source_changed;
            mStrBackup          = mContext.getResources().getString(R.string.restore_now);
            mStrBackupInfo      = mContext.getResources().getString(R.string.tap_to_start);
            mCircleDrawableID 	=  R.drawable.circle_yellow;
            mRoundBtnDrawableID =  R.drawable.restore_yellow;
            mStrPending         = "";
            mStrLastInfo        = getLastInfoString(info);;
            mStrLastFinishDate  = getLastSuccessRestoreDate(info);
            mStrErrorInfo       = ErrorStrings.getErrorString(mContext, info.mErrorCode, info.mDetailedErrorCode);
            mIsAnimating        = false;
            mIsSourceTableVisible = false;
            break;
        // Running is the only case whose hint line comes from getRestoreInfo, which gives live
        // progress for each source.
        case STATUS_RUNNING:
            mCircleDrawableID 	=  R.drawable.circle_green;
            mRoundBtnDrawableID =  R.drawable.restoring;
            mStrBackup          = mContext.getResources().getString(R.string.restoring);
            mStrBackupInfo      = getRestoreInfo(info);
            mStrPending         = "";
            mStrLastInfo        = "";
            mStrLastFinishDate  = "";
            mStrErrorInfo       = "";
            mIsAnimating        = true;
            mIsSourceTableVisible = true;
            break;
        case STATUS_SUCCESS:
            mCircleDrawableID 	=  R.drawable.circle_green;
            mRoundBtnDrawableID =  R.drawable.restore_now;
            mStrBackup          = mContext.getResources().getString(R.string.restore_now);
            mStrBackupInfo      = mContext.getResources().getString(R.string.tap_to_start);
            mStrPending         = "";
            mStrLastInfo        = getLastInfoString(info);
            mStrLastFinishDate = getLastSuccessRestoreDate(info);
            mStrErrorInfo       = "";
            mIsAnimating = false;
            mIsSourceTableVisible = false;
            break;
        }


    }

    /**
     * Counts start, preparing and running as active, the same three states for which setState
     * turns the animation on. A null info counts as not running.
     */
    @Override
    public boolean isRunning(HandlerStateInfo info){
        if(info == null){
            return false;
        }
        if(info.mState == OperationState.STATUS_START || info.mState == OperationState.STATUS_PREPARING ||
                info.mState == OperationState.STATUS_RUNNING) {
            return true;
        }
        return false;
    }

    /**
     * Returns blank unless info and its current source both exist and the state is running.
     */
    private String getRestoreInfo(HandlerStateInfo info) {
		if(info == null) {
			return "";
		} else if(info.mCurrentSourceInfo == null) {
            return "";
        }

        SourceType type = info.mCurrentSourceInfo.mType;
        if(info.mState == OperationState.STATUS_RUNNING) {
            long curr = info.mCurrentSourceInfo.mCurrentNum;
            long total = info.mCurrentSourceInfo.mTotalNum;
            int sourceNameID = SourceItem.getStringID(type);
            String sourceName = mContext.getString(sourceNameID);
            // Only file-type sources with a known total get a count. For example, a file source at
            // 3 of 10 fills the progress pattern with its name, 3 and 10. A non-file source, or a
            // total of 0, shows just the source name.
            return (!isTypeOfFile(type) || total <= 0) ? sourceName
                    : String.format(
                    mContext.getString(R.string.progress),
                    sourceName,
                    curr,
                    total
            );
        }
        else {
            return "";
        }
    }

    /**
     * Gives blank for a null info or for any action other than restore. It also gives blank when
     * the stored date for the storage type is 0 or negative; otherwise the millisecond value is
     * turned into a Date and formatted through UiUtils.
     */
    private String getLastSuccessRestoreDate(HandlerStateInfo info) {
        if(info == null || info.mAction != OperationType.OPERATION_RESTORE) {
            return "";
        }
        else if(info != null ) {
            StorageType storage = info.mStorageType;
            long date = PreferenceRestoreStateInfo.getLastSuccessedRestoreDate(mContext, storage);
            if(date <= 0) {
                return "";
            }

            Date dateVal = new Date(date);
            return UiUtils.formatDate(mContext, dateVal);
        }

        return "";
    }

    public ArrayList<SourceItem> getSourceItems(ArrayList<SourceStateInfo> list) {
        return null;
    }
}
