package com.obtazo.android.biu.core.backupcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.obtazo.android.biu.Phone;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCServerInfo;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PreferenceStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.LongObject;
import com.obtazo.android.biu.core.backupcore.database.BackupInfoDB;
import com.obtazo.android.biu.core.backupcore.service.BackupService;
import com.obtazo.android.biu.ui.backup.activity.BackupSelectSourceActivity;
import com.obtazo.android.biu.ui.backup.activity.SelectStorageActivity;
import com.obtazo.android.biu.ui.backup.model.BackupSourceModel;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The backup jobs as a new user meets them, from the app's start: choose what to back up, choose
 * the target, back up now to the PC stand-in, cancel, watch status and progress, and the resume of
 * a backup that waited for its condition.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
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
    public void chooseWhatToBackUpShowsCountsAndSizes() {
        mPhone.tap("circle");
        assertEquals(BackupSelectSourceActivity.class, mPhone.current().getClass());
        mPhone.waitForText("3 contacts", 5000);
        assertTrue(mPhone.shows("2 files, 68.02 KB"));
        assertTrue(mPhone.shows("1 file, 96.00 KB"));

        // the menu clears the list when every row is ticked, also when they were ticked by hand
        mPhone.menu("select_all");
        for (int row = 0; row < ((android.widget.ListView) mPhone.view("listView")).getCount(); row++) {
            mPhone.tapItem("listView", row);
        }
        mPhone.menu("select_all");
        assertTrue(BackupSourceModel.getInstance().getSelectedItemTypes().isEmpty());
        mPhone.menu("select_all");

        pickContactsAndPhotos();

        assertEquals(Arrays.asList(SourceType.Contact, SourceType.Photo), BackupSourceModel.getInstance().getSelectedItemTypes());
        mPhone.tap("btnNext");
        assertEquals(SelectStorageActivity.class, mPhone.current().getClass());
    }

    @Test
    public void chooseTheTargetListsThePCAndKeepsItChosen() {
        mPhone.tap("circle");
        mPhone.tap("btnNext");

        assertEquals(1, ((android.widget.ExpandableListView) mPhone.view("listView")).getExpandableListAdapter().getGroupCount());
        assertTrue(mPhone.shows("[name] AppCompatTextView \"PC\""));
        assertTrue(((android.widget.CheckBox) mPhone.view("chk")).isChecked());
        assertTrue(PreferenceStorage.getIsStorageSelected(RuntimeEnvironment.getApplication(), StorageType.PC, false));
        assertEquals(StorageType.PC, StorageService.getInstance().getCurrentStorage().getType());
        // no PC yet: the button leads on to connecting one
        assertTrue(mPhone.shows("[btnBackup] AppCompatButton \"Next\""));
    }

    @Test
    public void backUpNowSendsContactsAndPhotosAndThenOnlyWhatChanged() throws Exception {
        mPhone.tap("circle");
        pickContactsAndPhotos();
        mPhone.tap("btnNext");
        mPhone.tap("btnBackup");
        mPhone.tap("btnScan");
        mPhone.answerPermissions(true);
        mPhone.tap("btnScan");
        mPhone.scan(mPC.getConnectionString());
        mPhone.waitFor("the PC", 10000, () -> mPhone.view("ok_layout").isShown());
        mPhone.tap("btnOperation");

        mPhone.waitForText("Last backup successful", 20000);
        assertTrue(mPhone.shows("Your first backup is done. Would you like to rate this app?"));
        File device = deviceFolder();
        File photo = find(new File(device, "Photos"), "IMG_0001.jpg");
        assertTrue(photo.getPath().endsWith("DCIM/Camera/IMG_0001.jpg"));
        assertArrayEquals(Files.readAllBytes(new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_0001.jpg").toPath()),
                Files.readAllBytes(photo.toPath()));
        assertNotNull(find(new File(device, "Photos"), "IMG_0002.jpg"));
        assertFalse(new File(device, "Music").exists());
        assertFalse(new File(device, "Videos").exists());
        File contacts = new File(device, ".data/PIMContacts/data.sqlite");
        assertTrue(contacts.isFile());
        assertNotNull(lastSuccessfulBackup(device));
        byte[] firstContacts = Files.readAllBytes(contacts.toPath());
        long photoTime = photo.lastModified();

        mPhone.back();
        mPhone.data().addContact("Katherine Johnson", "+1 757 555 0199", null);
        mPhone.tap("circle");

        mPhone.waitForText("Last backup successful", 20000);
        assertArrayEquals(firstContacts, Files.readAllBytes(new File(device, ".data/PIMContacts/data_bak.sqlite").toPath()));
        assertFalse(Arrays.equals(firstContacts, Files.readAllBytes(contacts.toPath())));
        assertEquals(photoTime, photo.lastModified());
    }

    @Test
    public void cancelDuringABackupStopsItAndSaysSo() throws Exception {
        Relay relay = new Relay(mPC.getPort());
        connect(relay.port());
        chooseSourcesAndTarget();
        relay.holdFrom("POST /files/chunked_upload?upload_id=", 1);
        mPhone.tap("circle");
        mPhone.waitFor("the first chunk", 10000, () -> relay.waiting() > 0);
        assertTrue(mPhone.shows("Backing up"));

        mPhone.tap("circle");
        assertTrue(mPhone.shows("Stop the running backup?"));
        mPhone.tap("ok");
        relay.resume();

        mPhone.waitForText("The last backup was cancelled.", 20000);
        assertEquals(4, (int) mPC.getConnectionState("robolectric"));
        assertFalse(new File(mPC.getRoot(), "robolectric/.meta/backup_info.sqlite").exists());
        relay.close();
    }

    @Test
    public void statusShowsProgressAndTheNotificationFollowsTheBackup() throws Exception {
        Relay relay = new Relay(mPC.getPort());
        connect(relay.port());
        chooseSourcesAndTarget();
        // contacts, music, then the first photo: its commit waits while the screen and the status bar show the backup
        relay.holdFrom("POST /files/commit_chunked_upload", 3);
        mPhone.tap("circle");
        mPhone.waitFor("the first photo's commit", 10000, () -> relay.waiting() > 0);
        mPhone.settle();
        assertTrue(mPhone.shows("Backing up"));
        assertTrue(mPhone.shows("Photos 1/2"));
        assertEquals(Arrays.asList("Backing up to PC: Tap to view details"), mPhone.notifications());
        // the screen's status query on the way back keeps the running backup in the foreground
        mPhone.home();
        mPhone.returnToApp();
        assertFalse(shadowOf(mPhone.service(BackupService.class)).isForegroundStopped());

        mPhone.home();
        relay.resume();
        mPhone.waitFor("the finished backup's notification", 20000,
                () -> mPhone.notifications().equals(Arrays.asList("Backing up to PC: Backup finished")));
        mPhone.returnToApp();
        assertTrue(mPhone.shows("Last backup successful"));
        relay.close();
    }

    @Test
    public void aBackupWaitingForTheBatteryResumesWhenItIsCharged() throws Exception {
        connect(mPC.getPort());
        chooseSourcesAndTarget();
        mPhone.battery(10, false);
        mPhone.tap("circle");
        mPhone.waitForText("The battery is low", 5000);
        assertTrue(mPhone.shows("Waiting"));

        mPhone.battery(60, true);

        mPhone.waitForText("Last backup successful", 20000);
        assertNotNull(lastSuccessfulBackup(deviceFolder()));
    }

    @Test
    public void withThePCStoppedTheBackupWaitsAndResumesWhenThePCIsConnectedAgain() throws Exception {
        connect(mPC.getPort());
        chooseSourcesAndTarget();
        int port = mPC.getPort();
        mPC.stop();

        mPhone.tap("circle");

        mPhone.waitForText("Could not connect to the PC.", 20000);
        assertTrue(mPhone.shows("Waiting"));
        mPC = new PCHost(mPC.getRoot(), port);
        mPC.start();
        connect(port);
        mPhone.waitForText("Last backup successful", 20000);
        assertNotNull(lastSuccessfulBackup(deviceFolder()));
    }

    /** Unticks Music and Videos on the source screen, leaving Contacts and Photos. */
    private void pickContactsAndPhotos() {
        mPhone.tapItem("listView", 1);
        mPhone.tapItem("listView", 3);
    }

    /** Goes once through the source and target screens, as the first backup asks, and back. */
    private void chooseSourcesAndTarget() {
        mPhone.tap("circle");
        mPhone.tap("btnNext");
        mPhone.back();
        mPhone.back();
    }

    /** Hands the app the PC's address as its QR code scan does, at the given port. */
    private void connect(int port) throws Exception {
        LongObject error = new LongObject();
        PCServerInfo info = PCServerInfo.getServerInfo(RuntimeEnvironment.getApplication(), mPC.getConnectionString(), error);
        info.mPort = port;
        ((PCStorage) StorageService.getInstance().getStorage(StorageType.PC)).setServerInfo(info);
        mPhone.settle();
    }

    private File deviceFolder() {
        return new File(mPC.getRoot(), "robolectric");
    }

    /** The file of that name in the folder or below it. */
    private static File find(File folder, String name) throws IOException {
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(folder.toPath())) {
            return files.filter(path -> path.getFileName().toString().equals(name)).findFirst().map(java.nio.file.Path::toFile)
                    .orElseThrow(() -> new AssertionError("no " + name + " under " + folder));
        }
    }

    private BackupInfoDB.BackupInfo lastSuccessfulBackup(File device) throws Exception {
        File copy = mFolder.newFile();
        Files.copy(new File(device, ".meta/backup_info.sqlite").toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        BackupInfoDB db = new BackupInfoDB(copy);
        try {
            return db.getLastSuccessfulBackupInfo();
        } finally {
            db.close();
        }
    }

    /**
     * The Wi-Fi between the phone and the PC: passes TCP connections on to the PC, and can hold a
     * chosen request and every one after it.
     */
    private static final class Relay {
        private final ServerSocket mServer;
        private final int mTarget;
        private final Object mLock = new Object();
        private boolean mPaused;
        private int mWaiting;
        private String mHoldPrefix;
        private int mHoldCount;

        Relay(int target) throws IOException {
            mTarget = target;
            mServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread accept = new Thread(() -> {
                try {
                    while (true) {
                        Socket client = mServer.accept();
                        Socket pc = new Socket(InetAddress.getLoopbackAddress(), mTarget);
                        pipe(client, pc, true);
                        pipe(pc, client, false);
                    }
                } catch (IOException closed) {
                    // the relay is closed
                }
            });
            accept.setDaemon(true);
            accept.start();
        }

        int port() {
            return mServer.getLocalPort();
        }

        /** Holds the given occurrence of a request starting with the prefix, and all after it, until resumed. */
        void holdFrom(String prefix, int occurrence) {
            synchronized (mLock) {
                mHoldPrefix = prefix;
                mHoldCount = occurrence;
            }
        }

        void resume() {
            synchronized (mLock) {
                mPaused = false;
                mHoldPrefix = null;
                mLock.notifyAll();
            }
        }

        int waiting() {
            synchronized (mLock) {
                return mWaiting;
            }
        }

        void close() throws IOException {
            resume();
            mServer.close();
        }

        private void pipe(Socket from, Socket to, boolean request) {
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[16384];
                try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        if (request) {
                            synchronized (mLock) {
                                if (mHoldPrefix != null && new String(buffer, 0, n, java.nio.charset.StandardCharsets.ISO_8859_1).startsWith(mHoldPrefix)
                                        && --mHoldCount == 0) {
                                    mPaused = true;
                                    mHoldPrefix = null;
                                }
                                mWaiting++;
                                while (mPaused) {
                                    mLock.wait();
                                }
                                mWaiting--;
                            }
                        }
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (IOException | InterruptedException closed) {
                    // one side closed the connection
                } finally {
                    try {
                        to.shutdownOutput();
                    } catch (IOException ignored) {
                        // already closed
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }
}
