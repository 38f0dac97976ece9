/*
 * Signs a new account in through the CLOUD_POGO storage, then drives one BackupClient through a
 * file round trip: make a folder under the root "0", make a file in it, upload, find it by name
 * and by id, download and compare the bytes, move it to the root under a new name, remove the
 * folder and list the root. Each step uses ids or URLs that an earlier step returned, so the steps
 * must keep this order.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtazo.android.biu.CloudService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.account.CloudAccount;
import com.obtazo.android.biu.backendapi.backupapiwrapper.account.CloudStorageInfo;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.CloudStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.cloudapis.model.base.FileInfo;
import com.obtazo.android.cloudapis.utils.BackendTimeUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.cloud.CloudHost;

/**
 * The storage calls of the cloudapis module as BackupClient runs them (BackupClient, CloudApi,
 * StorageApi on Retrofit and OkHttp) against the cloud service stand-in, with the storage host and
 * token that signing in fetched.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupClientTest {

    /**
     * JUnit makes a new folder for each test and deletes it afterwards, so the upload source and
     * the download copy never carry over between runs.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private CloudHost mHost;

    @BeforeClass
    public static void pointAppAtStandIn() {
        CloudService.host();
    }

    @Before
    public void setUp() {
        CloudService.newPhone();
        mHost = CloudService.host();
    }

    @Test
    public void filesRoundTrip() throws Exception {
        String email = CloudService.newAccount("donald", "knuth1234");
        CloudStorage storage = (CloudStorage) StorageService.getInstance().getStorage(StorageType.CLOUD_POGO);
        // The login callback counts down whether or not sign-in succeeded, so the await only
        // proves that the callback ran within 10 seconds; success shows in the calls that follow.
        CountDownLatch signedIn = new CountDownLatch(1);
        ((CloudAccount) storage.createAccount(email)).login("knuth1234", (ok, result, e, id) -> signedIn.countDown());
        assertTrue(signedIn.await(10, TimeUnit.SECONDS));
        CloudStorageInfo info = storage.getStorageInfo();
        BackupClient client = new BackupClient();
        client.setContext(RuntimeEnvironment.getApplication());
        long now = BackendTimeUtils.getCurrentTimeLong();
        // Each card is 38 ASCII bytes (12 + 16 + 10), so 100 copies make 3800 bytes, the size
        // given when the file is created and checked again after the upload and the download.
        byte[] content = "BEGIN:VCARD\nFN:Donald Knuth\nEND:VCARD\n".repeat(100).getBytes();
        File local = mFolder.newFile("contacts.vcf");
        Files.write(local.toPath(), content);

        // The fifth argument is true for the folder and false for the file, which matches the
        // directory flag asserted just below.
        FileInfo folder = client.createFileSync(info, "0", "Pixel", 0L, true, now, now, false);
        FileInfo file = client.createFileSync(info, folder.getFileid(), "contacts.vcf", (long) content.length, false, now, now, true);
        assertTrue(folder.getIs_dir());
        assertEquals(folder.getFileid(), file.getParentid());
        assertTrue(client.uploadDataSync(info, file.getUrls().getUpload(), local, "text/x-vcard", null));

        assertEquals(content.length, client.searchFileByNameSync(info, "contacts.vcf", folder.getFileid()).getSize());
        assertEquals("contacts.vcf", client.searchFileByIdSync(info, file.getFileid(), folder.getFileid()).getName());
        File copy = new File(mFolder.getRoot(), "copy.vcf");
        // Passing the expected length of 3800 and then comparing every byte checks that the
        // download returns exactly what was uploaded.
        assertTrue(client.downloadFileSync(info, content.length, file.getUrls().getDownload(), copy, null));
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));

        FileInfo moved = client.moveFileSync(info, file.getFileid(), "0", "card.vcf").getData();
        assertEquals("0", moved.getParentid());
        // The file was moved out first, so removing the folder leaves it alone; the root then
        // lists only card.vcf, with the same file id it had before the move.
        assertTrue(client.removeFileSync(info, folder.getFileid(), true));
        List<FileInfo> root = client.listFilesSync(info, "0", 0, 10, false, "+name", null);
        assertEquals(1, root.size());
        assertEquals("card.vcf", root.get(0).getName());
        assertEquals(file.getFileid(), root.get(0).getFileid());
    }
}
