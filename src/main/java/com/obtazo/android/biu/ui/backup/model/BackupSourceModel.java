/*
 * Singleton source model for backup. setContext rebuilds the source list and restores each item's
 * selected flag from preferences, with selected as the default. It then passes the context to
 * every item. Selection is stored per source type through PreferenceSource, both when it is read
 * and when it is saved.
 */
package com.obtazo.android.biu.ui.backup.model;

import android.content.Context;

import java.util.ArrayList;

public class BackupSourceModel extends SourceModel {
    private static final BackupSourceModel instance = new BackupSourceModel();

    public static BackupSourceModel getInstance() {
        return instance;
    }

    private BackupSourceModel() {
    }

    /**
     * The source list is only built here, so this must run before the list is used. Each call
     * replaces mSourceList with whatever initializeItems returns, dropping earlier items and their
     * in-memory selection.
     */
    public void setContext(Context context) {
        mContext = context;
        initializeBackupItemList();

        setContextToItems(mSourceList, mContext);
    }

    private void setContextToItems(ArrayList<SourceItem> items, Context context) {
        if (items == null || items.size() == 0) {
            return;
        }
        for (SourceItem item : items) {
            item.setContext(context);
        }
    }

    protected void saveItemSelectToPreference(Context context, SourceItem item) {
        if (item == null) {
            return;
        }
        PreferenceSource.saveSourceSelectedToPreference(context, item.getType(), item.getSelected());
    }

    protected void loadItemSelectFromPreference(Context context, SourceItem item) {
        if (item == null) {
            return;
        }
        // A source type with no stored value defaults to selected (true).
        item.setSelected(PreferenceSource.getSourceSelectedFromPreference(context, item.getType(), true));
    }

    private void initializeBackupItemList() {
        mSourceList = initializeItems();
        for (SourceItem item : mSourceList) {
            // With a null context no preferences are read, and items keep the selection
            // initializeItems gave them.
            if (mContext != null) {
                loadItemSelectFromPreference(mContext, item);
            }
        }
    }
}
