/*
 * Follows the access token through sign-in, a new start, sign-out and refusal by the service.
 * signIn registers the account with the host, logs in and waits for the callback. The first test
 * clears CloudApi's token and builds a new BackupClient and CloudStorage, which must restore the
 * signed-in account from preferences. The second checks that both sign-out and a revoked token
 * leave an empty token in preferences and the account signed out.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.obtazo.android.biu.CloudService;
import com.obtazo.android.biu.Phone;
import com.obtazo.android.biu.backendapi.backupapiwrapper.BackupClient;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.CloudStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.cloudapis.CloudApi;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import host.cloud.CloudHost;

/**
 * How the cloud account keeps its access token: in the preferences from sign-in on, handed back to
 * the service calls when the app starts again, and dropped on sign-out and when the service no
 * longer accepts it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountTest {

    private CloudHost mHost;
    private Phone mPhone;
    /**
     * Both the preference reads and the storage rebuilt in the first test use this application
     * context.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void pointAppAtStandIn() {
        CloudService.host();
    }

    @Before
    public void setUp() {
        mPhone = CloudService.newPhone();
        mHost = CloudService.host();
    }

    /**
     * Asks StorageService each time, so a test sees whichever CLOUD_POGO storage the service holds
     * at that moment.
     */
    private static CloudStorage storage() {
        return (CloudStorage) StorageService.getInstance().getStorage(StorageType.CLOUD_POGO);
    }

    private CloudAccount signIn(String email, String password) throws Exception {
        // The account must exist on the host before login, or the sign-in asserted below could not
        // succeed.
        mHost.addAccount(email, password);
        CloudAccount account = (CloudAccount) storage().createAccount(email);
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean ok = new AtomicBoolean();
        // The callback may run on another thread; the AtomicBoolean carries its success flag back
        // to the test thread, and the latch bounds the wait at 10 seconds.
        account.login(password, (success, result, e, id) -> {
            ok.set(success);
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(ok.get());
        return account;
    }

    @Test
    public void tokenIsKeptForTheNextStart() throws Exception {
        String email = CloudService.newEmail("frances");
        CloudAccount account = signIn(email, "allen1234");
        // Equal values show that sign-in wrote the account's token into the preferences.
        assertEquals(account.getAccessToken().mValue, PreferenceAccount.getAccessTokenFromPreference(mContext).mValue);

        // With CloudApi's token cleared, the later storage call can only succeed if the rebuilt
        // storage hands back the token from preferences.
        CloudApi.getInstance().setNcsAuthToken(null);
        BackupClient client = new BackupClient();
        client.setContext(mContext);
        // A new client and storage with only a context stand for a fresh start; getCurrentAccount
        // must then rebuild the account from what sign-in saved.
        CloudStorage restarted = new CloudStorage(client);
        restarted.setContext(mContext);
        CloudAccount restored = (CloudAccount) restarted.getCurrentAccount();

        assertEquals(email, restored.getEmail());
        assertTrue(restored.isLoggedIn());
        // A non-null result shows that the service accepted the restored token.
        assertNotNull(restored.getStorageInfoSync());
    }

    @Test
    public void tokenIsDroppedOnSignOutAndWhenRefused() throws Exception {
        CloudAccount account = signIn(CloudService.newEmail("kathleen"), "booth1234");
        CountDownLatch signedOut = new CountDownLatch(1);
        account.logout((success, result, e, id) -> signedOut.countDown());
        // Waits, bounded at 10000, until the logout callback has counted the latch down.
        mPhone.waitFor("the sign-out", 10000, () -> signedOut.getCount() == 0);
        assertFalse(account.isLoggedIn());
        // After sign-out the preference read gives an empty string, not null.
        assertEquals("", PreferenceAccount.getAccessTokenFromPreference(mContext).mValue);

        account = signIn(CloudService.newEmail("sophie"), "wilson123");
        // The app's account and preferences still hold the token when the next call is made, so
        // that call runs into a refusal.
        CloudApi.getInstance().revokeSync();
        try {
            account.getStorageInfoSync();
            fail("the revoked token was accepted");
        } catch (BIUException e) {
            // The refusal reaches the caller as a BIUException with code 204.
            assertEquals(204, e.getErrorCode());
        }
        // Reads through storage() rather than the local account, so the storage's own current
        // account must also be signed out.
        assertFalse(storage().getCurrentAccount().isLoggedIn());
        assertEquals("", PreferenceAccount.getAccessTokenFromPreference(mContext).mValue);
    }
}
