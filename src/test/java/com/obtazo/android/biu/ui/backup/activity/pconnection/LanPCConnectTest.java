package com.obtazo.android.biu.ui.backup.activity.pconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.obtazo.android.biu.Phone;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCServerInfo;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.control.ABController;

import host.pc.AirborneHost;
import host.pc.PCHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The PC connection screen lists the PCs that answer LAN discovery, and Connect takes the
 * found PC's connection string over the airborne link, as a QR scan would give it.
 */
@RunWith(RobolectricTestRunner.class)
public class LanPCConnectTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private PCHost mPC;
    private AirborneHost mLan;

    @Before
    public void startPC() throws Exception {
        // Port 0 is passed in; the test reads the actual port back through getPort.
        mPC = new PCHost(mFolder.getRoot(), 0);
        mPC.start();
        mLan = new AirborneHost(mPC, 0, "Study PC");
        mLan.start();
        System.setProperty("airborne.discovery.port", Integer.toString(mLan.getDiscoveryPort()));
    }

    @After
    public void stopPC() {
        // Guarded because getInstance may be null, as when the test stopped before the screen
        // started discovery.
        if (ABController.getInstance() != null) {
            ABController.getInstance().stopDiscovery();
        }
        mLan.stop();
        mPC.stop();
        System.clearProperty("airborne.discovery.port");
    }

    @Test
    public void connectsToThePCFoundOnTheLan() throws Exception {
        Phone phone = new Phone().connectWifi("home", "127.0.0.2", 8);
        phone.launch();
        phone.acceptTermsAndGrantPermissions();
        phone.menu("setting");
        phone.tapPreference("pc");
        phone.waitForText("Study PC", 10000);

        phone.tap("btnABServerConnect");
        phone.waitFor("the connected screen", 10000, () -> phone.shows("[btnDisconnect]"));

        PCStorage storage = (PCStorage) StorageService.getInstance().getStorage(StorageType.PC);
        PCServerInfo server = storage.getServerInfo();
        assertNotNull(server);
        assertEquals("127.0.0.1", server.mCurrentIP);
        assertEquals(mPC.getPort(), server.mPort);
        assertEquals(PCHost.MAX_CHUNK_SIZE, storage.getMaxChunkSize());

        JSONObject device = new JSONObject(mLan.getDeviceInfo());
        assertEquals(0, device.getInt("result"));
        assertEquals("127.0.0.2", device.getString("ip"));
        assertEquals("255.0.0.0", device.getString("netmask"));
    }
}
