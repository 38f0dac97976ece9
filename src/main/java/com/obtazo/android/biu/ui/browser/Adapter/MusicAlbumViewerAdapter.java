/*
 * Lists the songs of one album in an expandable list, one numbered title for each group row, with
 * a drop-down arrow that expands or collapses the row. The arrow image reflects the expanded state
 * that the list passes in. Tapping the row body hands the whole song list and the tapped index to
 * the audio player, and the footer shows the song total.
 */
package com.obtazo.android.biu.ui.browser.Adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.activity.audioplayer.AudioPlayerActivity;
import com.obtazo.android.biu.ui.browser.fragment.AbsListViewFragment;

public class MusicAlbumViewerAdapter extends ExpandableListViewAdapter {

    public MusicAlbumViewerAdapter(BrowserFolder folder, AbsListViewFragment browserFragment) {
        super(folder, browserFragment);
    }

    @Override
    protected View getGroupItemView(int groupPosition, boolean isExpanded, View convertView, ViewGroup listView) {
        // Group positions index straight into mAllFiles, so the row order is the list order, with
        // no sort set here.
        BrowserFile file = mAllFiles.get(groupPosition);

        ViewHolder holder;
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.music_album_viewer_row, listView, false);
            convertView.setTag(holder);
            holder.mSongName = (TextView) convertView.findViewById(R.id.song_name);
            holder.mDropDown = (ImageView) convertView.findViewById(R.id.dropdown);
        }

        // Numbering is 1-based: group 0 with title "Intro" shows "1. Intro".
        holder.mSongName.setText((groupPosition + 1) + ". " + file.getPropTitle());
        // The position is stored on the arrow view itself because the row is recycled; the
        // listener reads it back when clicked, not from the value at bind time.
        holder.mDropDown.setTag(groupPosition);
        if (isExpanded) {
            holder.mDropDown.setImageResource(R.drawable.dropdown_ic_arrow_pressed_holo_light);
        } else {
            holder.mDropDown.setImageResource(R.drawable.dropdown_ic_arrow_normal_holo_light);
        }

        // A new listener is set on every bind, replacing the one left from the row's previous
        // position.
        holder.mDropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int groupPosition = (Integer) view.getTag();
                // Toggles only this group, based on the list's current expanded state, not on the
                // isExpanded value from binding.
                if (mExpandableListView.isGroupExpanded(groupPosition)) {
                    mExpandableListView.collapseGroup(groupPosition);
                } else {
                    mExpandableListView.expandGroup(groupPosition);
                }
            }
        });

        return convertView;
    }

    @Override
    protected String getFooterViewString() {
        // A detached fragment gets a null footer instead of a string built from resources.
        if (mBrowserFragment.isDetached()) {
            return null;
        }

        StringBuilder footerViewText = new StringBuilder();
        // Counts above 1 use foot_songs, so 2 gives "2 " plus foot_songs and 1 or 0 use foot_song.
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
        // The file list is handed over through a static setter before startActivity, and only the
        // index travels in the Intent.
        AudioPlayerActivity.setBrowserFiles(mAllFiles);
        intent.putExtra("Browser_File_List_Index", groupPosition);
        mBrowserFragment.getActionBarActivity().startActivity(intent);
        // Returning true marks the click as handled, so tapping the row body starts playback and
        // does not toggle the group; only the arrow toggles it.
        return true;
    }

    @Override
    public void loadThumbnail(ImageView thumbnailImageView, BrowserFile file) {
        loadThumbnail(R.drawable.thumb_listmusic, -1, thumbnailImageView, file);
    }

    /**
     * Holds the title text and the drop-down arrow of one inflated row.
     */
    private static class ViewHolder {
        private TextView mSongName;
        private ImageView mDropDown;
    }

}
