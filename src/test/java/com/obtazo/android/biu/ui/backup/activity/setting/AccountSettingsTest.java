/*
 * Signs a CloudHost account in from AccountSettingsActivity, gives it a capacity and a file, and
 * reopens the screen to check the quota text it shows. It then checks that the storage preference
 * hands the host's web client URL to the browser as an ACTION_VIEW intent. Tapping link again must
 * sign out, clear the stored access token and remove the storage preference.
 */
package com.obtazo.android.biu.ui.backup.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.preference.PreferenceActivity;

import com.obtazo.android.biu.CloudService;
import com.obtazo.android.biu.Phone;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.account.PreferenceAccount;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.CloudStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import host.cloud.CloudHost;

/**
 * The cloud account settings against the cloud service stand-in: the account's used and total
 * space, the web client opened in the browser, and signing out. The screen is started directly,
 * as the settings list offers it only while the cloud is the backup target, which the
 * configuration switches off.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    private CloudHost mHost;
    private Phone mPhone;

    @BeforeClass
    public static void pointAppAtStandIn() {
        CloudService.host();
    }

    @Before
    public void setUp() {
        mPhone = CloudService.newPhone();
        mHost = CloudService.host();
    }

    private static CloudStorage storage() {
        return (CloudStorage) StorageService.getInstance().getStorage(StorageType.CLOUD_POGO);
    }

    @Test
    public void showsQuotaOpensWebClientAndSignsOut() throws Exception {
        String email = CloudService.newAccount("claude", "shannon1");
        // 2,000,000,000 bytes, shown below as 2.00 GB, so the screen counts in powers of ten.
        mHost.setCapacity(email, 2_000_000_000L);
        mPhone.open(new Intent(RuntimeEnvironment.getApplication(), AccountSettingsActivity.class));
        mPhone.tapPreference("link");
        CloudService.signInOnTheScreenInFront(mPhone, email, "shannon1");
        File folder = mHost.getFolder(email);
        // 1,500,000 zero bytes in the account's folder, shown as 1.50 MB used.
        Files.write(new File(folder, "notes.bin").toPath(), new byte[1_500_000]);
        // The screen is left and opened afresh so that the quota is read after the file exists.
        mPhone.back();
        mPhone.open(new Intent(RuntimeEnvironment.getApplication(), AccountSettingsActivity.class));

        mPhone.waitForText("1.50 MB used of 2.00 GB", 10000);
        mPhone.tapPreference("stroage");
        assertEquals(Intent.ACTION_VIEW, mPhone.external().get(0).getAction());
        assertEquals(mHost.getWebClientUrl(), mPhone.external().get(0).getDataString());

        mPhone.tapPreference("link");
        mPhone.waitForText("Sign in to the cloud account", 10000);
        assertFalse(storage().getCurrentAccount().isLoggedIn());
        // Signing out leaves an empty access token in the preferences rather than a missing one.
        assertEquals("", PreferenceAccount.getAccessTokenFromPreference(RuntimeEnvironment.getApplication()).mValue);
        // findPreference returns null because the storage entry is gone from the signed-out
        // screen.
        assertNull(((PreferenceActivity) mPhone.current()).findPreference("stroage"));
    }
}
