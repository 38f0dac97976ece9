/*
 * State item for deletion. setState leaves all display fields as they are, and isRunning treats
 * only START, PREPARING and RUNNING as in progress.
 */
package com.obtazo.android.biu.ui.backup.model;

import android.content.Context;

import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;
import com.obtazo.android.biu.core.backupcore.listeners.HandlerStateInfo;

public class DeletionStateItem extends StateItemBase {
    public DeletionStateItem(Context context) {
        super(context);
    }

    @Override
    public StateItemBase clone() {
        // The copy gets only this item's context; no display field is carried over.
        return new DeletionStateItem(mContext);
    }

    @Override
    public void setState(HandlerStateInfo bInfo) {
    }

    @Override
    public boolean isRunning(HandlerStateInfo info) {
        if (info == null) {
            return false;
        }

        OperationState state = info.mState;
        if (state == OperationState.STATUS_START
         || state == OperationState.STATUS_PREPARING
         || state == OperationState.STATUS_RUNNING) {
                return true;
        }
        return false;
    }
}
