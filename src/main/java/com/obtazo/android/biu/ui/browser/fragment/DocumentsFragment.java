/*
 * Shows the documents root in the expandable list: the adapter is built lazily over the root from
 * the BrowserRootFolderFactory singleton, and the title comes from a string resource.
 */
package com.obtazo.android.biu.ui.browser.fragment;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.browser.BrowserRootFolderFactory;
import com.obtazo.android.biu.ui.browser.Adapter.DocumentAdapter;
import com.obtazo.android.biu.ui.browser.Adapter.ExpandableListViewAdapter;

public class DocumentsFragment extends ExpandableListViewFragment {

    @Override
    protected ExpandableListViewAdapter getExpandableListViewManager() {
        if (mExpandableListViewManager == null) {
            mExpandableListViewManager = new DocumentAdapter(BrowserRootFolderFactory.getInstance().getDocumentsRoot(), this);
        }
        return mExpandableListViewManager;
    }

    @Override
    protected String getActionBarTitle() {
        return getStringSafely(R.string.documents);
    }
}
