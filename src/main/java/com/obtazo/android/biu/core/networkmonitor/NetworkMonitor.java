package com.obtazo.android.biu.core.networkmonitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.ErrorCode;
import com.obtazo.android.biu.ui.backup.model.SettingsModel;

/**
 * Answers whether the phone is online and over which link, and checks the link a storage needs
 * before it is used: the cloud needs internet (Wi-Fi only, if the user asked for that), the PC
 * needs Wi-Fi.
 */
public class NetworkMonitor {

    private static final String UNKNOWN_SSID = "<unknown ssid>";

    /**
     * Throws ERROR_NETWORK_NOINTERNET_CLOUD when there is no connection at all, and
     * ERROR_NETWORK_NOWIFI_CLOUD when only Wi-Fi may be used and Wi-Fi is not connected.
     */
    public static void checkNetworkConnection_Cloud(boolean onlyWifi, Context context) throws BIUException {
        if (!isInternetConnected(context)) {
            throw new BIUException(ErrorCode.ERROR_NETWORK_NOINTERNET_CLOUD);
        }
        if (onlyWifi && !isWifiConnected(context)) {
            throw new BIUException(ErrorCode.ERROR_NETWORK_NOWIFI_CLOUD);
        }
    }

    /**
     * The PC is reached over the local network, so Wi-Fi must be connected; otherwise this throws
     * ERROR_NETWORK_NOWIFI_PC.
     */
    public static void checkNetworkConnection_PC(Context context) throws BIUException {
        if (!isWifiConnected(context)) {
            throw new BIUException(ErrorCode.ERROR_NETWORK_NOWIFI_PC);
        }
    }

    /**
     * The name (SSID) of the connected Wi-Fi network without its quotes, or "" when it is not
     * known.
     */
    public static String getWifiName(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null) {
            return "";
        }
        String ssid = info.getSSID();
        if (UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * The user's "cloud only over Wi-Fi" setting (SettingsModel, on by default).
     */
    public static boolean isConnectOnlyWifi(Context context) {
        SettingsModel settings = new SettingsModel(context);
        settings.load();
        return settings.isCloudOnlyWifi();
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager cm = getConnectivityManager(context);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = getConnectivityManager(context);
        if (cm == null) {
            return false;
        }
        NetworkInfo active = cm.getActiveNetworkInfo();
        if (active != null && active.getType() == ConnectivityManager.TYPE_WIFI && active.isConnected()) {
            return true;
        }
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        if (context == null) {
            return null;
        }
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
