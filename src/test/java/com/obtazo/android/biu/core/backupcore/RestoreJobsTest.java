package com.obtazo.android.biu.core.backupcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.obtazo.android.biu.Phone;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.core.backupcore.jobrunner.StorageFilePathConverter;
import com.obtazo.android.biu.core.backupcore.listeners.PreferenceBackupStateInfo;
import com.obtazo.android.biu.ui.backup.activity.DeleteBackupActivity;
import com.obtazo.android.biu.ui.backup.activity.RestoreBackupActivity;
import com.obtazo.android.biu.ui.backup.activity.RestoreSelectDeviceActivity;
import com.obtazo.android.biu.ui.backup.activity.RestoreSelectSourceActivity;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import host.pc.PCHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.stream.Stream;

/**
 * Restoring a backup set from the PC, counting what a set holds, and deleting a set, as a new user
 * meets them: the phone backs up contacts and photos to the PC stand-in from the app's start, then
 * opens the restore screen (on this API level the settings offer no restore row, so the restore
 * screen is reached as its notification or another app opens it, and its circle leads on to the
 * sets on the PC) or the settings' delete row.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreJobsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private PCHost mPC;
    private Phone mPhone;

    @Before
    public void setUp() throws Exception {
        mPC = new PCHost(mFolder.newFolder("pc"), 0);
        mPC.start();
        mPhone = Phone.withFreshInstall().connectWifi("home", "127.0.0.2", 8).battery(80, false);
        mPhone.data().addSamples();
        mPhone.launch();
        mPhone.acceptTermsAndGrantPermissions();
    }

    @After
    public void tearDown() {
        mPC.stop();
    }

    @Test
    public void restoreBringsBackTheDeletedContactAndPhotoFromThisPhonesSet() throws Exception {
        backUpContactsAndPhotos();
        anotherPhonesSet("Pixel 7");
        File kept = phoneFile("DCIM/Camera/IMG_0001.jpg");
        long keptTime = kept.lastModified();
        File deleted = phoneFile("DCIM/Camera/IMG_0002.jpg");
        byte[] photo = Files.readAllBytes(deleted.toPath());
        mPhone.data().deleteContact("Alan Turing");
        mPhone.data().deleteFile("DCIM/Camera/IMG_0002.jpg");

        openTheSetsToRestore();
        assertTrue(mPhone.shows("\"Pixel 7\"\n  [chk] AppCompatCheckBox\n"));
        assertTrue(mPhone.shows("\"robolectric\"\n  [chk] AppCompatCheckBox (checked)\n"));
        mPhone.tap("btnNext");
        mPhone.waitForText("3 contacts", 10000);
        mPhone.tapItem("listView", 0);
        mPhone.tapItem("listView", 2);
        mPhone.tap("btnNext");

        assertEquals(RestoreBackupActivity.class, mPhone.current().getClass());
        mPhone.waitForText("Last restore successful", 20000);
        assertEquals(Arrays.asList("Ada Lovelace", "Grace Hopper", "Alan Turing"), mPhone.data().contactNames());
        // the camera folder lies outside the app's own external folder: the photo comes back under
        // the app's "restored" folder, keeping its original path, and the media scanner is told
        File restored = new File(StorageFilePathConverter.getDefaultRestorePath(SourceType.Photo, deleted.getPath()));
        assertArrayEquals(photo, Files.readAllBytes(restored.toPath()));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction()) && Uri.fromFile(restored).equals(intent.getData())));
        // a photo still on the phone stays as it is
        assertEquals(keptTime, kept.lastModified());
        assertFalse(new File(StorageFilePathConverter.getDefaultRestorePath(SourceType.Photo, kept.getPath())).exists());
    }

    @Test
    public void theSourceScreenCountsWhatTheSetHoldsRefusesNextUntilASourceIsPickedAndTheCircleRestoresIt() throws Exception {
        backUpContactsAndPhotos();
        mPhone.data().deleteContact("Alan Turing");

        openTheSetsToRestore();
        mPhone.tap("btnNext");

        assertEquals(RestoreSelectSourceActivity.class, mPhone.current().getClass());
        mPhone.waitForText("3 contacts", 10000);
        assertTrue(mPhone.shows("\"Photos\"\n  [summary] AppCompatTextView \"2 files, 68.02 KB\""));
        assertTrue(mPhone.shows("\"Videos\"\n  [summary] AppCompatTextView \"0 file, 0 B\""));
        assertTrue(mPhone.shows("[btnNext] AppCompatButton \"Restore now\" (disabled)"));
        mPhone.tap("btnNext");
        assertEquals(RestoreSelectSourceActivity.class, mPhone.current().getClass());
        mPhone.tapItem("listView", 2);
        assertTrue(mPhone.view("btnNext").isEnabled());
        mPhone.tapItem("listView", 2);
        assertFalse(mPhone.view("btnNext").isEnabled());

        // what was picked is what the restore screen's circle restores, from the set it was picked in
        mPhone.tapItem("listView", 0);
        mPhone.back();
        mPhone.back();
        assertEquals(RestoreBackupActivity.class, mPhone.current().getClass());
        mPhone.tap("circle");
        mPhone.waitForText("Last restore successful", 20000);
        assertEquals(Arrays.asList("Ada Lovelace", "Grace Hopper", "Alan Turing"), mPhone.data().contactNames());
    }

    @Test
    public void deletingASetRemovesItsFolderOnThePCAndTheRestoreListNoLongerOffersIt() throws Exception {
        backUpContactsAndPhotos();
        anotherPhonesSet("Pixel 7");
        PCStorage storage = (PCStorage) StorageService.getInstance().getStorage(StorageType.PC);
        File cache = storage.ensureLocalBackupCache().getFolder();
        assertTrue(cache.list().length > 0);

        mPhone.menu("setting");
        mPhone.tapPreference("delete");
        assertEquals(DeleteBackupActivity.class, mPhone.current().getClass());
        mPhone.waitFor("the backup sets", 10000, () -> mPhone.view("btnDelete").isEnabled());
        assertTrue(mPhone.shows("\"robolectric\"\n  [chk] AppCompatCheckBox (checked)\n"));
        mPhone.tap("btnDelete");
        assertTrue(mPhone.shows("Delete the backup of this device?"));
        mPhone.tap("ok");

        mPhone.waitForText("The backup was deleted.", 20000);
        assertFalse(new File(mPC.getRoot(), "robolectric").exists());
        assertTrue(new File(mPC.getRoot(), "Pixel 7/.meta/backup_info.sqlite").isFile());
        assertNull(storage.getLocalBackupCache());
        assertEquals(0, cache.list().length);
        assertEquals(0, PreferenceBackupStateInfo.getLastSuccessBackupDate(RuntimeEnvironment.getApplication(), StorageType.PC));

        mPhone.tap("done");
        mPhone.back();
        openTheSetsToRestore();
        assertTrue(mPhone.shows("\"Pixel 7\"\n  [chk] AppCompatCheckBox (checked)\n"));
        assertFalse(mPhone.shows("robolectric"));
    }

    /**
     * From the main screen: picks contacts and photos, connects the PC by its QR code, backs up
     * now and declines the rating that the first backup asks for.
     */
    private void backUpContactsAndPhotos() {
        mPhone.tap("circle");
        mPhone.tapItem("listView", 1);
        mPhone.tapItem("listView", 3);
        mPhone.tap("btnNext");
        mPhone.tap("btnBackup");
        mPhone.tap("btnScan");
        mPhone.answerPermissions(true);
        mPhone.tap("btnScan");
        mPhone.scan(mPC.getConnectionString());
        mPhone.waitFor("the PC", 10000, () -> mPhone.view("ok_layout").isShown());
        mPhone.tap("btnOperation");
        mPhone.waitForText("Last backup successful", 20000);
        mPhone.tap("cancel");
    }

    /** Opens the restore screen, taps its circle and waits for the list of sets on the PC. */
    private void openTheSetsToRestore() {
        mPhone.open(new Intent(RuntimeEnvironment.getApplication(), RestoreBackupActivity.class));
        mPhone.tap("circle");
        assertEquals(RestoreSelectDeviceActivity.class, mPhone.current().getClass());
        mPhone.waitFor("the backup sets", 10000, () -> mPhone.view("btnNext").isEnabled());
    }

    /**
     * Puts on the PC the set that another phone running the app made: this phone's set under that
     * phone's name, with that phone's ID file (a dot and 32 hex digits) in place of this one's.
     */
    private void anotherPhonesSet(String name) throws Exception {
        Path from = new File(mPC.getRoot(), "robolectric").toPath();
        Path to = new File(mPC.getRoot(), name).toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else if (path.getFileName().toString().matches("\\.[0-9a-f]{32}")) {
                    Files.createFile(target.resolveSibling(".0f1e2d3c4b5a69788796a5b4c3d2e1f0"));
                } else {
                    Files.copy(path, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }

    private static File phoneFile(String relativePath) throws Exception {
        return new File(Environment.getExternalStorageDirectory(), relativePath).getCanonicalFile();
    }
}
