/*
 * Full-screen audio playback screen that turns a static list of browser files into a track list,
 * hands it to the bound player service, and mirrors the service's state onto buttons, labels and a
 * seek bar. A caller stores the files with setBrowserFiles and starts the activity with an index
 * extra, and once the service connects the list is built and playback starts. Status callbacks
 * from the service are moved onto the UI thread, where they switch the spinner, the play/pause
 * icon and a one-second position refresh loop. That loop runs on mHandler and is stopped by
 * removing mSeekBarUpdateRunnable in onStop, on drag start and on non-playing states. Button, menu
 * and seek-bar gestures call the service directly.
 */
package com.obtazo.android.biu.ui.browser.activity.audioplayer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.obtazo.android.audiocore.AudioPlayerState;
import com.obtazo.android.audiocore.AudioRepeatMode;
import com.obtazo.android.audiocore.exception.AudioPlayerException;
import com.obtazo.android.audiocore.model.AudioTrack;
import com.obtazo.android.audiocore.model.AudioTrackList;
import com.obtazo.android.biu.R;
import com.obtazo.android.biu.common.MillisSecondsConverter;
import com.obtazo.android.biu.common.ToastEx;
import com.obtazo.android.biu.core.audioplayer.error.AudioPlayerErrorString;
import com.obtazo.android.biu.core.browser.BrowserFile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This activity implements full screen playback.
 */
public class AudioPlayerActivity extends BaseAudioActivity {
    /**
     * Intent extra whose presence means a new list is built from sBrowserFiles. Its int value is
     * the starting index, and an out-of-range index falls back to 0 in createAudioList.
     */
    public static final String KEY_BROWSER_FILE_LIST_INDEX = "Browser_File_List_Index";
    /**
     * Boolean extra passed as the second argument of setAudioList; it is false when absent.
     */
    public static final String KEY_FORCE_NO_REPEAT = "Force_No_Repeat";

    /**
     * Static, so it is shared by every instance and survives the activity. It must be set before
     * the activity is started with the index extra, or onAudioPlayerServiceConnected finishes the
     * screen.
     */
    private static List<BrowserFile> sBrowserFiles;

    /**
     * Delay in milliseconds between two runs of the position refresh loop.
     */
    private static final int POSITION_UPDATE_INTERVAL = 1000;
    private ImageView mThumbImage;
    private TextView mMusicTitle;
    private TextView mMusicArtist;
    private TextView mTextDuration;
    private TextView mTextCurPos;
    private ImageButton mPlayPauseButton;
    private ImageButton mNextButton;
    private ImageButton mPreviousButton;
    private ImageButton mRepeatModeButton;
    private ImageButton mMusicListButton;
    private SeekBar mSeekBar;
    /**
     * Created during construction on the main thread, so the refresh runnable posted here runs on
     * the UI thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Track whose title, artist and thumbnail are on screen; lets onStatusUpdated skip redrawing
     * them for the same track.
     */
    private AudioTrack mLastTrack;

