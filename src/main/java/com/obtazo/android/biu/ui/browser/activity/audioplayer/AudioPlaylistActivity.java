/*
 * Shows the player service's track list as an expandable list where each group row is one track
 * and its single child row holds share and delete actions. Track data comes from the bound service
 * into the inherited mAudioTrackList. It is read again on every status update and after each
 * delete, then pushed to the list with notifyDataSetChanged. Tapping a row toggles play and pause
 * on the current track or starts another one, while only the row's dropdown arrow expands it, and
 * expanding one row collapses the others. The adapter is attached only once the service is
 * connected, because its row views query the service for the current track and play state.
 */
package com.obtazo.android.biu.ui.browser.activity.audioplayer;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtazo.android.audiocore.AudioPlayerState;
import com.obtazo.android.audiocore.exception.AudioPlayerException;
import com.obtazo.android.audiocore.model.AudioTrack;
import com.obtazo.android.biu.R;
import com.obtazo.android.biu.common.ToastEx;
import com.obtazo.android.biu.core.audioplayer.error.AudioPlayerErrorString;

import java.io.Serializable;

public class AudioPlaylistActivity extends BaseAudioActivity implements ExpandableListView.OnGroupClickListener {

    /**
     * Built in onCreate but attached to mPlaylist only in onAudioPlayerServiceConnected, after
     * mAudioPlayerService is set.
     */
    private AudioPlaylistAdapter mAdapter;
    private ExpandableListView mPlaylist;

