/*
 * Shows albums as a grid in which each cell holds an album's name and thumbnail, and a tap opens
 * that album in FolderViewerActivity. It fills the hooks that GridViewAdapter calls (column count,
 * footer text, item view, click and thumbnail) and works on the inherited mBrowserFragment,
 * mLayoutInflater and mContentCount. Albums are kept in ascending name order from construction on.
 */
package com.obtazo.android.biu.ui.browser.Adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtazo.android.biu.BIUApplication;
import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.SortCriteria;
import com.obtazo.android.biu.common.HardwareUtils;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.activity.FolderViewerActivity;
import com.obtazo.android.biu.ui.browser.fragment.AbsListViewFragment;

public class PhotoVideoAlbumAdapter extends GridViewAdapter {

    public PhotoVideoAlbumAdapter(BrowserFolder browserFolder, AbsListViewFragment browserFragment) {
        super(browserFolder, browserFragment);
        setSorCriteria(SortCriteria.AscendByName);
    }

    @Override
    public int getNumColumns() {
        // The column count comes from an integer resource, with a separate resource on tablets, so
        // each device class can be tuned without code changes.
        return HardwareUtils.isTablet(BIUApplication.getInstance().getApplicationContext()) ? mBrowserFragment.getResources().getInteger(R.integer.timeline_grid_columns_tablelet) : mBrowserFragment.getResources().getInteger(R.integer.timeline_grid_columns);
    }

    @Override
    protected String getFooterViewString() {
        // A detached fragment gets null instead of footer text, so no string resource is read
        // without a host.
        if (mBrowserFragment.isDetached()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        // Counts above one take the plural label and all others take the singular. For example, 3
        // gives "3 " plus the foot_albums string, while 1 and 0 both use foot_album.
        if (mContentCount > 1) {
            sb.append(mContentCount).append(" ").append(mBrowserFragment.getStringSafely(R.string.foot_albums));
        } else {
            sb.append(mContentCount).append(" ").append(mBrowserFragment.getStringSafely(R.string.foot_album));
        }
        return sb.toString();
    }

    /**
     * A recycled convertView is rebound through the holder in its tag. Otherwise the album cell is
     * inflated and a new holder is attached, so later rebinds skip findViewById. Null item data
     * returns null and no view is built.
     */
    protected View getItemView(BrowserFile itemData, int position, View convertView, ViewGroup parent) {

        if (null != itemData) {

            final GridItemViewHolder holder;
            if (null != convertView) {
                // The cast holds only because every view this grid recycles was built by this
                // method and tagged with a GridItemViewHolder.
                holder = (GridItemViewHolder) convertView.getTag();
            } else {
                convertView = mLayoutInflater.inflate(R.layout.timeline_album_item, parent, false);

                holder = new GridItemViewHolder();
                holder.mThumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
                holder.mAlbumName = (TextView) convertView.findViewById(R.id.album_name);

                convertView.setTag(holder);
            }

            holder.mAlbumName.setText(itemData.getFileName());
            loadThumbnail(holder.mThumbnail, itemData);
            return convertView;
        }

        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The clicked item is cast to BrowserFolder, and a null item opens nothing.
        BrowserFolder folder = (BrowserFolder) getItem(position);
        if (null != folder) {

            Intent intent = new Intent(mBrowserFragment.getActivity(), FolderViewerActivity.class);
            Bundle b = new Bundle();
            // The folder is passed serialized under the "FileOrFolder" key.
            b.putSerializable("FileOrFolder", folder);
            intent.putExtras(b);
            Fragment f = mBrowserFragment;
            // When this fragment is nested, the parent fragment starts the activity, so the result
            // for request code 8931 is delivered to the parent rather than to the child.
            if (mBrowserFragment.getParentFragment() != null) {
                f = mBrowserFragment.getParentFragment();
            }
            f.startActivityForResult(intent, 8931);
        }
    }

    @Override
    public void loadThumbnail(ImageView imageView, BrowserFile itemData) {
        // Loading shows the album placeholder drawable, and -1 is passed as the failure drawable
        // argument.
        loadThumbnail(R.drawable.thumb_listalbums, -1, imageView, itemData);
    }

    /**
     * Caches a cell's thumbnail and name views in the cell's tag, which getItemView reads back on
     * reuse.
     */
    private class GridItemViewHolder {
        private ImageView mThumbnail;
        private TextView mAlbumName;
    }
}