    /**
     * Only the reference is stored, so later changes to the passed list are seen by the next list
     * build.
     */
    public static void setBrowserFiles(List<BrowserFile> browserFiles) {
        sBrowserFiles = browserFiles;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar_background));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Makes the artwork area a square three fifths of the screen width, e.g. 1080 px wide
        // gives 648 by 648.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        LinearLayout musicImageLayout = (LinearLayout) findViewById(R.id.musicImageLayout);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) musicImageLayout.getLayoutParams();
        params.width = dm.widthPixels * 3 / 5;
        params.height = params.width;
        musicImageLayout.setLayoutParams(params);
        mThumbImage = (ImageView) findViewById(R.id.musicImage);
        mMusicTitle = (TextView) findViewById(R.id.musicTitle);
        mMusicArtist = (TextView) findViewById(R.id.musicArtist);
        mTextDuration = (TextView) findViewById(R.id.durationTitle);
        mTextCurPos = (TextView) findViewById(R.id.curTimeTitle);

        mSeekBar = (SeekBar) findViewById(R.id.nowPlayingSeekBar);
        mPlayPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
        mNextButton = (ImageButton) findViewById(R.id.nextButton);
        mPreviousButton = (ImageButton) findViewById(R.id.previousButton);
        mRepeatModeButton = (ImageButton) findViewById(R.id.shuffleButton);
        mMusicListButton = (ImageButton) findViewById(R.id.music_list);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The spinner stays hidden until a Preparing or Seeking status shows it.
        mProgressBar.setVisibility(View.INVISIBLE);
        mPlayPauseButton.setOnClickListener(mOnClickPlayPauseListener);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mNextButton.setOnClickListener(mOnClickNextListener);
        mPreviousButton.setOnClickListener(mOnClickPreviousListener);
        mMusicListButton.setOnClickListener(mOnClickMusicListListener);
        mRepeatModeButton.setOnClickListener(mOnClickRepeatModeListener);
        // Progress is kept in percent, 0 to 100, which the seek conversion and seekTo rely on.
        mSeekBar.setMax(100);
    }

    @Override
    protected void onAudioPlayerServiceConnected() {
        // With the index extra the service's list is replaced and playback started. Without it,
        // the service's existing list is reused and the screen closes if that list is empty.
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(KEY_BROWSER_FILE_LIST_INDEX)) {
            if(sBrowserFiles==null || sBrowserFiles.isEmpty()) {
                finish();
                return;
            }
            AudioTrackList trackList = createAudioList(sBrowserFiles, intent.getIntExtra(KEY_BROWSER_FILE_LIST_INDEX, 0));
            mAudioPlayerService.setAudioList(trackList, intent.getBooleanExtra(KEY_FORCE_NO_REPEAT, false));
            mAudioPlayerService.start();
        } else if (mAudioPlayerService.getAudioListSize() == 0) {
            finish();
        }
        // Syncs the repeat icon and the enabled state of next and previous with the service's
        // current mode.
        showRepeatMode(mAudioPlayerService.getRepeatMode());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service is null until it first connects. On later starts, the screen closes if the
        // service's list has become empty.
        if (mAudioPlayerService != null) {
            if (mAudioPlayerService.getAudioListSize() == 0) {
                finish();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the polling loop while the screen is not visible; a later Started status posts it
        // again.
        mHandler.removeCallbacks(mSeekBarUpdateRunnable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_full_screen_playback, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Each handled item falls through to the superclass call after acting. Delete and share
        // both act on whatever track the service reports as current.
        case android.R.id.home:
            finish();
            break;
        case R.id.delete: {
            AudioTrack track = mAudioPlayerService.getCurrentTrack();
            removeTrack(track, null);
            break;
        }
        case R.id.share: {
            AudioTrack track = mAudioPlayerService.getCurrentTrack();
            shareTrack(track);
            break;
        }
        case R.id.music_list: {
            Intent intent = new Intent(this, AudioPlaylistActivity.class);
            startActivity(intent);
            break;
        }
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStatusUpdated(final AudioPlayerState state, final AudioTrack currentTrack, final Serializable extra,
            final boolean isFromPlayerService) {
        // Status callbacks may arrive off the main thread, so all view changes are posted to the
        // UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                switch (state) {
                case Preparing:
                    mProgressBar.setVisibility(View.VISIBLE);
                    mPlayPauseButton.setImageResource(R.drawable.action_pause);
                    // Preparing stops the refresh loop and Started restarts it. Seeking leaves the
                    // loop as it is.
                    mHandler.removeCallbacks(mSeekBarUpdateRunnable);
                    break;
                case Seeking:
                    mProgressBar.setVisibility(View.VISIBLE);
                    mPlayPauseButton.setImageResource(R.drawable.action_pause);
                    break;
                case Started:
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mPlayPauseButton.setImageResource(R.drawable.action_pause);
                    // One post starts the loop, because the runnable reschedules itself every
                    // interval while a current track exists.
                    mHandler.post(mSeekBarUpdateRunnable);
                    break;
                case Paused:
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mPlayPauseButton.setImageResource(R.drawable.action_play);
                    mHandler.removeCallbacks(mSeekBarUpdateRunnable);
                    break;
                case Stopped: {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mPlayPauseButton.setImageResource(R.drawable.action_play);
                    mHandler.removeCallbacks(mSeekBarUpdateRunnable);
                    if (currentTrack != null) {
                        // Resets the position label and bar to zero while still showing the
                        // track's full duration.
                        updatePositionDurationAndBuffering(0, currentTrack.mDuration, 0);
                    }
                    break;
                }
                case Error: {
                    // For Error, extra carries the exception. The toast only appears when the
                    // status comes from the service itself.
                    final AudioPlayerException e = (AudioPlayerException) extra;
                    if (isFromPlayerService) {
                        ToastEx.show(AudioPlayerActivity.this,
                                AudioPlayerErrorString.getErrorString(AudioPlayerActivity.this, e.getErrorCode()));
                    }
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mPlayPauseButton.setImageResource(R.drawable.action_play);
                    mHandler.removeCallbacks(mSeekBarUpdateRunnable);
                    if (currentTrack != null) {
                        updatePositionDurationAndBuffering(0, currentTrack.mDuration, 0);
                    }
                    break;
                }
                default:
                    break;
                }
                // Labels and artwork are refreshed only when the track differs by equals from the
                // last one shown, e.g. after next or previous.
                if (currentTrack != null && !currentTrack.equals(mLastTrack)) {
                    updatePositionDurationAndBuffering(mAudioPlayerService.getCurrentPositionInPercent(), currentTrack.mDuration, currentTrack.mBufferedPercent);
                    updateTitleAndArtist(currentTrack);
                    mLastTrack = currentTrack;
                }
            }
        });
    }

    @Override
    public void onBufferingUpdate(int percent) {
        // Secondary progress shows the buffered share in percent on the same 0 to 100 scale.
        mSeekBar.setSecondaryProgress(percent);
    }

    /**
     * Treats percent as a fraction from 0 to 1. For example, duration 200000 ms and percent 0.25
     * give a label of 50000 ms and bar progress 25.
     */
    private void updatePositionDurationAndBuffering(float percent, int duration, int bufferedPercent) {
        mTextCurPos.setText(MillisSecondsConverter.convertMillisToMinsSecs((long) (duration * percent)));
        mTextDuration.setText(MillisSecondsConverter.convertMillisToMinsSecs(duration));
        mSeekBar.setProgress((int) (percent * 100));
        mSeekBar.setSecondaryProgress(bufferedPercent);
    }

    private void updateTitleAndArtist(AudioTrack track) {
        // Tracks built by createAudioList return their BrowserFile as the original audio file,
        // which is what this cast expects.
        final BrowserFile file = (BrowserFile) track.mAudioMetadata.getOriginalAudioFile();
        file.getThumbnailContent(R.drawable.music_playback_placeholder, mThumbImage);
        mMusicTitle.setText(file.getPropTitle());
        mMusicArtist.setText(file.getPropArtist());
    }

    /**
     * Builds one track per file in list order. The metadata reads title, artist, album and cached
     * thumbnail from the file on each call rather than copying them.
     */
    private AudioTrackList createAudioList(List<BrowserFile> files, int initialIndex) {
        List<AudioTrack> tracks = new ArrayList<AudioTrack>();
        for (final BrowserFile file : files) {
            tracks.add(new AudioTrack(file.getCloudId(), file.getFileUri(), new AudioTrack.AudioMetadata() {

                @Override
                public String getTitle() {
                    return file.getPropTitle();
                }

                @Override
                public String getArtist() {
                    return file.getPropArtist();
                }

                @Override
                public String getAlbum() {
                    return file.getPropAlbum();
                }

                @Override
                public Bitmap getThumbnail() {
                    return file.getCachedThumbnailContent();
                }

                @Override
                public Object getOriginalAudioFile() {
                    return file;
                }

            }));
        }
        // Clamps a bad start index to the first track, e.g. 3 files and index 5 start at index 0.
        if (initialIndex < 0 || initialIndex >= files.size()) {
            initialIndex = 0;
        }
        AudioTrackList trackList = new AudioTrackList(tracks, initialIndex);
        return trackList;
    }

    /**
     * Refreshes position, duration and buffering from the service, then schedules itself again.
     * The loop ends by itself once the service reports no current track.
     */
    private Runnable mSeekBarUpdateRunnable = new Runnable() {

        @Override
        public void run() {
            final AudioTrack track = mAudioPlayerService.getCurrentTrack();
            if (track != null) {
                updatePositionDurationAndBuffering(mAudioPlayerService.getCurrentPositionInPercent(), track.mDuration, track.mBufferedPercent);
                mHandler.postDelayed(mSeekBarUpdateRunnable, POSITION_UPDATE_INTERVAL);
            }
        }
    };

    /**
     * The icon is switched at once rather than waiting for the service's next status callback.
     */
    private OnClickListener mOnClickPlayPauseListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mAudioPlayerService.isStarted()) {
                mAudioPlayerService.pause();
                mPlayPauseButton.setImageResource(R.drawable.action_play);
            } else {
                mAudioPlayerService.start();
                mPlayPauseButton.setImageResource(R.drawable.action_pause);
            }
        }
    };

    private OnClickListener mOnClickNextListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mAudioPlayerService.next();
        }
    };

    private OnClickListener mOnClickPreviousListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            mAudioPlayerService.previous();
        }
    };

    private OnClickListener mOnClickMusicListListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(AudioPlayerActivity.this, AudioPlaylistActivity.class);
            startActivity(intent);
        }
    };

    private OnSeekBarChangeListener mSeekBarChangeListener = new OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags preview the target time. Progress is a percent, so 40 on a 180000 ms
            // track shows 72000 ms.
            if (fromUser) {
                final AudioTrack track = mAudioPlayerService.getCurrentTrack();
                if (track != null) {
                    mTextCurPos.setText(MillisSecondsConverter.convertMillisToMinsSecs(progress * track.mDuration / 100));
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops the refresh loop so it does not move the thumb back while the user drags.
            mHandler.removeCallbacks(mSeekBarUpdateRunnable);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int percent = seekBar.getProgress();
            // Sends the released position as a percent from 0 to 100; the refresh loop restarts
            // only when a Started status follows.
            mAudioPlayerService.seekTo(percent);
        }
    };

    private OnClickListener mOnClickRepeatModeListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Cycles RepeatAll to Random to RepeatOne and back to RepeatAll. Any other mode, such
            // as OneTrack, is left unchanged.
            AudioRepeatMode mode = mAudioPlayerService.getRepeatMode();
            switch (mode) {
            case RepeatAll:
                mode = AudioRepeatMode.Random;
                break;
            case RepeatOne:
                mode = AudioRepeatMode.RepeatAll;
                break;
            case Random:
                mode = AudioRepeatMode.RepeatOne;
                break;
            default:
                break;
            }
            // The buttons are redrawn before the service is told the new mode.
            showRepeatMode(mode);
            mAudioPlayerService.setRepeatMode(mode);
        }
    };

    /**
     * RepeatAll, RepeatOne and Random differ only in the repeat icon and leave all three buttons
     * enabled. OneTrack shows disabled icons and disables repeat, next and previous.
     */
    private void showRepeatMode(AudioRepeatMode mode) {
        switch (mode) {
        case RepeatAll:
            mRepeatModeButton.setImageResource(R.drawable.action_repeat);
            mRepeatModeButton.setEnabled(true);
            mNextButton.setImageResource(R.drawable.action_next);
            mNextButton.setEnabled(true);
            mPreviousButton.setImageResource(R.drawable.action_prev);
            mPreviousButton.setEnabled(true);
            break;
        case RepeatOne:
            mRepeatModeButton.setImageResource(R.drawable.action_repeatone);
            mRepeatModeButton.setEnabled(true);
            mNextButton.setImageResource(R.drawable.action_next);
            mNextButton.setEnabled(true);
            mPreviousButton.setImageResource(R.drawable.action_prev);
            mPreviousButton.setEnabled(true);
            break;
        case Random:
            mRepeatModeButton.setImageResource(R.drawable.action_shuffle);
            mRepeatModeButton.setEnabled(true);
            mNextButton.setImageResource(R.drawable.action_next);
            mNextButton.setEnabled(true);
            mPreviousButton.setImageResource(R.drawable.action_prev);
            mPreviousButton.setEnabled(true);
            break;
        case OneTrack:
            mRepeatModeButton.setImageResource(R.drawable.action_repeat_disable);
            mRepeatModeButton.setEnabled(false);
            mNextButton.setImageResource(R.drawable.action_next_disable);
            mNextButton.setEnabled(false);
            mPreviousButton.setImageResource(R.drawable.action_prev_disable);
            mPreviousButton.setEnabled(false);
            break;
        default:
            break;
        }
    }
}
