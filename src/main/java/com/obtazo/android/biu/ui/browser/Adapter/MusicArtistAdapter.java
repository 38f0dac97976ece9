/*
 * Shows artist folders in a grouped list, each row carrying the artist name and, on the first row
 * of a group, an initial-letter header. Rows reuse views through a tagged ViewHolder, the footer
 * counts artists, and tapping a row opens the song list for that artist folder. MusicGenreAdapter
 * extends this class and reuses its rows and sort order.
 */
package com.obtazo.android.biu.ui.browser.Adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.SortCriteria;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.activity.MusicSongsActivity;
import com.obtazo.android.biu.ui.browser.fragment.AbsListViewFragment;

public class MusicArtistAdapter extends GroupedListViewAdapter {

    public MusicArtistAdapter(BrowserFolder folder, AbsListViewFragment browserFragment) {
        super(folder, browserFragment);
        // Sorting by name, ascending and ignoring case, keeps artists with the same initial
        // together, so each run can carry one header.
        setSorCriteria(SortCriteria.AscendByNameIgnoreCaseSpecialFirst);
    }

    @Override
    protected View getItemView(BrowserFile file, int position, View convertView, ViewGroup listView) {
        if (file == null)
            return null;

        ViewHolder holder;
        // A reused row gets its holder back from the tag and inflates nothing.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.music_artist_row, listView, false);
            convertView.setTag(holder);
            holder.mCatalog = (TextView) convertView.findViewById(R.id.catalog);
            holder.mArtistName = (TextView) convertView.findViewById(R.id.artist_name);
        }

        holder.mArtistName.setText(file.getFileName());

        // Both branches set visibility, since the row may be recycled from a position that had the
        // other state.
        if (isFirstItemOfGroup(position)) {
            holder.mCatalog.setVisibility(View.VISIBLE);
            // The header is the upper-cased first character of the name: "queen" gives "Q", and
            // "2Pac" fails the A to Z match and gives "#".
            String catalog = file.getFileName().substring(0, 1).toUpperCase();
            if (catalog.matches("[A-Z]")) {
                holder.mCatalog.setText(catalog);
            } else {
                holder.mCatalog.setText("#");
            }
            return convertView;
        } else {
            holder.mCatalog.setVisibility(View.GONE);
            return convertView;
        }
    }

    @Override
    protected String getFooterViewString() {
        // A detached fragment returns null, and no footer text is built.
        if (mBrowserFragment.isDetached()) {
            return null;
        }

        StringBuilder footerViewText = new StringBuilder();
        // Above 1 the plural resource is used, so 5 gives "5 " plus foot_artists; 0 and 1 use
        // foot_artist.
        if (mContentCount > 1) {
            footerViewText.append(mContentCount);
            footerViewText.append(" ");
            footerViewText.append(mBrowserFragment.getStringSafely(R.string.foot_artists));
        } else {
            footerViewText.append(mContentCount);
            footerViewText.append(" ");
            footerViewText.append(mBrowserFragment.getStringSafely(R.string.foot_artist));
        }
        return footerViewText.toString();
    }

    @Override
    public void loadThumbnail(ImageView thumbnailImageView, BrowserFile file) {
        loadThumbnail(R.drawable.thumb_listmusic, -1, thumbnailImageView, file);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        Intent intent = new Intent(mBrowserFragment.getActivity(), MusicSongsActivity.class);
        Bundle bundle = new Bundle();
        // A null item ends the click with nothing started.
        if (getItem(position) == null) {
            return;
        }
        bundle.putSerializable("FileOrFolder", (BrowserFolder) getItem(position));
        // Started from the parent fragment when nested, else from this one, with request code
        // 8931, so the result comes back to that fragment.
        intent.putExtras(bundle);

        (mBrowserFragment.getParentFragment() == null ? mBrowserFragment : mBrowserFragment.getParentFragment())
                .startActivityForResult(intent, 8931);
    }

    /**
     * Caches the name text and the header text of one artist row.
     */
    private class ViewHolder {
        private TextView mArtistName;
        private TextView mCatalog;
    }

}
