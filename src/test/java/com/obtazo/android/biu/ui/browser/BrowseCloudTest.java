/*
 * Drives the app's cloud browser end to end under Robolectric against the CloudHost that
 * CloudService hands out. Each test takes a fresh Phone in setUp and, unless it tests the
 * signed-out case, calls signIn to create an account. It then writes files straight into that
 * account's folder with CloudMedia and opens a screen through the drawer helper. After each step
 * it waits for the screen's count text before checking rows, screens and the intents the app sends
 * outside itself. signIn must run before any CloudMedia call, since it is what sets mFolder.
 */
package com.obtazo.android.biu.ui.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.android.biu.CloudMedia;
import com.obtazo.android.biu.CloudService;
import com.obtazo.android.biu.Phone;
import com.obtazo.android.biu.R;
import com.obtazo.android.biu.ui.backup.activity.MainActivityWithoutSlide;
import com.obtazo.android.biu.ui.backup.activity.account.SignInActivity;
import com.obtazo.android.biu.ui.browser.activity.FolderViewerActivity;
import com.obtazo.android.biu.ui.browser.activity.MusicAlbumViewerActivity;
import com.obtazo.android.biu.ui.browser.activity.MusicSongsActivity;
import com.obtazo.android.biu.ui.browser.activity.ViewPagerActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import host.cloud.CloudHost;

