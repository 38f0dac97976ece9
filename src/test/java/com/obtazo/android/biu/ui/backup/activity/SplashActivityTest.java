/*
 * Drives a Phone on Wi-Fi through the first launch. Agreeing to the terms, confirming, granting
 * the permission request and confirming again must end on MainActivityWithoutSlide, with the
 * consent stored in PreferenceFirstLaunch. A second Phone launched afterwards then sees neither
 * dialog. Declining is checked by installing a SecurityManager whose checkExit throws, so that
 * System.exit surfaces as an exception the test can catch; the previous manager is restored in
 * finally.
 */
package com.obtazo.android.biu.ui.backup.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.obtazo.android.biu.Phone;
import com.obtazo.android.biu.core.backupcore.PreferenceFirstLaunch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Permission;

/**
 * The first launch asks for the privacy terms and the permissions, then shows the main screen;
 * the next launch asks neither; declining the terms ends the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final Phone mPhone = new Phone().connectWifi("home", "127.0.0.2", 8);

    /** What System.exit turns into while the test watches for it. */
    private static final class ExitCalled extends SecurityException {
        /**
         * Extending SecurityException keeps it unchecked, so it passes out of checkExit and
         * System.exit to the catch below; mStatus keeps the status passed to exit.
         */
        final int mStatus;

        ExitCalled(int status) {
            mStatus = status;
        }
    }

    @Test
    public void consentAndPermissionsLeadToTheMainScreenAndAreNotAskedAgain() {
        mPhone.launch();
        mPhone.tap("bt_agree");
        mPhone.tap("btnPositive");
        mPhone.answerPermissions(true);
        mPhone.tap("btnPositive");

        assertTrue(mPhone.current() instanceof MainActivityWithoutSlide);
        mPhone.view("circle");
        assertTrue(PreferenceFirstLaunch.getAllowAppPrivacy(mApp));

        Phone nextLaunch = new Phone();
        nextLaunch.launch();
        assertTrue(nextLaunch.current() instanceof MainActivityWithoutSlide);
        assertNull(nextLaunch.dialog());
    }

    @Test
    public void decliningThePrivacyTermsEndsTheApp() {
        mPhone.launch();
        SecurityManager previous = System.getSecurityManager();
        // Both checkPermission overrides do nothing, so the rest of the test runs unhindered; only
        // checkExit throws.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitCalled(status);
            }
        });
        try {
            mPhone.tap("tv_cancel");
            // Reached only if tapping cancel returned without calling System.exit.
            fail("the app went on after the terms were declined");
        } catch (ExitCalled e) {
            assertEquals(0, e.mStatus);
        } finally {
            System.setSecurityManager(previous);
        }
        // The exit never completed, so the splash is still in front and the consent flag stays
        // false.
        assertFalse(PreferenceFirstLaunch.getAllowAppPrivacy(mApp));
        assertTrue(mPhone.current() instanceof SplashActivity);
    }
}
