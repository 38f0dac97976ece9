/*
 * Fills a timeline grid of photos, each cell showing a thumbnail and a month label taken from the
 * file's name. Cells are recycled with a holder kept in the view tag, and thumbnails load through
 * the shared four-argument loader, given the photo drawable resource.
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

public class PhotoTimeLineAdapter extends TimeLineAdapter {

    public PhotoTimeLineAdapter(BrowserFolder folder, AbsListViewFragment browserFragment) {
        super(folder, browserFragment);
    }

    @Override
    protected View getItemView(BrowserFile file, int position, View convertView, ViewGroup parent) {
        if (file == null)
            return null;

        GridViewItemViewHolder holder;
        // A reused cell takes its holder from the tag, so lookups happen only when a cell is first
        // inflated.
        if (convertView != null) {
            holder = (GridViewItemViewHolder) convertView.getTag();
        } else {
            convertView = mLayoutInflater.inflate(R.layout.timeline_gridview_item_photo, parent, false);
            holder = new GridViewItemViewHolder();
            holder.mThumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.mMonth = (TextView) convertView.findViewById(R.id.month);
            convertView.setTag(holder);
        }

        // The month text is set on every bind so a recycled cell never keeps the label of an
        // earlier photo.
        holder.mMonth.setText(getMonthFromFileName(file.getFileName()));

        // The thumbnail is reloaded for each bind because the ImageView may still hold a previous
        // photo's image.
        loadThumbnail(holder.mThumbnail, file);

        return convertView;
    }

    @Override
    public void loadThumbnail(ImageView thumbnailImageView, BrowserFile file) {
        loadThumbnail(R.drawable.thumb_listphotos, -1, thumbnailImageView, file);
    }

}
