/*
 * Drives the player from AudioPlayer.getInstance under Robolectric, with ShadowMediaPlayer entries
 * of 180000 ms for each track. The main looper is idled after every call, so posted player work
 * and callbacks finish before the asserts, and callbacks are recorded as state:trackId strings.
 */
package com.obtazo.android.audiocore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.obtazo.android.audiocore.model.AudioTrack;
import com.obtazo.android.audiocore.model.AudioTrackList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The audiocore player plays a track list, moves to the next track and stops, reporting each
 * state through its callback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    private final List<String> mEvents = new ArrayList<>();

    private AudioTrack track(Context context, String name) {
        Uri uri = Uri.parse("https://music.test/" + name + ".mp3");
        // Registers media info for this URI's data source: a duration of 180000 ms and a
        // preparation delay of 0, and that duration is what mDuration shows later.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(180000, 0));
        return new AudioTrack(name, uri, null);
    }

    @Test
    public void playsNextAndStopsWithCallbacks() {
        Context context = RuntimeEnvironment.getApplication();
        // getInstance hands back a shared player, so each test calls init and sets its own list
        // rather than relying on what the other test left.
        AudioPlayer player = AudioPlayer.getInstance();
        player.init(new AudioPlayerConfiguration.Builder(context).build());
        player.setCallback(new AudioPlayer.AudioPlayerCallback() {
            @Override
            public void onStatusUpdated(AudioPlayerState state, AudioTrack track, Serializable exception) {
                mEvents.add(state + ":" + (track == null ? null : track.mId));
            }

            @Override
            public void onBufferingUpdate(int percent) {
            }
        });
        player.setAudioList(new AudioTrackList(Arrays.asList(track(context, "first"), track(context, "second"))));

        player.play(0);
        // idle runs the tasks posted to the main looper, so the state and the callbacks are up to
        // date before they are asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioPlayerState.Started, player.getCurrentState());
        assertEquals("first", player.getCurrentTrack().mId);
        assertEquals(180000, player.getCurrentTrack().mDuration);

        player.next();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioPlayerState.Started, player.getCurrentState());
        assertEquals("second", player.getCurrentTrack().mId);

        player.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioPlayerState.Stopped, player.getCurrentState());
        // Checked with contains rather than in exact order, since other states may be reported in
        // between; only the last event is pinned, Stopped with the second track still current.
        assertTrue(mEvents.toString(), mEvents.contains("Started:first"));
        assertTrue(mEvents.toString(), mEvents.contains("Started:second"));
        assertEquals("Stopped:second", mEvents.get(mEvents.size() - 1));
    }

    @Test
    public void aSeekBeforeAnyPlayShowsItsTargetAndStopsCleanly() {
        Context context = RuntimeEnvironment.getApplication();
        AudioPlayer player = AudioPlayer.getInstance();
        player.init(new AudioPlayerConfiguration.Builder(context).build());
        player.setAudioList(new AudioTrackList(Arrays.asList(track(context, "sought"))));

        // seekTo takes a percent: 50 shows at once as 0.5, even before any play, and the stop
        // after it must still end in Stopped.
        player.seekTo(50);
        assertEquals(0.5f, player.getCurrentPositionInPercent(), 0.001f);

        player.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioPlayerState.Stopped, player.getCurrentState());
    }
}