/**
 * Browsing the cloud account from the main screen's drawer against the cloud service stand-in: the
 * photo and video time lines and albums, the music library, files and documents with a document
 * opened, sharing a file as a link and deleting one; an empty account and a phone that is not
 * signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseCloudTest {
    /**
     * Positions in the left_drawer list passed to tapItem; they only work while the drawer keeps
     * its entries in this order.
     */
    private static final int PHOTOS = 4;
    private static final int MUSIC = 5;
    private static final int FILES = 6;
    private static final int DOCUMENTS = 7;

    /**
     * The host from CloudService.host(); its URL is the prefix the video stream and share links
     * are checked against.
     */
    private CloudHost mHost;
    private Phone mPhone;
    /**
     * Null until signIn sets it to the account's folder on the host, so tests that write files
     * call signIn first.
     */
    private File mFolder;

    @BeforeClass
    public static void pointAppAtStandIn() {
        // Runs once for the class, before setUp makes the first phone, so the host exists before
        // any app instance starts.
        CloudService.host();
    }

    @Before
    public void setUp() throws Exception {
        // A new phone per test, so a previous test's signed-in state and open screens do not carry
        // over.
        mPhone = CloudService.newPhone();
        mHost = CloudService.host();
    }

    /** A new account on the stand-in, signed in on the phone, with its folder to fill. */
    private void signIn() throws Exception {
        // The returned email is the key for both the host folder and the phone's sign-in, and the
        // password must match the one the account was made with.
        String email = CloudService.newAccount("grace", "hopper12");
        mFolder = mHost.getFolder(email);
        CloudService.signIn(mPhone, email, "hopper12");
    }

    private void drawer(int item) {
        // The helper can be called from any screen, for example after a tap moved into a folder
        // viewer; it reopens the main screen first because only that screen has the drawer.
        if (!(mPhone.current() instanceof MainActivityWithoutSlide)) {
            mPhone.open(new Intent(RuntimeEnvironment.getApplication(), MainActivityWithoutSlide.class));
        }
        // the drawer opens as a swipe from the screen's left edge opens it, in a sub-folder as well
        ((androidx.drawerlayout.widget.DrawerLayout) mPhone.view("drawer_layout")).openDrawer(androidx.core.view.GravityCompat.START);
        // Runs pending work so the opened drawer's list is ready before an item in it is tapped.
        mPhone.settle();
        mPhone.tapItem("left_drawer", item);
    }

    /**
     * Three photos and one video: the time line counts months, not files, so two photo months give
     * "2 items" and the June video shows up only under Videos; the Camera album holds both Camera
     * photos and the video, 3 files, while beach.jpg at the root is in no album.
     */
    @Test
    public void photosGroupByYearAndMonthAndOpenFullScreen() throws Exception {
        signIn();
        CloudMedia.photo(mFolder, "Camera/IMG_0001.jpg", "2024-05-10", 0xff0000);
        CloudMedia.photo(mFolder, "Camera/IMG_0002.jpg", "2024-05-12", 0x0000ff);
        CloudMedia.video(mFolder, "Camera/VID_0001.mp4", "2024-06-01");
        CloudMedia.photo(mFolder, "beach.jpg", "2023-08-01", 0x00ff00);

        drawer(PHOTOS);
        mPhone.waitForText("2 items", 10000);
        assertEquals(List.of("2024: May", "2023: August"), timeLineRows());

        // Cell 0 of the first row's month grid is May 2024, the newest month, holding IMG_0001 and
        // IMG_0002.
        mPhone.tapItem("listView_group_gridView", 0);
        assertTrue(mPhone.current() instanceof FolderViewerActivity);
        mPhone.waitForText("2 files", 10000);
        assertTrue(mPhone.shows("May 2024"));
        mPhone.tapItem("content_list", 0);
        assertTrue(mPhone.current() instanceof ViewPagerActivity);
        mPhone.waitForText("1 of 2", 10000);
        mPhone.waitFor("the photo", 10000, () -> ((ImageView) mPhone.view("preview")).getDrawable() instanceof BitmapDrawable);

        mPhone.back();
        mPhone.back();
        mPhone.tapText("Videos");
        mPhone.waitForText("1 item", 10000);
        mPhone.tapText("June");
        mPhone.waitForText("1 file", 10000);
        mPhone.tapItem("content_list", 0);
        // The video is not played in the app: the first intent sent outside carries a URL that
        // streams from the host's transfer path.
        Intent video = mPhone.external().get(0);
        assertEquals("video/*", video.getType());
        assertTrue(video.getDataString(), video.getDataString().startsWith(mHost.getUrl() + "/storage/transfer/"));
        mPhone.back();
        mPhone.tapText("Albums");
        mPhone.waitForText("1 album", 10000);
        mPhone.tapText("Camera");
        mPhone.waitForText("3 files", 10000);
    }

    /**
     * Six photos across five months, since the two August 2023 photos share a month: rows go
     * newest year first and, inside a row, newest month first, giving "2024: December May", "2023:
     * August January", "2022: July".
     */
    @Test
    public void timeLineKeepsEachYearsMonthsInOneRowNewestFirst() throws Exception {
        signIn();
        CloudMedia.photo(mFolder, "a.jpg", "2023-01-05", 0x111111);
        CloudMedia.photo(mFolder, "b.jpg", "2024-05-10", 0x222222);
        CloudMedia.photo(mFolder, "c.jpg", "2022-07-20", 0x333333);
        CloudMedia.photo(mFolder, "d.jpg", "2024-12-24", 0x444444);
        CloudMedia.photo(mFolder, "e.jpg", "2023-08-01", 0x555555);
        CloudMedia.photo(mFolder, "f.jpg", "2023-08-02", 0x666666);

        drawer(PHOTOS);
        mPhone.waitForText("5 items", 10000);
        assertEquals(List.of("2024: December May", "2023: August January", "2022: July"), timeLineRows());

        // Tapping the row rather than a month cell in its grid opens nothing.
        mPhone.tapItem("content_list", 0);
        assertTrue(mPhone.current() instanceof MainActivityWithoutSlide);
    }

    /** Each row of the time line as "year: month month ...", as the list's adapter draws them. */
    private List<String> timeLineRows() {
        ListView list = (ListView) mPhone.view("content_list");
        List<String> rows = new ArrayList<>();
        // Footer views sit after the rows in the adapter, so the count minus the footers leaves
        // only year rows.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            // A null convert view makes the adapter build a fresh row, so the text is read from
            // what the adapter draws rather than from views on screen.
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder text = new StringBuilder(((TextView) row.findViewById(R.id.listView_group_title)).getText()).append(':');
            GridView grid = row.findViewById(R.id.listView_group_gridView);
            // Each month cell of the row's grid adds its month label after a space, giving the
            // "year: month month" shape the tests compare.
            for (int j = 0; j < grid.getAdapter().getCount(); j++) {
                text.append(' ').append(((TextView) grid.getAdapter().getView(j, null, grid).findViewById(R.id.month)).getText());
            }
            rows.add(text.toString());
        }
        return rows;
    }

    @Test
    public void documentDownloadsAndOpens() throws Exception {
        signIn();
        // Its text is 25 characters long, the size the opened document must report.
        CloudMedia.text(mFolder, "Docs/report.pdf", "%PDF-1.4 quarterly report");
        CloudMedia.text(mFolder, "Docs/notes.txt", "shopping list");
        CloudMedia.photo(mFolder, "beach.jpg", "2023-08-01", 0x00ff00);

        drawer(FILES);
        // The root holds the Docs folder and beach.jpg, so 1 folder and 1 file; inside Docs there
        // are 2 files and no folder.
        mPhone.waitForText("1 folder 1 file", 10000);
        mPhone.tapText("Docs");
        mPhone.waitForText("0 folder 2 files", 10000);

        drawer(DOCUMENTS);
        // Documents lists report.pdf and notes.txt but not the photo.
        mPhone.waitForText("2 files", 10000);
        mPhone.tapText("report.pdf");
        // Confirms the dialog that comes up before the document is fetched and opened.
        mPhone.tap("ok");
        mPhone.waitFor("the document to open", 10000, () -> !mPhone.external().isEmpty());
        Intent view = mPhone.external().get(0);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The content URI must resolve through the app's own provider; its display name and size
        // show that the whole file arrived under its cloud name.
        try (Cursor document = RuntimeEnvironment.getApplication().getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(document.moveToFirst());
            assertEquals("report.pdf", document.getString(document.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals("%PDF-1.4 quarterly report".length(), document.getLong(document.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void musicGroupsSongsByTagsAndPlaylists() throws Exception {
        signIn();
        CloudMedia.song(mFolder, "Music/one.mp3", "Blue Train", "John Coltrane", "Blue Train", "Jazz", 60);
        CloudMedia.song(mFolder, "Music/two.mp3", "Moment's Notice", "John Coltrane", "Blue Train", "Jazz", 60);
        CloudMedia.song(mFolder, "Music/three.mp3", "So What", "Miles Davis", "Kind of Blue", "Modal", 60);
        // A playlist naming three.mp3 and two.mp3, shown as "Evening"; the .m3u is not counted
        // among the 3 songs.
        CloudMedia.text(mFolder, "Music/Evening.m3u", "#EXTM3U\nthree.mp3\ntwo.mp3\n");

        drawer(MUSIC);
        mPhone.waitForText("3 songs", 10000);
        // describe() gives the screen's text, so the indexOf comparisons check the order in which
        // the three titles are listed.
        String songs = mPhone.describe();
        assertTrue(songs, songs.indexOf("\"Blue Train\"") < songs.indexOf("\"Moment's Notice\"")
                && songs.indexOf("\"Moment's Notice\"") < songs.indexOf("\"So What\"") && songs.contains("\"Miles Davis\""));
        mPhone.tapText("Artists");
        mPhone.waitForText("2 artists", 10000);
        assertTrue(mPhone.shows("John Coltrane") && mPhone.shows("Miles Davis"));
        mPhone.tapText("Albums");
        mPhone.waitForText("2 albums", 10000);
        mPhone.tapText("Kind of Blue");
        assertTrue(mPhone.current() instanceof MusicAlbumViewerActivity);
        mPhone.waitForText("So What", 10000);
        assertFalse(mPhone.shows("Blue Train"));
        mPhone.back();
        mPhone.tapText("Genres");
        // Jazz and Modal make 2 genres.
        mPhone.waitForText("2 genres", 10000);
        mPhone.tapText("Playlists");
        mPhone.waitForText("1 playlist", 10000);
        mPhone.tapText("Evening");
        assertTrue(mPhone.current() instanceof MusicSongsActivity);
        // The playlist's 2 songs are the ones the .m3u names, and Blue Train is left out.
        mPhone.waitForText("2 songs", 10000);
        assertTrue(mPhone.shows("Moment's Notice") && mPhone.shows("So What") && !mPhone.shows("Blue Train"));
    }

    @Test
    public void shareGivesTheLinkOfTheShare() throws Exception {
        signIn();
        CloudMedia.text(mFolder, "Docs/notes.txt", "shopping list");

        drawer(DOCUMENTS);
        mPhone.waitForText("1 file", 10000);
        // Opens the menu of row 0, the only file, to reach the share action.
        mPhone.tapInItem("content_list", 0, "dropdown");
        mPhone.tap("share");
        mPhone.waitFor("the share chooser", 10000, () -> !mPhone.external().isEmpty());
        Intent chooser = mPhone.external().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        // The share link points under the host's /s/ path, and fetching it gives a page naming the
        // shared file.
        assertTrue(link, link.startsWith(mHost.getUrl() + "/s/"));
        try (InputStream page = new URL(link).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("notes.txt"));
        }
    }

    @Test
    public void deleteRemovesTheFileFromTheCloudAndTheList() throws Exception {
        signIn();
        File notes = CloudMedia.text(mFolder, "Docs/notes.txt", "shopping list");
        CloudMedia.text(mFolder, "Docs/report.pdf", "%PDF-1.4");

        drawer(DOCUMENTS);
        mPhone.waitForText("2 files", 10000);
        // Row 0 is notes.txt, as the checks below show, so the delete and its confirmation remove
        // that file.
        mPhone.tapInItem("content_list", 0, "dropdown");
        mPhone.tap("delete");
        mPhone.tap("ok");
        mPhone.waitForText("1 file", 10000);
        // The file itself is gone from the host folder, not only from the list.
        assertFalse(notes.exists());
        assertFalse(mPhone.shows("notes.txt"));
        assertTrue(mPhone.shows("report.pdf"));
    }

    @Test
    public void emptyAccountShowsNoItems() throws Exception {
        signIn();

        drawer(PHOTOS);
        // With nothing in the account the counts read zero: "0 item" for the time line and "0
        // folder 0 file" at the root.
        mPhone.waitForText("0 item", 10000);
        drawer(FILES);
        mPhone.waitForText("0 folder 0 file", 10000);
    }

    @Test
    public void withoutSignInTheBrowserOpensSignIn() {
        // No signIn here, so the phone has no account and mFolder stays null; opening Photos ends
        // on the sign-in screen.
        drawer(PHOTOS);

        mPhone.waitFor("the sign-in screen", 10000, () -> mPhone.current() instanceof SignInActivity);
    }
}
