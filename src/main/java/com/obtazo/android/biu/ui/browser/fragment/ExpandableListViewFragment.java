/*
 * Supplies the expandable-list layout and the lookups of its list, refresh layout and progress bar
 * by fixed ids. It also adapts the subclass's ExpandableListViewAdapter to the generic adapter
 * hook, so both cached adapter fields refer to one object. After the base onViewCreated wires
 * listeners and the footer, it hands the list to the adapter, because the base class skips
 * setAdapter for an ExpandableListView.
 */
package com.obtazo.android.biu.ui.browser.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.Adapter.AbsListViewAdapter;
import com.obtazo.android.biu.ui.browser.Adapter.ExpandableListViewAdapter;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

public abstract class ExpandableListViewFragment extends AbsListViewFragment {

    protected static final String KEY_FOLDER = "Folder";

    protected BrowserFolder mBrowserFolder;
    protected ExpandableListViewAdapter mExpandableListViewManager;

    protected abstract ExpandableListViewAdapter getExpandableListViewManager();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so mContentList is set. Assumes content_list in
        // expandable_listview_main is an ExpandableListView, since the cast fails otherwise.
        this.getExpandableListViewManager().setExpandableListView((ExpandableListView) mContentList);
    }

    @Override
    protected AbsListView getContentList(View rootView) {
        if (rootView != null) {
            return (AbsListView) rootView.findViewById(R.id.content_list);
        }
        return null;
    }

    @Override
    protected PullToRefreshLayout getPullToRefreshLayout(View rootView) {
        if (rootView != null) {
            return (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        }
        return null;
    }

    @Override
    protected ProgressBar getProgressBar(View rootView) {
        if (rootView != null) {
            return (ProgressBar) rootView.findViewById(R.id.progressBar);
        }
        return null;
    }

    /**
     * Delegates so the base class's cached adapter and mExpandableListViewManager are the same
     * instance.
     */
    @Override
    protected AbsListViewAdapter getAbsListViewManager() {
        return getExpandableListViewManager();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.expandable_listview_main;
    }
}
