/*
 * Turns a backup HandlerStateInfo into display fields for the backup screen. setState picks the
 * circle and button drawables, the texts, the animation flag and source-table visibility for each
 * OperationState. isRunning says which states count as in progress. Helpers build the progress
 * text while running and the date of the last successful backup. That date is read from
 * preferences per storage type and formatted by UiUtils.
 */
package com.obtazo.android.biu.ui.backup.model;

import android.content.Context;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.exception.ErrorStrings;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationType;
import com.obtazo.android.biu.core.backupcore.listeners.HandlerStateInfo;
import com.obtazo.android.biu.core.backupcore.listeners.PreferenceBackupStateInfo;
import com.obtazo.android.biu.core.backupcore.listeners.SourceStateInfo;
import com.obtazo.android.biu.ui.backup.activity.UiUtils;

import java.util.Date;

public class BackupStateItem extends StateItemBase {
    public BackupStateItem(Context context) {
        super(context);
    }

    /**
     * Null info leaves every field as it was. The current source type changes only when the info
     * carries a source, and source items are refreshed before the switch. A state with no case
     * below leaves the display fields untouched.
     */
    public void setState(HandlerStateInfo bInfo) {
        if (bInfo == null)
            return;
        if (bInfo.mCurrentSourceInfo != null)
            mCurrentSourceType = bInfo.mCurrentSourceInfo.mType;
        
        mSourceItems = getSourceItems(bInfo);

        switch (bInfo.mState) {
            // START has no body and falls through to PREPARING, so both show the same preparing
            // view with animation and the source table visible.
            case STATUS_START:
                //Prepare
            case STATUS_PREPARING:
                mCircleDrawableID = R.drawable.circle_green;
                mRoundBtnDrawableID = R.drawable.backing_up;
                mStrBackup = mContext.getResources().getString(R.string.prepare);
                mStrBackupInfo = "";
                mStrPending = "";
                mStrLastInfo = "";
                mStrLastFinishDate = "";
                mStrErrorInfo = "";
                mIsAnimating = true;
                mIsSourceTableVisible = true;
                break;

            case STATUS_RUNNING:
                //Backing up
                mCircleDrawableID = R.drawable.circle_green;
                mRoundBtnDrawableID = R.drawable.backing_up;
                mStrBackup = mContext.getResources().getString(R.string.backing_up);
                // Progress text comes from getBackupInfoString. For example, a file-type source at
                // item 3 of 10 formats R.string.progress with its name, 3 and 10.
                mStrBackupInfo = getBackupInfoString(bInfo);
                mStrPending = "";
                mStrLastInfo = "";
                mStrLastFinishDate = "";
                mStrErrorInfo = "";
                mIsAnimating = true;
                mIsSourceTableVisible = true;
                break;

            // BACKUPNOW falls through to SUCCESS, and both show the idle tap-to-start view with
            // the last backup summary and date.
            case STATUS_BACKUPNOW:
                //Backup now
            case STATUS_SUCCESS:
                //Ready to be pushed again
                mCircleDrawableID = R.drawable.circle_green;
                mRoundBtnDrawableID = R.drawable.back_up_now;
                mStrBackup = mContext.getResources().getString(R.string.backup_now);
                mStrBackupInfo = mContext.getResources().getString(R.string.tap_to_start);
                mStrPending = "";
                mStrLastInfo = getLastInfoString(bInfo);
                mStrLastFinishDate = getLastSuccessBackupDate(bInfo);
                mStrErrorInfo = "";
                mIsAnimating = false;
                mIsSourceTableVisible = false;
                break;

            case STATUS_PENDING:
                mCircleDrawableID = R.drawable.circle_yellow;
                mRoundBtnDrawableID = R.drawable.backup_source_changed;
                mStrBackup = mContext.getResources().getString(R.string.backup);
                mStrBackupInfo = "";
                mStrPending = mContext.getResources().getString(R.string.pending);
                mStrLastInfo = "";
                mStrLastFinishDate = "";
                // The error line is built from both the error code and the detailed error code
                // carried by the info.
                mStrErrorInfo = ErrorStrings.getErrorString(mContext, bInfo.mErrorCode, bInfo.mDetailedErrorCode);
                mIsAnimating = false;
                mIsSourceTableVisible = false;
                break;

            // Like SUCCESS it shows the last backup summary and date, but with a yellow circle and
            // a cancelled notice on the error line.
            case STATUS_ABORTED:
                mRoundBtnDrawableID = R.drawable.backup_source_changed;
                mCircleDrawableID = R.drawable.circle_yellow;
                mStrBackup = mContext.getResources().getString(R.string.backup_now);
                mStrBackupInfo = mContext.getResources().getString(R.string.tap_to_start);
                mStrPending = "";
                mStrLastInfo = getLastInfoString(bInfo);
                mStrLastFinishDate = getLastSuccessBackupDate(bInfo);
                mStrErrorInfo = mContext.getResources().getString(R.string.last_backup_cancelled);
                mIsAnimating = false;
                mIsSourceTableVisible = false;
                break;

            // Last info and date are cleared here, and the error line shows the halting text
            // instead.
            case STATUS_STOP:   
                mCircleDrawableID = R.drawable.circle_yellow;
                mRoundBtnDrawableID = R.drawable.backup_source_changed;
                mStrBackup = mContext.getResources().getString(R.string.backup_now);
                mStrBackupInfo = mContext.getResources().getString(R.string.tap_to_start);
                mStrPending = "";
                mStrLastInfo = "";
                mStrLastFinishDate = "";
                mStrErrorInfo = mContext.getResources().getString(R.string.halting);
                mIsAnimating = false;
                mIsSourceTableVisible = false;
                break;
        }
    }

