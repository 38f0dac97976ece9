/*
 * Drives CloudApi's sync calls into failures against the host that CloudService sets up, catches
 * each BackendException, and checks its BackendErrorCode together with the number
 * BackendErrorConverter derives from it. The host is set up once for the class and prepared again
 * before each test, so each test makes its own accounts through CloudService. The renew failure is
 * read from the async callback instead, with the main looper pumped until it arrives. The network
 * case points the auth endpoint at port 1 of the loopback address.
 */
package com.obtazo.android.cloudapis.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obtazo.android.biu.CloudService;
import com.obtazo.android.biu.common.exception.BackendErrorConverter;
import com.obtazo.android.cloudapis.BackendCallback;
import com.obtazo.android.cloudapis.CloudApi;
import com.obtazo.android.cloudapis.model.base.BackendResponse;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import host.cloud.CloudHost;
import retrofit.client.Response;

/**
 * How BackendException reads the failures of the cloud service (the stand-in's replies, as the
 * service words them) into its codes, and how the app turns those into the numbers its messages
 * are looked up by.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendExceptionTest {

    private CloudHost mHost;
    /**
     * One shared CloudApi instance, so a session opened by authorizeSync carries over to later
     * calls in the same test.
     */
    private final CloudApi mApi = CloudApi.getInstance();

    @BeforeClass
    public static void pointAppAtStandIn() {
        CloudService.host();
    }

    @Before
    public void setUp() {
        // Replaced before every test; the storage test uses it to cap an account's space.
        mHost = CloudService.prepare();
    }

    /**
     * Returns the BackendException the call throws; any other exception escapes and fails the
     * test, and a successful call fails through fail(), which throws, so the null is never
     * returned.
     */
    private static BackendException failure(Callable<?> call) throws Exception {
        try {
            call.call();
        } catch (BackendException e) {
            return e;
        }
        fail("the call succeeded");
        return null;
    }

    private static void assertMapped(BackendErrorCode code, int appCode, BackendException e) {
        assertEquals(code, e.getCode());
        assertEquals(appCode, BackendErrorConverter.getErrorCode(e));
    }

    @Test
    public void accountFailuresMapToTheirCodes() throws Exception {
        String email = CloudService.newAccount("john", "backus123");

        // A password one character off the account's; the call is repeated below only to check the
        // error type.
        assertMapped(BackendErrorCode.Authorize_Email_Password_Not_Match, 233,
                failure(() -> mApi.authorizeSync(email, "backus124", "phone")));
        assertEquals(BackendErrorType.Backend, failure(() -> mApi.authorizeSync(email, "backus124", "phone")).getType());
        assertMapped(BackendErrorCode.Authorize_User_Not_Found, 236,
                failure(() -> mApi.authorizeSync(CloudService.newEmail("nobody"), "backus123", "phone")));
        assertMapped(BackendErrorCode.Register_Email_Exist, 228, failure(() -> mApi.registerSync(email, "backus123", "US", false)));
        // A three-character password is expected to be refused at registration.
        assertMapped(BackendErrorCode.Register_Invalid_Password, 229,
                failure(() -> mApi.registerSync(CloudService.newEmail("short"), "abc", "US", false)));
        assertMapped(BackendErrorCode.RenewPwd_User_Not_Found, 262, renewFailure(CloudService.newEmail("nobody")));

        // Signs in first so the change-password call runs with a session and fails only on the
        // wrong old password.
        mApi.authorizeSync(email, "backus123", "phone");
        assertMapped(BackendErrorCode.ChangePwd_Old_Password_Invalid, 252,
                failure(() -> mApi.changePasswordSync(email, "fortran1", "backus456")));
        mApi.revokeSync();
        // After revokeSync there is no session, so subscribing must fail as UnAuthorized.
        assertMapped(BackendErrorCode.UnAuthorized, 204, failure(() -> mApi.subScribeSync()));
    }

    @Test
    public void storageFailuresMapToTheirCodes() throws Exception {
        String email = CloudService.newAccount("niklaus", "wirth1234");
        // Capacity of 1000 bytes, so the 1001-byte file below is one byte over.
        mHost.setCapacity(email, 1000L);
        mApi.authorizeSync(email, "wirth1234", "phone");
        mApi.subScribeSync();

        mApi.createFileSync("0", true, "Pascal", null, null, null, 0L, false);
        // Same folder name under root "0" a second time; 407 is also the number expected for
        // Parameter_Error and the network failure.
        assertMapped(BackendErrorCode.File_Exists, 407, failure(() -> mApi.createFileSync("0", true, "Pascal", null, null, null, 0L, false)));
        assertMapped(BackendErrorCode.Out_Of_Space, 108,
                failure(() -> mApi.createFileSync("0", false, "big.bin", null, null, null, 1001L, false)));
        assertMapped(BackendErrorCode.No_Such_File, 271, failure(() -> mApi.getFileSync("404")));
        // A criterion using "~" is expected to be refused as a parameter error.
        assertMapped(BackendErrorCode.Parameter_Error, 407, failure(() -> mApi.searchFileSync("size ~ \"1\"", 0, 10, false, null)));
    }

    @Test
    public void unreachableServiceIsNetworkError() throws Exception {
        mApi.setNcsAuthEndpoint("http://127.0.0.1:1");

        BackendException e = failure(() -> mApi.authorizeSync(CloudService.newEmail("any"), "password1", "phone"));

        assertEquals(BackendErrorType.Network, e.getType());
        assertEquals(407, BackendErrorConverter.getErrorCode(e));
    }

    /** CloudApi's sync renew keeps its failure to itself, so the failure is taken from the async form. */
    private static BackendException renewFailure(String email) {
        // Holds the failure the callback reports so the polling loop below can see it.
        AtomicReference<BackendException> failure = new AtomicReference<>();
        CloudApi.getInstance().renewPasswordAsync(email, new BackendCallback<BackendResponse<Object, Object>>() {
            @Override
            public void success(BackendResponse<Object, Object> response, Response httpResponse) {
                fail("the renewal succeeded");
            }

            @Override
            public void failure(BackendException e) {
                failure.set(e);
            }
        });
        // Polls for up to 10 s, idling the main looper in 20 ms steps so callbacks posted to it
        // get to run.
        long end = System.currentTimeMillis() + 10000;
        while (failure.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Fails when no failure arrived before the deadline, including when the renewal succeeded.
        assertTrue(failure.get() != null);
        return failure.get();
    }
}
