/*
 * Holds one shared restore selection list. The constructor and clearRestoreItems rebuild it from
 * initializeItems with every item unselected. Both preference overrides are empty, so restore
 * selections are never loaded from or saved to preferences.
 */
package com.obtazo.android.biu.ui.backup.model;

import android.content.Context;

public class RestoreSourceModel extends SourceModel {

    private static final RestoreSourceModel instance = new RestoreSourceModel();

    public static RestoreSourceModel getInstance() {
        return instance;
    }

    private RestoreSourceModel(){
		initRestoreItems();
	}

	private void initRestoreItems(){
		mContext = null;
		mSourceList = initializeItems();
        unselectAllItems();
	}
    
    public void clearRestoreItems() {
    	initRestoreItems();
    }
    
    @Override
    protected void loadItemSelectFromPreference(Context context, SourceItem item) {
        return;
    }

    @Override
    protected void saveItemSelectToPreference(Context context, SourceItem item) {
        ;
    }
}