    /**
     * Null info is not running. START, PREPARING, RUNNING, STOP and PENDING return true, so
     * stopping and pending count as busy. SUCCESS, BACKUPNOW and ABORTED return false.
     */
    @Override
    public boolean isRunning(HandlerStateInfo info) {
        if (info == null) {
            return false;
        }

        OperationState state = info.mState;
        if (state == OperationState.STATUS_START
         || state == OperationState.STATUS_PREPARING
         || state == OperationState.STATUS_RUNNING
         || state == OperationState.STATUS_STOP
         || state == OperationState.STATUS_PENDING) {
                return true;
        }
        return false;
    }

    /**
     * Gives text only in RUNNING and only when a current source is set. Null info, a missing
     * source or any other state gives an empty string.
     */
    private String getBackupInfoString(HandlerStateInfo bInfo) {
        if (bInfo == null)
            return "";
        if (bInfo.mCurrentSourceInfo == null)
            return "";
        SourceType type = bInfo.mCurrentSourceInfo.mType;

        OperationState state = bInfo.mState;
        if (state == OperationState.STATUS_RUNNING) {
            long currentNum = bInfo.mCurrentSourceInfo.mCurrentNum;
            long totalNum = bInfo.mCurrentSourceInfo.mTotalNum;
            int backupItemNameID = SourceItem.getStringID(type);
            String sourceItemName = mContext.getString(backupItemNameID);
            // The count form is used only for sources that isTypeOfFile accepts and that have a
            // positive total. With a total of 0, or for a non-file source, just the source name is
            // shown.
            if (isTypeOfFile(type) && totalNum > 0) {
                return String.format(
                        mContext.getString(R.string.progress),
                        sourceItemName,
                        currentNum,
                        totalNum);
            }
            else {
                return sourceItemName;
            }
        }
        return "";
    }

    /**
     * Returns an empty string unless the info reports a backup action. In BACKUPNOW it also needs
     * the current storage to have a local backup cache. The stored value is passed to Date as
     * milliseconds, and 0 or below means no date, giving an empty string.
     */
    protected String getLastSuccessBackupDate(HandlerStateInfo bInfo) {
        /* Nothing to show if not a report of previous backup */
        if (bInfo == null || bInfo.mAction != OperationType.OPERATION_BACKUP)
            return "";
        
        if (bInfo.mState == OperationState.STATUS_BACKUPNOW ) {
            if (StorageService.getInstance().getCurrentStorage().getLocalBackupCache() == null)
                return "";
        }
        
        StorageType storageType = bInfo.mStorageType;
        // Looked up by the info's storage type, so each storage type keeps its own last success
        // date.
        long lastSuccessBackupDate = PreferenceBackupStateInfo.getLastSuccessBackupDate(mContext, storageType);
        if (0 < lastSuccessBackupDate) {
            Date lastSuccessDate = new Date(lastSuccessBackupDate);
            return UiUtils.formatDate(mContext, lastSuccessDate);
        }
        return "";
    }
}
