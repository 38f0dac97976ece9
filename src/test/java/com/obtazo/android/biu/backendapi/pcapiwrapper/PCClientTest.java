package com.obtazo.android.biu.backendapi.pcapiwrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obtazo.android.biu.Phone;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCServerInfo;
import com.obtazo.android.biu.backendapi.pcapiwrapper.loopj.SyncHttpClient;
import com.obtazo.android.biu.common.exception.BIUException;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The calls a backup makes to the PC: a file goes up in 8 KB chunks at growing offsets and is
 * committed whole, and a failed call maps to the error code the screens explain.
 */
@RunWith(RobolectricTestRunner.class)
public class PCClientTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private PCHost mPC;
    private PCClient mClient;
    private PCServerInfo mServer;
    private Phone mPhone;

    @Before
    public void setUp() throws Exception {
        mPC = new PCHost(mFolder.newFolder("pc"), 0);
        mPC.start();
        mPhone = new Phone().connectWifi("home", "127.0.0.2", 8);
        mClient = new PCClient(new SyncHttpClient());
        mClient.setContext(RuntimeEnvironment.getApplication());
        mServer = new PCServerInfo("pc", "127.0.0.1", new ArrayList<>(Collections.singletonList("127.0.0.1")), mPC.getPort());
        mClient.createDeviceSync(mServer, "phone");
    }

    @After
    public void tearDown() {
        mPC.stop();
    }

    @Test
    public void uploadSendsTheFileInChunksAndCommitsIt() throws Exception {
        byte[] content = new byte[2 * 8192 + 100];
        new Random(1).nextBytes(content);
        File local = mFolder.newFile("song.mp3");
        Files.write(local.toPath(), content);

        java.io.ByteArrayOutputStream requests = new java.io.ByteArrayOutputStream();
        java.io.PrintStream out = System.out;
        mPC.setVerbose(true);
        System.setOut(new java.io.PrintStream(requests, true));
        try {
            assertTrue(mClient.uploadFileSync(mServer, local, "phone", "Music/song.mp3"));
        } finally {
            System.setOut(out);
        }

        // one call opens the upload, three carry 8192, 8192 and 100 bytes, one commits
        assertEquals("POST /files/chunked_upload 200\n".repeat(4) + "POST /files/commit_chunked_upload 200\n",
                requests.toString());

        assertArrayEquals(content, Files.readAllBytes(new File(mPC.getRoot(), "phone/Music/song.mp3").toPath()));
    }

    @Test
    public void failedCallsMapToErrorCodes() throws Exception {
        File local = mFolder.newFile("video.mp4");
        Files.write(local.toPath(), new byte[3 * 8192]);

        mPC.setSpaceLimit(8192);
        assertError(110, 15014, () -> mClient.uploadFileSync(mServer, local, "phone", "video.mp4"));
        mPC.setSpaceLimit(-1);

        mClient.setInterrupt(true);
        assertError(107, 11000, () -> mClient.uploadFileSync(mServer, local, "phone", "video.mp4"));
        mClient.setInterrupt(false);

        assertError(104, 9999, () -> mClient.getServiceInfoSync(null));

        mPC.stop();
        assertError(408, 12311, () -> mClient.getServiceInfoSync(mServer));

        mPhone.disconnect();
        assertError(404, 9999, () -> mClient.getServiceInfoSync(mServer));
    }

    private interface Call {
        Object run() throws BIUException;
    }

    private static void assertError(int code, int detail, Call call) {
        try {
            call.run();
            fail("no error, expected " + code);
        } catch (BIUException e) {
            assertEquals("code", code, e.getErrorCode());
            assertEquals("detail", detail, e.getDetailedErrorCode());
        }
    }
}
