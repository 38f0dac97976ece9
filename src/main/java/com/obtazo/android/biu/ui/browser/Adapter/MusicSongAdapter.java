/*
 * Shows all songs in an expandable list sorted by title, each group row holding a thumbnail, the
 * title, the artist and a drop-down arrow. Header letters mark runs of titles with the same
 * upper-cased initial. The arrow toggles expansion, while tapping the row hands the whole list and
 * the tapped index to the audio player. The footer counts songs.
 */
package com.obtazo.android.biu.ui.browser.Adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.SortCriteria;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.activity.audioplayer.AudioPlayerActivity;
import com.obtazo.android.biu.ui.browser.fragment.AbsListViewFragment;

public class MusicSongAdapter extends GroupedExpandableListViewAdapter {

    public MusicSongAdapter(BrowserFolder folder, AbsListViewFragment browserFragment) {
        super(folder, browserFragment);
        // Sorting by title, not by file name, matches the title-based headers computed in
        // isFirstItemOfGroup below.
        setSorCriteria(SortCriteria.AscendByTitleIgnoreCaseSpecialFirst);
    }

    @Override
    protected View getGroupItemView(int groupPosition, boolean isExpanded, View convertView, ViewGroup listView) {
        BrowserFile file = mAllFiles.get(groupPosition);

        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.music_song_row, listView, false);
            convertView.setTag(holder);
            holder.mCatalog = (TextView) convertView.findViewById(R.id.catalog);
            holder.mThumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.mSongName = (TextView) convertView.findViewById(R.id.song_name);
            holder.mArtistName = (TextView) convertView.findViewById(R.id.artist_name);
            holder.mDropDown = (ImageView) convertView.findViewById(R.id.dropdown);
        }

        // The thumbnail loads on every bind, since a recycled row still shows the image of its
        // previous song.
        loadThumbnail(holder.mThumbnail, file);

        holder.mSongName.setText(file.getPropTitle());
        holder.mArtistName.setText(file.getPropArtist());
        // The position lives in the arrow's tag so the click listener reads the row's current
        // position, even after recycling.
        holder.mDropDown.setTag(groupPosition);
        if (isExpanded) {
            holder.mDropDown.setImageResource(R.drawable.dropdown_ic_arrow_pressed_holo_light);
        } else {
            holder.mDropDown.setImageResource(R.drawable.dropdown_ic_arrow_normal_holo_light);
        }

        // The listener is replaced on each bind, and it toggles from the list's current state
        // rather than from isExpanded.
        holder.mDropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int groupPosition = (Integer) view.getTag();
                if (mExpandableListView.isGroupExpanded(groupPosition)) {
                    mExpandableListView.collapseGroup(groupPosition);
                } else {
                    mExpandableListView.expandGroup(groupPosition);
                }
            }
        });

        // Visibility is set in both branches so a recycled row drops or gains its header
        // correctly.
        if (isFirstItemOfGroup(groupPosition)) {
            holder.mCatalog.setVisibility(View.VISIBLE);
            // Headers use the title's initial: "yesterday" gives "Y" and "(Intro)" gives "#".
            String catalog = file.getPropTitle().substring(0, 1).toUpperCase();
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
    protected boolean isFirstItemOfGroup(int position) {
        // The first row always starts a group, which is how a leading run of non-letter titles
        // gets its "#" header.
        if (position == 0) {
            return true;
        }

        String catalog = mAllFiles.get(position).getPropTitle().substring(0, 1).toUpperCase();
        String preCatalog = mAllFiles.get(position - 1).getPropTitle().substring(0, 1).toUpperCase();

        // A new group starts only when the initial differs from the previous row's and is a letter
        // A to Z. For titles "Abba", "bach", "1999", the row for "bach" starts a group ("B"
        // differs from "A"), but "1999" does not, since "1" is not a letter.
        if (catalog.equals(preCatalog)) {
            return false;
        } else {
            if (catalog.matches("[A-Z]")) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected String getFooterViewString() {
        // When the fragment is detached, null is returned.
        if (mBrowserFragment.isDetached()) {
            return null;
        }

        StringBuilder footerViewText = new StringBuilder();
        // Only counts above 1 take foot_songs: 10 gives "10 " plus foot_songs, and 0 or 1 take
        // foot_song.
        if (mContentCount > 1) {
            footerViewText.append(mContentCount);
            footerViewText.append(" ");
            footerViewText.append(mBrowserFragment.getStringSafely(R.string.foot_songs));
        } else {
            footerViewText.append(mContentCount);
            footerViewText.append(" ");
            footerViewText.append(mBrowserFragment.getStringSafely(R.string.foot_song));
        }
        return footerViewText.toString();
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        Intent intent = new Intent(mBrowserFragment.getActionBarActivity(), AudioPlayerActivity.class);
        // The shared list is set on the player before it starts, and the Intent carries only the
        // index into that list.
        AudioPlayerActivity.setBrowserFiles(mAllFiles);
        intent.putExtra("Browser_File_List_Index", groupPosition);
        mBrowserFragment.getActionBarActivity().startActivity(intent);
        // Returning true consumes the click, so tapping a row starts playback without expanding
        // it; only the arrow expands.
        return true;
    }

    @Override
    public void loadThumbnail(ImageView thumbnailImageView, BrowserFile file) {
        loadThumbnail(R.drawable.thumb_listmusic, -1, thumbnailImageView, file);
    }

    /**
     * Caches the five child views of one song row.
     */
    private static class ViewHolder {
        private TextView mCatalog;
        private ImageView mThumbnail;
        private TextView mSongName;
        private TextView mArtistName;
        private ImageView mDropDown;
    }

}
