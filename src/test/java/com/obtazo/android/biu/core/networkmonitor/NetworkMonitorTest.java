/*
 * Sets the phone's link state through Phone and Robolectric's ConnectivityManager shadow, then
 * calls NetworkMonitor's static checks and compares the error each one throws. errorOf turns a
 * check into 0 on success or into its BIUException code, so passing and failing cases read alike.
 */
package com.obtazo.android.biu.core.networkmonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obtazo.android.biu.Phone;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The link checks the PC and cloud jobs make before they start: the PC needs Wi-Fi, the cloud
 * needs a connection, and Wi-Fi when the user allows the cloud only over Wi-Fi (the default).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Phone mPhone = new Phone();

    /**
     * Drops Wi-Fi, then installs a connected mobile network as the active one, so there is a
     * connection but no Wi-Fi.
     */
    private void mobileDataOnly() {
        mPhone.disconnect();
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Returns 0 when the check passes, otherwise the error code of the BIUException it throws.
     */
    private static int errorOf(ThrowingCheck check) {
        try {
            check.run();
            return 0;
        } catch (BIUException e) {
            return e.getErrorCode();
        }
    }

    private interface ThrowingCheck {
        void run() throws BIUException;
    }

    @Test
    public void onWifiBothPassAndTheNetworkIsNamed() throws BIUException {
        mPhone.connectWifi("home", "127.0.0.2", 8);

        NetworkMonitor.checkNetworkConnection_PC(mContext);
        // The cloud check gets its Wi-Fi requirement from isConnectOnlyWifi.
        NetworkMonitor.checkNetworkConnection_Cloud(NetworkMonitor.isConnectOnlyWifi(mContext), mContext);
        assertEquals("home", NetworkMonitor.getWifiName(mContext));
    }

    @Test
    public void onMobileDataOnlyThePCIsRefusedAndTheCloudOnlyWhenWifiIsRequired() throws BIUException {
        mobileDataOnly();

        assertEquals(ErrorCode.ERROR_NETWORK_NOWIFI_PC, errorOf(() -> NetworkMonitor.checkNetworkConnection_PC(mContext)));
        // When Wi-Fi is required the cloud is refused over mobile data. Passing false lets the
        // same mobile link through without an exception.
        assertEquals(ErrorCode.ERROR_NETWORK_NOWIFI_CLOUD, errorOf(() ->
                NetworkMonitor.checkNetworkConnection_Cloud(NetworkMonitor.isConnectOnlyWifi(mContext), mContext)));
        NetworkMonitor.checkNetworkConnection_Cloud(false, mContext);
    }

    @Test
    public void withNoNetworkTheCloudHasNoInternetAndThePCNoWifi() {
        mPhone.disconnect();

        assertEquals(ErrorCode.ERROR_NETWORK_NOWIFI_PC, errorOf(() -> NetworkMonitor.checkNetworkConnection_PC(mContext)));
        // With no network the cloud reports no internet whether or not Wi-Fi is required, so the
        // missing connection is reported ahead of the Wi-Fi rule.
        assertEquals(ErrorCode.ERROR_NETWORK_NOINTERNET_CLOUD, errorOf(() -> NetworkMonitor.checkNetworkConnection_Cloud(false, mContext)));
        assertEquals(ErrorCode.ERROR_NETWORK_NOINTERNET_CLOUD, errorOf(() -> NetworkMonitor.checkNetworkConnection_Cloud(true, mContext)));
    }
}
