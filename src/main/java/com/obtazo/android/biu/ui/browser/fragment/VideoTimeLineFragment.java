/*
 * Video timeline screen built on the shared list fragment base. It names the layout to inflate,
 * finds the list, progress bar and pull-to-refresh views in it by id, and supplies one adapter
 * bound to the video timeline root folder. Each finder returns null when given a null view instead
 * of throwing.
 */
package com.obtazo.android.biu.ui.browser.fragment;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.browser.BrowserRootFolderFactory;
import com.obtazo.android.biu.ui.browser.Adapter.AbsListViewAdapter;
import com.obtazo.android.biu.ui.browser.Adapter.VideoTimeLineAdapter;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

public class VideoTimeLineFragment extends AbsListViewFragment {

    @Override
    protected String getActionBarTitle() {
        // The title reuses the photos string, the same one the combined photo and video pager
        // shows.
        return getStringSafely(R.string.photos);
    }

    @Override
    protected AbsListView getContentList(View view) {
        AbsListView result = null;

        if (view != null) {
            result = (AbsListView) view.findViewById(R.id.content_list);
        }

        return result;
    }

    @Override
    protected ProgressBar getProgressBar(View view) {
        ProgressBar result = null;

        if (view != null) {
            result = (ProgressBar)view.findViewById(R.id.progressBar);
        }

        return result;
    }

    @Override
    protected PullToRefreshLayout getPullToRefreshLayout(View view) {
        PullToRefreshLayout pullToRefreshLayout = null;

        if (view != null) {

            pullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
        }
        return pullToRefreshLayout;
    }

    @Override
    protected AbsListViewAdapter getAbsListViewManager() {
        // The adapter is built once, on the first call, and kept in the inherited
        // mAbsListViewManager field for every later call.
        if (mAbsListViewManager == null) {
            mAbsListViewManager = new VideoTimeLineAdapter(BrowserRootFolderFactory.getInstance().getVideoTimelineRoot(), this);

        }
        return mAbsListViewManager;
    }


    @Override
    protected int getLayoutResource() {
        // This layout must contain content_list, progressBar and ptr_layout ids, or findViewById
        // returns null for the missing one.
        return R.layout.timeline_photo_video_main;
    }
}
