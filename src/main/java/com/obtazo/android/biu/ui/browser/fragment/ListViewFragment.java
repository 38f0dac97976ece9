/*
 * Binds the generic list fragment to the listview_main layout, looking up the list, refresh layout
 * and progress bar by fixed ids. Subclasses still supply the adapter and title. A null root yields
 * null, which the base classes treat as a missing widget.
 */
package com.obtazo.android.biu.ui.browser.fragment;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.obtazo.android.biu.R;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

public abstract class ListViewFragment extends AbsListViewFragment {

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

    @Override
    protected int getLayoutResource() {
        return R.layout.listview_main;
    }

}
