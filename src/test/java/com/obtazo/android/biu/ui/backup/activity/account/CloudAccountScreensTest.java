/*
 * Runs the cloud account screens against a CloudHost reached through CloudService, and checks the
 * results both on the screen and in the CloudStorage the app registers under CLOUD_POGO. Each test
 * creates its account through CloudService.newAccount or newEmail, opens the screen with an
 * explicit intent, types into and taps views by id, and waits for a toast or a change of screen.
 * The host side is checked through its request count, its accounts and the mails it keeps, so a
 * test can tell whether the app called the service at all.
 */
package com.obtazo.android.biu.ui.backup.activity.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.obtazo.android.biu.CloudService;
import com.obtazo.android.biu.Phone;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.account.IAccount;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.CloudStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.ui.backup.activity.setting.AccountSettingsActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.cloud.CloudHost;

/**
 * The cloud account screens against the cloud service stand-in: sign in (SignInActivity, which the
 * browser opens on error 204), create an account (from CloudActivity), reset a forgotten password
 * and change the password (from the account settings). The screens are started directly: the
 * account settings and CloudActivity have no way in while the cloud target is switched off.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAccountScreensTest {

    private CloudHost mHost;
    private Phone mPhone;

    @BeforeClass
    public static void pointAppAtStandIn() {
        // Running host() once here makes it happen before the first Phone is created in setUp.
        CloudService.host();
    }

    @Before
    public void setUp() {
        mPhone = CloudService.newPhone();
        mHost = CloudService.host();
    }

    /**
     * The cast assumes the storage registered for CLOUD_POGO is a CloudStorage.
     */
    private static CloudStorage storage() {
        return (CloudStorage) StorageService.getInstance().getStorage(StorageType.CLOUD_POGO);
    }

    private void open(Class<? extends Activity> screen) {
        mPhone.open(new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    @Test
    public void signInFetchesTokenAndStorage() throws Exception {
        String email = CloudService.newAccount("ada", "lovelace1");

        CloudService.signIn(mPhone, email, "lovelace1");

        IAccount account = storage().getCurrentAccount();
        assertEquals(email, account.getEmail());
        assertTrue(account.isLoggedIn());
        // The storage URI the app keeps is the host URL plus /storage, and the total space is the
        // host's default capacity.
        assertEquals(mHost.getUrl() + "/storage", storage().getStorageInfo().mStorageUri);
        assertEquals(CloudHost.DEFAULT_CAPACITY, account.getStoageSpace().mTotalSpace);
    }

    @Test
    public void signInRefusesEmptyEmailAndWrongPassword() throws Exception {
        String email = CloudService.newAccount("alan", "enigma12");
        open(SignInActivity.class);

        // Snapshot taken before the tap with no email; an unchanged count afterwards shows the
        // refusal happened on the phone, with no request sent.
        int requests = mHost.getRequestCount();
        mPhone.type("edtPassword", "enigma12");
        mPhone.tap("btnSignIn");
        assertEquals("Enter a valid email address.", mPhone.toast());
        assertEquals(requests, mHost.getRequestCount());

        mPhone.type("edtName", email);
        // The password differs from the account's only in its last character.
        mPhone.type("edtPassword", "enigma13");
        mPhone.tap("btnSignIn");
        mPhone.waitFor("the refusal", 10000, () -> "The email address or the password is wrong.".equals(mPhone.toast()));
        assertTrue(mPhone.current() instanceof SignInActivity);
        IAccount account = storage().getCurrentAccount();
        // No account at all, or one that is not logged in, both count as refused.
        assertTrue(account == null || !account.isLoggedIn());
    }

    @Test
    public void signUpKeepsNewAccount() {
        String email = CloudService.newEmail("grace");
        open(CloudActivity.class);
        mPhone.tap("btnSignUp");
        mPhone.type("edtName", email);
        mPhone.type("edtPassword", "hopper12");
        mPhone.tap("chkAgree");
        mPhone.tap("btnRegister");
        // A null current screen means every cloud screen has finished.
        mPhone.waitFor("the cloud screens to close", 10000, () -> mPhone.current() == null);

        assertTrue(mHost.hasAccount(email));
        assertEquals(email, storage().getCurrentAccount().getEmail());
    }

    @Test
    public void forgotPasswordMailsResetLink() throws Exception {
        String email = CloudService.newAccount("edsger", "dijkstra1");
        open(SignInActivity.class);
        mPhone.tap("txtForgot");
        mPhone.type("edtName", email);
        mPhone.tap("btnReset");

        mPhone.waitFor("the confirmation", 10000, () -> "We sent you an email to reset your password.".equals(mPhone.toast()));
        assertEquals(1, mHost.getMails(email).size());
        // Exactly one mail, holding a link under the host's /reset/ path.
        assertTrue(mHost.getMails(email).get(0).contains(mHost.getUrl() + "/reset/"));
    }

    @Test
    public void changedPasswordSignsIn() throws Exception {
        String email = CloudService.newAccount("barbara", "liskov123");
        CloudService.signIn(mPhone, email, "liskov123");
        open(AccountSettingsActivity.class);
        mPhone.tapPreference("change_password");
        mPhone.type("oldPassword", "liskov123");
        mPhone.type("newPassword", "liskov456");
        mPhone.type("confirmPassword", "liskov456");
        mPhone.tap("btnReset");
        mPhone.waitFor("the password screen to close", 10000, () -> mPhone.current() instanceof AccountSettingsActivity);

        // While signed in, tapping link signs out; tapping it again opens the sign-in screen,
        // where only the password is typed.
        mPhone.tapPreference("link");
        mPhone.waitFor("the sign-out", 10000, () -> !storage().getCurrentAccount().isLoggedIn());
        mPhone.tapPreference("link");
        mPhone.type("edtPassword", "liskov123");
        mPhone.tap("btnSignIn");
        // The old password is now refused, and the account stays signed out.
        mPhone.waitFor("the refusal", 10000, () -> "The email address or the password is wrong.".equals(mPhone.toast()));
        assertFalse(storage().getCurrentAccount().isLoggedIn());

        mPhone.type("edtPassword", "liskov456");
        mPhone.tap("btnSignIn");
        // The new password signs in and returns to the account settings.
        mPhone.waitFor("the sign-in", 10000, () -> mPhone.current() instanceof AccountSettingsActivity);
        assertTrue(storage().getCurrentAccount().isLoggedIn());
    }
}
