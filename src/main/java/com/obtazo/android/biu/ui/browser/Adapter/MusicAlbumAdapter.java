/*
 * Binds album folders to list rows in a grouped list, each row showing a thumbnail, the album
 * name, a song count and, on the first row of each group, an initial-letter header. Rows are
 * recycled through a ViewHolder stored in each view's tag. The footer gives the album total, and
 * tapping a row opens the album viewer for that folder.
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
import com.obtazo.android.biu.ui.browser.activity.MusicAlbumViewerActivity;
import com.obtazo.android.biu.ui.browser.fragment.AbsListViewFragment;

public class MusicAlbumAdapter extends GroupedListViewAdapter {

    public MusicAlbumAdapter(BrowserFolder folder, AbsListViewFragment browserFragment) {
        super(folder, browserFragment);
        // Names are sorted ascending and ignoring case, so albums sharing an initial end up next
        // to each other and the catalog header can mark each run.
        setSorCriteria(SortCriteria.AscendByNameIgnoreCaseSpecialFirst);
    }

    @Override
    protected View getItemView(BrowserFile file, int position, View convertView, ViewGroup listView) {
        if (file == null)
            return null;

        ViewHolder holder;
        // A recycled row already carries its holder in the tag, so findViewById runs only once,
        // for each newly inflated row.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.music_album_row, listView, false);
            convertView.setTag(holder);
            holder.mCatalog = (TextView) convertView.findViewById(R.id.catalog);
            holder.mThumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.mAlbumName = (TextView) convertView.findViewById(R.id.album_name);
            holder.mSongSum = (TextView) convertView.findViewById(R.id.song_sum);
        }

        loadThumbnail(holder.mThumbnail, file);

        holder.mAlbumName.setText(file.getFileName());

        // Each item here is treated as a folder, and its child count is the song count: 1 gives "1
        // " plus foot_song, 12 gives "12 " plus foot_songs, and 0 falls to the singular form.
        int songSum = ((BrowserFolder) file).getChildCount();
        if (songSum >= 0) {
            if (songSum > 1) {
                holder.mSongSum.setText(songSum + " " + mBrowserFragment.getStringSafely(R.string.foot_songs));
            } else {
                holder.mSongSum.setText(songSum + " " + mBrowserFragment.getStringSafely(R.string.foot_song));
            }
        } else {
            // A negative count clears the text, so a recycled row keeps no count from an earlier
            // album.
            holder.mSongSum.setText(null);
        }

        // Visibility is set in both branches because a recycled row may still show a header from
        // its previous position.
        if (isFirstItemOfGroup(position)) {
            holder.mCatalog.setVisibility(View.VISIBLE);
            // The header is the first character of the name in upper case: "abbey" gives "A",
            // while "99 songs" fails the A to Z test and gives "#".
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
        // When the fragment is detached, no footer text is built and null is returned.
        if (mBrowserFragment.isDetached()) {
            return null;
        }

        StringBuilder footerViewText = new StringBuilder();
        // Only counts above 1 take the plural resource: 3 gives "3 " plus foot_albums, and 0 or 1
        // take foot_album.
        if (mContentCount > 1) {
            footerViewText.append(mContentCount);
            footerViewText.append(" ");
            footerViewText.append(mBrowserFragment.getStringSafely(R.string.foot_albums));
        } else {
            footerViewText.append(mContentCount);
            footerViewText.append(" ");
            footerViewText.append(mBrowserFragment.getStringSafely(R.string.foot_album));
        }
        return footerViewText.toString();
    }

    @Override
    public void loadThumbnail(ImageView thumbnailImageView, BrowserFile file) {
        loadThumbnail(R.drawable.thumb_listmusic, -1, thumbnailImageView, file);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        Intent intent = new Intent(mBrowserFragment.getActivity(), MusicAlbumViewerActivity.class);
        Bundle bundle = new Bundle();
        // A null item returns before anything is started, leaving the Intent unused.
        if (getItem(position) == null) {
            return;
        }
        bundle.putSerializable("FileOrFolder", (BrowserFolder) getItem(position));
        // The activity is started from the parent fragment when this fragment is nested, otherwise
        // from this fragment, and request code 8931 goes back to whichever one started it.
        intent.putExtras(bundle);

        (mBrowserFragment.getParentFragment() == null ? mBrowserFragment : mBrowserFragment.getParentFragment())
                .startActivityForResult(intent, 8931);
    }

    /**
     * Caches the four child views of one inflated album row.
     */
    private static class ViewHolder {
        private TextView mCatalog;
        private ImageView mThumbnail;
        private TextView mAlbumName;
        private TextView mSongSum;
    }
}