    private LayoutInflater mLayoutInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_playlist);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));

        // One inflater is shared by the group and child row builders in the adapter.
        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // mProgressBar is a base-class field; setting it here lets the inherited shareTrack show
        // and hide this spinner.
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mPlaylist = (ExpandableListView) findViewById(R.id.audio_playlist);
        mAdapter = new AudioPlaylistAdapter();

        // Removing the built-in group indicator leaves the dropdown ImageView in each row as the
        // only expand control.
        mPlaylist.setGroupIndicator(null);
        mPlaylist.setOnGroupClickListener(this);
        mPlaylist.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Keeps at most one row open: if group 2 expands while group 0 is open, group 0 is
                // collapsed and group 2 stays open.
                for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                    if (groupPosition != i) {
                        if (mPlaylist.isGroupExpanded(i)) {
                            mPlaylist.collapseGroup(i);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onAudioPlayerServiceConnected() {
        // Before the service is bound mAudioTrackList is null, so getGroupCount reports 0 rows.
        mAudioTrackList = mAudioPlayerService.getAudioList();

        // A missing or empty list closes the screen, but finish() does not return, so the adapter
        // is still attached below.
        if ((mAudioTrackList == null) || (mAudioTrackList.size() == 0)) {
            finish();
        }

        mPlaylist.setAdapter(mAdapter);
    }

    @Override
    public void onStatusUpdated(final AudioPlayerState state, final AudioTrack currentTrack, final Serializable extra,
                                   final boolean isFromPlayerService) {
        // View changes must happen on the UI thread, so the whole update is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The spinner shows only while preparing or seeking; every other state hides it.
                if ((state == AudioPlayerState.Preparing) || (state == AudioPlayerState.Seeking)) {
                    mProgressBar.setVisibility(View.VISIBLE);
                } else {
                    mProgressBar.setVisibility(View.INVISIBLE);

                    if (state == AudioPlayerState.Error) {
                        // For the Error state, extra is expected to be an AudioPlayerException.
                        // The toast appears only for live service callbacks, not for the replays
                        // from connect and onStart that pass false, so an old error is not shown
                        // again.
                        AudioPlayerException ae = (AudioPlayerException)extra;

                        if (isFromPlayerService) {
                            ToastEx.show(AudioPlaylistActivity.this, AudioPlayerErrorString.getErrorString(AudioPlaylistActivity.this, ae.getErrorCode()));
                        }
                    }
                }

                // The action bar title is changed only when the current track's title differs from
                // it.
                if ((currentTrack != null) &&
                        (!currentTrack.mAudioMetadata.getTitle().equals(getSupportActionBar().getTitle()))) {
                    getSupportActionBar().setTitle(currentTrack.mAudioMetadata.getTitle());
                }

                // Re-reading the list on every update keeps numbering and the now-playing
                // indicator in step with the service.
                mAudioTrackList = mAudioPlayerService.getAudioList();
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onBufferingUpdate(int progress) {
        // not in use.
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Tapping the playing track toggles pause and start. Any other row is passed to play() by
        // its position in the list that mAudioTrackList was read from.
        if (mAudioPlayerService.getCurrentTrack().equals(mAudioTrackList.get(groupPosition))) {
            if (mAudioPlayerService.isStarted()) {
                mAudioPlayerService.pause();
            } else {
                mAudioPlayerService.start();
            }
        } else {
            mAudioPlayerService.play(groupPosition);
        }

        // Returning true consumes the click, so tapping a row never expands it; only the dropdown
        // arrow does.
        return true;
    }

    /**
     * Groups are the tracks and each has exactly one child, the action row. Children carry no data
     * object, and all ids are 0 without stable ids.
     */
    private class AudioPlaylistAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // The child row acts on the same track as its group; a null track yields no view.
            final AudioTrack track = mAudioTrackList.get(groupPosition);

            if (track == null) {
                return null;
            }

            ChildViewHolder childViewHolder;

            // A recycled row keeps its holder in the view tag, so lookups by id run only when a
            // row is first inflated.
            if (convertView != null) {
                childViewHolder = (ChildViewHolder) convertView.getTag();
            } else {
                childViewHolder = new ChildViewHolder();

                convertView = mLayoutInflater.inflate(R.layout.file_row_child, parent, false);
                convertView.setTag(childViewHolder);
                childViewHolder.mShare = (TextView) convertView.findViewById(R.id.share);
                childViewHolder.mDelete = (TextView) convertView.findViewById(R.id.delete);
            }

            // Listeners are set on every bind because a recycled row may have belonged to another
            // track.
            childViewHolder.mShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareTrack(track);
                }
            });

            childViewHolder.mDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // After a confirmed delete, every row is collapsed before the list is
                    // reloaded, so an open action row is not left at a position now held by a
                    // different track.
                    removeTrack(track, new onDeleteAudioTrackListener() {
                        @Override
                        public void onDeleteEnd(AudioTrack audioTrack, boolean isDeleted) {
                            if (isDeleted) {
                                for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                                    if (mPlaylist.isGroupExpanded(i)) {
                                        mPlaylist.collapseGroup(i);
                                    }
                                }

                                mAudioTrackList = mAudioPlayerService.getAudioList();
                                mAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            });

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every track has exactly one action row beneath it.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mAudioTrackList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            if (mAudioTrackList != null) {
                return mAudioTrackList.size();
            } else {
                return 0;
            }
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            final AudioTrack track = mAudioTrackList.get(groupPosition);
            ViewHolder viewHolder;

            if (track == null) {
                return null;
            }

            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                viewHolder = new ViewHolder();

                convertView = mLayoutInflater.inflate(R.layout.audio_playlist_item, parent, false);
                convertView.setTag(viewHolder);
                viewHolder.mIndicatorContainer = (ViewGroup) convertView.findViewById(R.id.indicator_container);
                viewHolder.mIndicator = (ImageView) convertView.findViewById(R.id.indicator);
                viewHolder.mTrackTitle = (TextView) convertView.findViewById(R.id.track_title);
                viewHolder.mDropdown = (ImageView) convertView.findViewById(R.id.dropdown);
            }

            // The playing track shows the indicator, animated while started and static while
            // paused, and its title gets weight 5. Other rows hide the indicator and give the
            // title weight 6 to fill the space.
            if (mAudioPlayerService.getCurrentTrack().equals(track)) {
                viewHolder.mIndicatorContainer.setVisibility(View.VISIBLE);

                if (mAudioPlayerService.isStarted()) {
                    viewHolder.mIndicator.setImageResource(R.drawable.ic_equalizer_green_36dp);

                    // The cast requires ic_equalizer_green_36dp to be an animation drawable, and
                    // the animation must be started after the image is set.
                    AnimationDrawable animation = (AnimationDrawable)viewHolder.mIndicator.getDrawable();
                    animation.start();
                } else {
                    viewHolder.mIndicator.setImageResource(R.drawable.action_equalizer_3_green);
                }

                // Width 0 with a weight lets the title share the row width by weight instead of
                // its own size.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 5);
                viewHolder.mTrackTitle.setLayoutParams(params);
            } else {
                viewHolder.mIndicatorContainer.setVisibility(View.GONE);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 6);
                viewHolder.mTrackTitle.setLayoutParams(params);
            }

            // Numbering is 1-based: the track at group 0 titled Intro shows as "1.Intro".
            viewHolder.mTrackTitle.setText(String.valueOf(groupPosition + 1) + "." + track.mAudioMetadata.getTitle());
            // The position is stored on the arrow so the click handler reads the row's current
            // position when tapped.
            viewHolder.mDropdown.setTag(groupPosition);

            // The arrow image mirrors whether this row is expanded.
            if (isExpanded) {
                viewHolder.mDropdown.setImageResource(R.drawable.dropdown_ic_arrow_pressed_holo_light);
            } else {
                viewHolder.mDropdown.setImageResource(R.drawable.dropdown_ic_arrow_normal_holo_light);
            }

            viewHolder.mDropdown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = (Integer) view.getTag();

                    if (mPlaylist.isGroupExpanded(position)) {
                        mPlaylist.collapseGroup(position);
                    } else {
                        // Expanding here fires the group-expand listener set in onCreate, which
                        // collapses any other open row.
                        mPlaylist.expandGroup(position);
                    }
                }
            });

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Child rows are not selectable; the share and delete texts handle their own clicks.
            return false;
        }

        /**
         * Caches the group row's child views for reuse through the view tag.
         */
        private class ViewHolder {
            private ViewGroup mIndicatorContainer;
            private ImageView mIndicator;
            private TextView mTrackTitle;
            private ImageView mDropdown;
        }

        private class ChildViewHolder {
            private TextView mShare;
            private TextView mDelete;
        }
    }
}
