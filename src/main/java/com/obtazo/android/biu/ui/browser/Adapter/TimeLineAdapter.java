/*
 * Base for timeline grids built on GroupedGridViewAdapter. It orders items by descending name,
 * writes an "N items" footer, and opens a tapped folder in FolderViewerActivity. Subclasses supply
 * the cell views and thumbnails, keeping a thumbnail and a month label in GridViewItemViewHolder.
 */
package com.obtazo.android.biu.ui.browser.Adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.SortCriteria;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.activity.FolderViewerActivity;
import com.obtazo.android.biu.ui.browser.fragment.AbsListViewFragment;

public abstract class TimeLineAdapter extends GroupedGridViewAdapter {

    protected TimeLineAdapter(BrowserFolder browserFolder, AbsListViewFragment browserFragment) {
        super(browserFolder, browserFragment);
        // Names sort in descending order here, the reverse of the album grid's ascending order.
        setSorCriteria(SortCriteria.DescendByName);
    }

    @Override
    protected String getFooterViewString() {
        // A detached fragment yields null, so no footer string is built.
        if (mBrowserFragment.isDetached()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // For example, 5 gives "5 " plus the items string, while 0 and 1 both use the singular
        // item string.
        if (mContentCount > 1) {
            sb.append(mContentCount).append(" ").append(mBrowserFragment.getStringSafely(R.string.items));
        } else {
            sb.append(mContentCount).append(" ").append(mBrowserFragment.getStringSafely(R.string.item));
        }
        return sb.toString();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Clicks that report id -1 open nothing, nor do those on a year's row outside its grid.
        if(-1 == id || !(parent.getItemAtPosition(position) instanceof BrowserFolder)) {
            return;
        }

        Intent intent = new Intent(mBrowserFragment.getActivity(), FolderViewerActivity.class);
        Bundle b = new Bundle();
        // The folder is read from the AdapterView itself, the same object the type check above
        // accepted, and is serialized under "FileOrFolder".
        b.putSerializable("FileOrFolder", (BrowserFolder) parent.getItemAtPosition(position));
        intent.putExtras(b);
        Fragment f = mBrowserFragment;
        // For a nested fragment the parent starts the activity, so the parent receives the result
        // for request code 8931.
        if (mBrowserFragment.getParentFragment() != null) {
            f = mBrowserFragment.getParentFragment();
        }
        f.startActivityForResult(intent, 8931);
    }

    /**
     * Subclasses store this holder in each cell's tag and read it back when a cell is recycled.
     */
    protected class GridViewItemViewHolder {
        protected ImageView mThumbnail;
        protected TextView mMonth;
    }
}
