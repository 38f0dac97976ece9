/*
 * Each test starts a PCHost in a temporary folder and an AirborneHost on top of it, points client
 * discovery at that host's discovery port through a system property, and waits until the receiver
 * records the found server. Every broadcast action lands in mEvents in arrival order, so a test
 * clears the list, acts, then reads the first entry or the filtered sequence. tearDown stops
 * discovery, disconnects where it can, unregisters the receiver, stops both hosts and clears the
 * property, so one test's port does not carry into the next.
 */
package com.obtazo.airborne.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtazo.airborne.client.network.SecurityProvider;
import com.obtazo.android.biu.Phone;

import host.pc.AirborneHost;
import host.pc.PCHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The rules the LAN link rests on, against the PC's airborne stand-in: its authentication
 * refuses a wrong password, and a connection whose server falls quiet ends in the heartbeat
 * timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class ABClientTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets the receiver add entries while the test streams over it or clears
     * it, without a ConcurrentModificationException.
     */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The ON_SERVER broadcast carries the discovered server's info, kept so that connect
            // and the passcode calls can use its id; the action is still recorded like any other.
            if (intent.getAction().equals(IABClient.ON_SERVER)) {
                mServer = (ABServerInfo) intent.getSerializableExtra(IABClient.EXTRA_SERVER_INFO);
            }
            mEvents.add(intent.getAction());
        }
    };

    private Phone mPhone;
    private PCHost mPC;
    private AirborneHost mLan;
    private IABClient mClient;
    /**
     * Volatile because waitFor polls it for the value the receiver sets.
     */
    private volatile ABServerInfo mServer;

    @Before
    public void setUp() throws Exception {
        mPhone = new Phone().connectWifi("home", "127.0.0.2", 8);
        mPC = new PCHost(mFolder.getRoot(), 0);
        mPC.start();
        // Registered for both the server filter and the connection filter, so mEvents mixes
        // discovery and connection actions; this is why the heartbeat test filters by
        // CONNECTION_FILTER before comparing.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, IABClient.SERVER_FILTER);
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mReceiver, IABClient.CONNECTION_FILTER);
        mClient = ABClientFactory.CreateClient(1, mContext);
    }

    @After
    public void tearDown() {
        mClient.StopDiscovery();
        try {
            mClient.Disconnect();
        } catch (ABClientException e) {
            // not connected
        }
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
        mLan.stop();
        mPC.stop();
        System.clearProperty("airborne.discovery.port");
    }

    private void startLan(String password) throws Exception {
        mLan = new AirborneHost(mPC, 0, "Study PC");
        mLan.setPassword(password);
        mLan.start();
        // The property must be set before StartDiscovery, so that discovery looks on this host's
        // port.
        System.setProperty("airborne.discovery.port", Integer.toString(mLan.getDiscoveryPort()));
        mClient.StartDiscovery();
        mPhone.waitFor("the PC to be found", 5000, () -> mServer != null);
    }

    /** Connects and returns the first outcome: ON_CONNECT, ON_AUTH_NEEDED or ON_CONNECT_ERROR. */
    private String connect() throws Exception {
        // Cleared first, so that mEvents.get(0) is this attempt's outcome and not an earlier
        // event.
        mEvents.clear();
        mClient.Connect(mServer.getId());
        mPhone.waitFor("the connection's outcome", 10000, () -> !mEvents.isEmpty());
        return mEvents.get(0);
    }

    @Test
    public void authenticationRefusesAWrongPassword() throws Exception {
        startLan("open sesame");
        assertEquals(IABClient.ON_AUTH_NEEDED, connect());

        // A saved wrong passcode leads back to ON_AUTH_NEEDED rather than to ON_CONNECT_ERROR;
        // only the matching passcode gives ON_CONNECT.
        SecurityProvider security = new SecurityProvider(mContext);
        security.setPasscode(mServer.getId(), "open says me");
        security.savePasscode(mServer.getId());
        assertEquals(IABClient.ON_AUTH_NEEDED, connect());

        security.setPasscode(mServer.getId(), "open sesame");
        security.savePasscode(mServer.getId());
        assertEquals(IABClient.ON_CONNECT, connect());
    }

    @Test
    public void aQuietServerEndsInTheHeartbeatTimeout() throws Exception {
        startLan(null);
        // A heartbeat of 1 keeps the timeout short enough to come within the wait below; the run
        // of 3000 first shows that a server still answering never triggers it.
        mClient.SetHeartBeat(1);
        assertEquals(IABClient.ON_CONNECT, connect());

        mPhone.run(3000);
        assertFalse(mEvents.contains(IABClient.ON_HEARTBEAT_TIMEOUT));

        // With the host silent, the client must report ON_HEARTBEAT_TIMEOUT and then
        // ON_DISCONNECT; the wait ends on ON_DISCONNECT, and the filter drops the ON_SERVER
        // entries before the exact order is compared.
        mLan.setSilent(true);
        mPhone.waitFor("the heartbeat timeout", 8000, () -> mEvents.contains(IABClient.ON_DISCONNECT));
        assertEquals(List.of(IABClient.ON_CONNECT, IABClient.ON_HEARTBEAT_TIMEOUT, IABClient.ON_DISCONNECT),
                mEvents.stream().filter(IABClient.CONNECTION_FILTER::hasAction).collect(Collectors.toList()));
    }
}
