/*
 * Plays songs from a signed-in cloud account through AudioPlayerService. setUp clears
 * AudioPlayer's static instance, then makes a phone and an account with three 60-second songs and
 * signs in. Each test opens the main screen, takes drawer entry 5, taps Blue Train, and waits
 * until the service exists and reports started. The helpers player(), playing() and title() read
 * back the service, its current track's title and the title on screen, so each button tap can be
 * checked against the player and the view. stopPlaying stops the shared player after every test.
 */
package com.obtazo.android.biu.ui.browser.activity.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.obtazo.android.audiocore.AudioPlayer;
import com.obtazo.android.audiocore.AudioPlayerState;
import com.obtazo.android.audiocore.AudioRepeatMode;
import com.obtazo.android.biu.CloudMedia;
import com.obtazo.android.biu.CloudService;
import com.obtazo.android.biu.Phone;
import com.obtazo.android.biu.core.audioplayer.service.AudioPlayerService;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.ui.backup.activity.MainActivityWithoutSlide;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import host.cloud.CloudHost;

/**
 * A song of the cloud account plays from the music library through AudioPlayerService and
 * the audiocore player; next, previous and the repeat button act as the player's rules say, the
 * playlist screen removes a song, and the notification's buttons drive the player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayMusicTest {
    private CloudHost mHost;
    private Phone mPhone;

    @BeforeClass
    public static void pointAppAtStandIn() {
        CloudService.host();
    }

    @Before
    public void setUp() throws Exception {
        // the player is one per process, and each test is a new phone
        ReflectionHelpers.setStaticField(AudioPlayer.class, "sInstance", null);
        mPhone = CloudService.newPhone();
        mHost = CloudService.host();
        String email = CloudService.newAccount("ella", "fitzgerald1");
        File folder = mHost.getFolder(email);
        // Written in the order one, two, three, which is the order the playing list follows below.
        CloudMedia.song(folder, "Music/one.mp3", "Blue Train", "John Coltrane", "Blue Train", "Jazz", 60);
        CloudMedia.song(folder, "Music/two.mp3", "Moment's Notice", "John Coltrane", "Blue Train", "Jazz", 60);
        CloudMedia.song(folder, "Music/three.mp3", "So What", "Miles Davis", "Kind of Blue", "Jazz", 60);
        CloudService.signIn(mPhone, email, "fitzgerald1");
    }

    @After
    public void stopPlaying() {
        // let go of this phone's audio focus and receivers before the next test's phone starts
        AudioPlayer.getInstance().stop();
    }

    private AudioPlayerService player() {
        // The waits test this for null before use, since the service may not be running yet.
        return mPhone.service(AudioPlayerService.class);
    }

    private String playing() {
        // The title comes from the current track's file, so it checks the player itself,
        // separately from the label on screen.
        return ((BrowserFile) player().getCurrentTrack().mAudioMetadata.getOriginalAudioFile()).getPropTitle();
    }

    private String title() {
        return ((TextView) mPhone.view("musicTitle")).getText().toString();
    }

    @Test
    public void songPlaysAndTheButtonsMoveThroughTheList() {
        mPhone.open(new Intent(RuntimeEnvironment.getApplication(), MainActivityWithoutSlide.class));
        // Opens the drawer through the action bar's home button.
        mPhone.menu("android:home");
        mPhone.tapItem("left_drawer", 5);
        mPhone.waitForText("3 songs", 10000);
        mPhone.tapText("Blue Train");

        assertTrue(mPhone.current() instanceof AudioPlayerActivity);
        mPhone.waitFor("the song to play", 10000, () -> player() != null && player().isStarted());
        assertEquals("Blue Train", title());
        assertEquals("Blue Train", playing());
        assertTrue(mPhone.shows("John Coltrane"));

        // The list wraps at both ends: from Blue Train, next gives Moment's Notice and previous
        // returns; a second previous goes to the last song, So What, and next from there goes back
        // to Blue Train.
        mPhone.tap("nextButton");
        assertEquals("Moment's Notice", title());
        mPhone.tap("previousButton");
        assertEquals("Blue Train", title());
        mPhone.tap("previousButton");
        assertEquals("So What", title());
        mPhone.tap("nextButton");
        assertEquals("Blue Train", title());

        // Each shuffle tap moves the mode on: RepeatAll first, then Random, then RepeatOne.
        assertEquals(AudioRepeatMode.RepeatAll, player().getRepeatMode());
        mPhone.tap("shuffleButton");
        assertEquals(AudioRepeatMode.Random, player().getRepeatMode());
        mPhone.tap("shuffleButton");
        assertEquals(AudioRepeatMode.RepeatOne, player().getRepeatMode());
        // the song plays to its end and starts again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        mPhone.settle();
        assertEquals("Blue Train", playing());
        assertEquals(AudioPlayerState.Started, player().getAudioPlayerState());
        // With RepeatOne set, the next button still moves to the following song.
        mPhone.tap("nextButton");
        assertEquals("Moment's Notice", title());
    }

    @Test
    public void playlistRemovesASongAndTheNotificationDrivesThePlayer() {
        mPhone.open(new Intent(RuntimeEnvironment.getApplication(), MainActivityWithoutSlide.class));
        mPhone.menu("android:home");
        mPhone.tapItem("left_drawer", 5);
        mPhone.waitForText("3 songs", 10000);
        mPhone.tapText("Blue Train");
        mPhone.waitFor("the song to play", 10000, () -> player() != null && player().isStarted());

        mPhone.tap("music_list");
        assertTrue(mPhone.current() instanceof AudioPlaylistActivity);
        // Row 1 is Moment's Notice; deleting it leaves Blue Train and So What, so the player's
        // list shrinks to 2.
        mPhone.tapInItem("audio_playlist", 1, "dropdown");
        mPhone.tap("delete");
        mPhone.tap("ok");
        assertEquals(2, player().getAudioListSize());
        assertTrue(mPhone.shows("So What") && !mPhone.shows("Moment's Notice"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The player's notification is posted under id 1080, and its content intent is immutable.
        Notification notification = shadowOf(manager).getNotification(1080);
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        // With Moment's Notice removed, next from Blue Train now gives So What.
        mPhone.tapNotification(1080, "next");
        assertEquals("So What", playing());
        // The song is playing, so play_pause pauses it.
        mPhone.tapNotification(1080, "play_pause");
        assertEquals(AudioPlayerState.Paused, player().getAudioPlayerState());
    }
}
