/*
 * State model for deletion that plugs a DeletionStateItem in as its operation item; onResume only
 * defers to the base class.
 */
package com.obtazo.android.biu.ui.backup.model;

import android.content.Context;

import com.obtazo.android.biu.ui.backup.listeners.OnViewModelUpdatedListener;

public class DeletionStateModel extends StateModelBase {
    public DeletionStateModel(Context context) {
        super(context);

        mOperationItem = new DeletionStateItem(context);
    }

    @Override
    public void onResume(OnViewModelUpdatedListener viewModelUpdatedListener) {
        super.onResume(viewModelUpdatedListener);
    }
}
