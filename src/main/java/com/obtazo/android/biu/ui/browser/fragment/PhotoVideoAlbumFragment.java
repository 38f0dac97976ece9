/*
 * Shows photo and video albums from their root folder in an AbsListView using the timeline_album
 * layout, titled with the photos string. The base class obtains the list, progress bar and
 * pull-to-refresh layout through lookups that each return null for a null view.
 * PhotoVideoAlbumAdapter is created on first request and reused after that.
 */
package com.obtazo.android.biu.ui.browser.fragment;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.browser.BrowserRootFolderFactory;
import com.obtazo.android.biu.ui.browser.Adapter.AbsListViewAdapter;
import com.obtazo.android.biu.ui.browser.Adapter.PhotoVideoAlbumAdapter;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;

public class PhotoVideoAlbumFragment extends AbsListViewFragment {

    @Override
    protected String getActionBarTitle() {
        return getStringSafely(R.string.photos);
    }

    @Override
    protected AbsListView getContentList(View view) {
        // findViewById returns null if the layout has no content_list id.
        if (view != null) {
            return (AbsListView) view.findViewById(R.id.content_list);
        }
        return null;
    }

    @Override
    protected ProgressBar getProgressBar(View view) {
        // Same null handling as the list lookup, for the progressBar id.
        if (view != null) {
            return (ProgressBar) view.findViewById(R.id.progressBar);
        }
        return null;
    }

    @Override
    protected PullToRefreshLayout getPullToRefreshLayout(View view) {
        // Looks up ptr_layout; the layout must contain it for pull-to-refresh to be found.
        if (view != null) {
            return (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
        }
        return null;
    }

    @Override
    protected AbsListViewAdapter getAbsListViewManager() {
        // Built once per fragment instance from the photo-video album root.
        if (null == mAbsListViewManager) {
            mAbsListViewManager = new PhotoVideoAlbumAdapter(BrowserRootFolderFactory.getInstance().getPhotoVideoAlbumRoot(), this);
        }
        return mAbsListViewManager;
    }

    @Override
    protected int getLayoutResource() {
        // This layout must supply the three ids used by the lookups above.
        return R.layout.timeline_album;
    }

}
