/*
 * State model for backup that plugs a BackupStateItem in as its operation item; onResume only
 * defers to the base class.
 */
package com.obtazo.android.biu.ui.backup.model;

import android.content.Context;

import com.obtazo.android.biu.ui.backup.listeners.OnViewModelUpdatedListener;

public class BackupStateModel extends StateModelBase {
    public BackupStateModel(Context context) {
        super(context);

        mOperationItem = new BackupStateItem(context);
    }

    @Override
    public void onResume(OnViewModelUpdatedListener viewModelUpdatedListener) {
        super.onResume(viewModelUpdatedListener);
    }
}
