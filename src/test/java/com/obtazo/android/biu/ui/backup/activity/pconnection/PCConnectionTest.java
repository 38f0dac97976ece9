package com.obtazo.android.biu.ui.backup.activity.pconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obtazo.android.biu.Phone;
import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCConnectionState;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.ui.backup.activity.DeleteBackupActivity;
import com.obtazo.android.biu.ui.backup.activity.MainActivityWithoutSlide;
import com.obtazo.android.biu.ui.backup.activity.QR.ScannerActivity;
import com.obtazo.android.biu.ui.backup.activity.setting.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

import host.pc.PCHost;

/**
 * The PC connection jobs as a user does them, with the PC companion stand-in running on this
 * machine and the phone on Wi-Fi 127.0.0.2/8: reaching the connection screen, connecting by the
 * QR code (from the screen, the setup guide and the wizard), its failures, and disconnecting.
 */
@RunWith(RobolectricTestRunner.class)
public class PCConnectionTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Context mContext = RuntimeEnvironment.getApplication();
    private PCHost mHost;
    private Phone mPhone;

    @Before
    public void startPhoneAndPC() throws Exception {
        mHost = new PCHost(mFolder.newFolder("pc"), 0);
        mHost.start();
        mPhone = new Phone().connectWifi("home", "127.0.0.2", 8);
        mPhone.launch();
        mPhone.acceptTermsAndGrantPermissions();
    }

    @After
    public void stopPC() {
        mHost.stop();
        // the app's storage objects outlive the test: the next one starts with no PC
        pcStorage().resetServerInfo();
    }

    /**
     * The tests expect the screen and the settings summary to show this machine's host name as the
     * PC name.
     */
    private static String pcName() throws Exception {
        return InetAddress.getLocalHost().getHostName();
    }

    private String text(String id) {
        return ((TextView) mPhone.view(id)).getText().toString();
    }

    private boolean visible(String id) {
        return mPhone.view(id).isShown();
    }

    /** What the settings screen in front shows under "PC connection". */
    @SuppressWarnings("deprecation")
    private String pcSummary() {
        CharSequence summary = ((SettingsActivity) mPhone.current()).findPreference("pc").getSummary();
        // A missing summary becomes an empty string, so assertNotEquals against the PC name still
        // works.
        return summary == null ? "" : summary.toString();
    }

    private void openPCSettings() {
        mPhone.menu("setting");
        mPhone.tapPreference("pc");
    }

    /** Points the camera at the code after tapping the screen's scan button. */
    private void scan(String button, String code) {
        mPhone.tap(button);
        // Fails early if the button did not open the scanner.
        assertTrue(mPhone.current() instanceof ScannerActivity);
        mPhone.scan(code);
    }

    private void waitConnected() {
        mPhone.waitFor("connected", 10000, () -> mPhone.view("ok_layout").isShown());
    }

    private PCStorage pcStorage() {
        return (PCStorage) StorageService.getInstance().getStorage(StorageType.PC);
    }

    @Test
    public void backupWithoutPCConnectsByQRCodeThenBacksUpNow() throws Exception {
        // With no PC connected, starting a backup from the main screen lands on the connection
        // screen instead.
        mPhone.tap("circle");
        mPhone.tap("btnNext");
        mPhone.tap("btnBackup");
        assertTrue(mPhone.current() instanceof PCConnectionActivity);
        assertEquals("home", text("wifi_name"));

        // The first tap of btnScan only raises the permission request; after it is granted, scan()
        // taps again to open the scanner.
        mPhone.tap("btnScan");
        mPhone.answerPermissions(true);
        scan("btnScan", mHost.getConnectionString());
        waitConnected();
        assertEquals(pcName(), text("server_name"));
        // Reached from a backup, the operation button offers to back up now; reached from delete
        // in the settings, it offers delete_now.
        assertEquals(mContext.getString(R.string.backup_now), text("btnOperation"));

        mPhone.tap("btnOperation");
        assertTrue(mPhone.current() instanceof MainActivityWithoutSlide);
    }

    @Test
    public void deleteFromSettingsOpensDeleteScreenOnceConnected() {
        mPhone.menu("setting");
        mPhone.tapPreference("delete");
        assertTrue(mPhone.current() instanceof PCConnectionActivity);

        mPhone.tap("btnScan");
        mPhone.answerPermissions(true);
        scan("btnScan", mHost.getConnectionString());
        waitConnected();
        assertEquals(mContext.getString(R.string.delete_now), text("btnOperation"));

        mPhone.tap("btnOperation");
        assertTrue(mPhone.current() instanceof DeleteBackupActivity);
    }

    @Test
    public void disconnectTellsThePCAndForgetsIt() throws Exception {
        openPCSettings();
        mPhone.tap("btnScan");
        mPhone.answerPermissions(true);
        scan("btnScan", mHost.getConnectionString());
        waitConnected();
        // Back on the settings, the pc summary names the connected PC.
        mPhone.back();
        assertEquals(pcName(), pcSummary());

        // Reopening the screen while connected shows the connected layout again.
        mPhone.tapPreference("pc");
        waitConnected();
        mPhone.tap("btnDisconnect");
        mPhone.waitFor("the scan button", 10000, () -> visible("btnScan"));
        String device = pcStorage().ensureBackupDeviceName();
        // The host has recorded the DisConnected index for this phone's device name, and the app
        // no longer treats the PC as reachable.
        assertEquals(Integer.valueOf(PCConnectionState.DisConnected.getIndex()), mHost.getConnectionState(device));
        assertFalse(pcStorage().isAccessible());
        mPhone.back();
        assertNotEquals(pcName(), pcSummary());
    }

    @Test
    public void scanFailuresShowWhyAndOfferScanningAgain() {
        openPCSettings();
        mPhone.tap("btnScan");
        mPhone.answerPermissions(true);

        // A code that is not a connection string fails with check_your_pc_setting.
        scan("btnScan", "https://example.com/not-a-connection-string");
        assertTrue(visible("failed_layout"));
        assertEquals(mContext.getString(R.string.check_your_pc_setting), text("reason"));

        mPhone.connectWifi("office", "192.168.1.20", 24);
        scan("btnScanAgain", mHost.getConnectionString());
        assertTrue(visible("failed_layout"));
        assertEquals(mContext.getString(R.string.error_not_same_gateway), text("reason"));

        mPhone.connectWifi("home", "127.0.0.2", 8);
        // The code is taken before the host stops, so the scan reads a valid string for a PC that
        // no longer answers; the screen falls back to the scan button.
        String code = mHost.getConnectionString();
        mHost.stop();
        scan("btnScanAgain", code);
        mPhone.waitFor("the scan button", 10000, () -> visible("btnScan"));
        assertFalse(pcStorage().isAccessible());
    }

    @Test
    public void withoutWifiOffersWifiSettingsUntilJoined() {
        mPhone.disconnect();
        openPCSettings();
        assertTrue(visible("layout_wifi_unavailable"));
        mPhone.tap("btnSetWifi");
        // The first intent handed outside the app opens the Wi-Fi settings.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, mPhone.external().get(0).getAction());

        mPhone.connectWifi("home", "127.0.0.2", 8);
        // Lets the screen react to the joined network before the checks.
        mPhone.settle();
        assertTrue(visible("btnScan"));
        assertEquals("home", text("wifi_name"));
    }

    @Test
    public void guideMailsTheLinkAndScansIntoAConnection() throws Exception {
        openPCSettings();
        mPhone.tap("scan_qr_pc");
        assertTrue(mPhone.current() instanceof PCGuideLineActivity);

        mPhone.tap("sendLink");
        Intent chooser = mPhone.external().get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a mailto SENDTO intent whose text is the nero_url string.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(mContext.getString(R.string.nero_url), mail.getStringExtra(Intent.EXTRA_TEXT));

        scan("scan_code_now", mHost.getConnectionString());
        // Scanning from the guide returns to the connection screen, which then connects.
        assertTrue(mPhone.current() instanceof PCConnectionActivity);
        waitConnected();
        assertEquals(pcName(), text("server_name"));
    }

    /**
     * The connection screen keeps its wizard links hidden: the wizard opens from the settings as
     * another app would open it.
     */
    @Test
    public void wizardScansAndHandsTheConnectionBack() throws Exception {
        // Opening the settings first puts them under the wizard, so back returns there and the pc
        // summary can be read.
        mPhone.menu("setting");
        mPhone.open(new Intent(mContext, PCConnectionWizardActivity.class));
        assertTrue(mPhone.current() instanceof PCConnectionWizardActivity);
        assertEquals("home", text("guide_wifi_status"));
        // The wizard moves its ViewPager to the second slide, index 1, by itself; the test waits
        // for that before scanning.
        mPhone.waitFor("the scan slide", 10000, () -> ((ViewPager) mPhone.view("viewpager")).getCurrentItem() == 1);

        scan("guide_scan_now", mHost.getConnectionString());
        assertTrue(visible("successlayout"));
        assertEquals(pcName(), text("who"));

        mPhone.back();
        assertEquals(pcName(), pcSummary());
    }
}
