/*
 * Builds a fresh three-track list a, b, c at a chosen current index for each case, asks it for the
 * next or previous track, and turns the result into its id or null. A null means the list did not
 * move; where a test checks, the current track stays where it was.
 */
package com.obtazo.android.audiocore.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.obtazo.android.audiocore.AudioRepeatMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The order the player moves through its list in each repeat mode: at the end of a song (as
 * AudioPlayer asks on completion, the second argument true) and on the next and previous buttons
 * (false).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTrackListTest {
    private static final boolean SONG_ENDED = true;
    private static final boolean BUTTON = false;

    /**
     * current is a zero-based index: list(2) starts on c and list(1) on b.
     */
    private static AudioTrackList list(int current) {
        List<AudioTrack> tracks = new ArrayList<>();
        for (String id : Arrays.asList("a", "b", "c")) {
            tracks.add(new AudioTrack(id, "https://music.test/" + id + ".mp3", null));
        }
        return new AudioTrackList(tracks, current);
    }

    private static Object next(AudioTrackList list, AudioRepeatMode mode, boolean how) {
        AudioTrack track = list.moveToNextTrack(mode, how);
        return track == null ? null : track.mId;
    }

    private static Object previous(AudioTrackList list, AudioRepeatMode mode, boolean how) {
        AudioTrack track = list.moveToPreviousTrack(mode, how);
        return track == null ? null : track.mId;
    }

    @Test
    public void repeatAllWrapsAroundBothWays() {
        // From c, RepeatAll wraps to a on song end; previous from a wraps back to c, and the next
        // button from c gives a again.
        AudioTrackList list = list(2);
        assertEquals("a", next(list, AudioRepeatMode.RepeatAll, SONG_ENDED));
        assertEquals("c", previous(list, AudioRepeatMode.RepeatAll, BUTTON));
        assertEquals("a", next(list, AudioRepeatMode.RepeatAll, BUTTON));
    }

    @Test
    public void repeatOneReplaysTheSongButTheButtonsMoveWithoutWrapping() {
        // RepeatOne on song end returns b itself; the button steps to c, then gives null at the
        // end instead of wrapping, leaving c current, and previous steps back to b.
        AudioTrackList list = list(1);
        assertEquals("b", next(list, AudioRepeatMode.RepeatOne, SONG_ENDED));
        assertEquals("c", next(list, AudioRepeatMode.RepeatOne, BUTTON));
        assertNull(next(list, AudioRepeatMode.RepeatOne, BUTTON));
        assertEquals("c", list.getCurrentTrack().mId);
        assertEquals("b", previous(list, AudioRepeatMode.RepeatOne, BUTTON));
    }

    @Test
    public void oneTrackAndInTurnStopAtTheEnd() {
        // OneTrack ends after the current song, returning null with b still current; InTurn moves
        // from b to c and then gives null past the end.
        AudioTrackList single = list(1);
        assertNull(next(single, AudioRepeatMode.OneTrack, SONG_ENDED));
        assertEquals("b", single.getCurrentTrack().mId);
        AudioTrackList inTurn = list(1);
        assertEquals("c", next(inTurn, AudioRepeatMode.InTurn, SONG_ENDED));
        assertNull(next(inTurn, AudioRepeatMode.InTurn, SONG_ENDED));
    }

    @Test
    public void shuffleNeverRepeatsTheCurrentSongAndReachesEveryOther() {
        // 200 alternating moves, next on song end and previous on the button: each result must
        // differ from the track before it, and together the results must cover all three ids, a
        // included once the list has left it.
        AudioTrackList list = list(0);
        Set<Object> played = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            Object before = list.getCurrentTrack().mId;
            Object after = i % 2 == 0 ? next(list, AudioRepeatMode.Random, SONG_ENDED) : previous(list, AudioRepeatMode.Random, BUTTON);
            assertNotEquals(before, after);
            played.add(after);
        }
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), played);
    }
}
