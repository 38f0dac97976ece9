/*
 * Binds the shared state model base to a RestoreStateItem, so state updates are shown with restore
 * wording and icons; onResume only passes the listener to the base.
 */
package com.obtazo.android.biu.ui.backup.model;

import android.content.Context;

import com.obtazo.android.biu.ui.backup.listeners.OnViewModelUpdatedListener;

public class RestoreStateModel extends StateModelBase{

    public RestoreStateModel(Context context){
        super(context);
        mOperationItem = new RestoreStateItem(context);
    }

	@Override
	public void onResume(OnViewModelUpdatedListener listener) {
		super.onResume(listener);
	}

}
