/*
 * Fills the timeline grid for videos: each cell shows a video thumbnail and a month label taken
 * from the item's file name. Sorting, footer text and opening a folder on tap are inherited from
 * TimeLineAdapter.
 */
package com.obtazo.android.biu.ui.browser.Adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.fragment.AbsListViewFragment;

public class VideoTimeLineAdapter extends TimeLineAdapter {
    public VideoTimeLineAdapter(BrowserFolder browserFolder, AbsListViewFragment browserFragment) {
        super(browserFolder, browserFragment);
    }

    @Override
    protected View getItemView(BrowserFile itemData, int position, View convertView, ViewGroup parent) {

        // Null item data returns null and builds no view.
        if (null != itemData) {

            final GridViewItemViewHolder holder;
            if (null != convertView) {
                // A recycled cell carries its GridViewItemViewHolder in its tag, set when the cell
                // was inflated below.
                holder = (GridViewItemViewHolder) convertView.getTag();
            } else {
                convertView = mLayoutInflater.inflate(R.layout.timeline_gridview_item_video, parent, false);

                holder = new GridViewItemViewHolder();
                holder.mThumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
                holder.mMonth = (TextView) convertView.findViewById(R.id.month);

                convertView.setTag(holder);
            }

            // The month label comes from the inherited getMonthFromFileName applied to the item's
            // file name.
            holder.mMonth.setText(getMonthFromFileName(itemData.getFileName()));
            loadThumbnail(holder.mThumbnail, itemData);
            return convertView;
        }
        return null;
    }

    @Override
    public void loadThumbnail(ImageView img, BrowserFile file) {
        // Loading shows the video placeholder drawable, with -1 passed as the failure drawable
        // argument.
        loadThumbnail(R.drawable.thumb_listvideos, -1, img, file);
    }
}
