/*
 * Watches connectivity broadcasts and reports only Wi-Fi changes to a listener. The caller builds
 * it with a WifiStateListener, calls register with a Context to receive CONNECTIVITY_ACTION
 * broadcasts, and calls unregister to stop. onReceive forwards the CONNECTED and DISCONNECTED
 * states of Wi-Fi networks and ignores every other state and network type.
 */
package com.obtazo.android.biu.core.backupcore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiReceiver extends BroadcastReceiver {

    private IntentFilter mFilter;
    private WifiStateListener mListener;

    public interface WifiStateListener {
        void onWifiStateChanged(NetworkInfo.State state);
    }

    public WifiReceiver(WifiStateListener listener) {
        mListener = listener;
    }

    public void register(Context context) {
        // The filter is built on the first register and reused by later ones.
        if (mFilter == null) {
            mFilter = new IntentFilter();
            mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }
        context.registerReceiver(this, mFilter);
    }

    public void unregister(Context context) {
        // Throws IllegalArgumentException if this receiver is not registered at the time, so each
        // call must follow a matching register.
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                if (ConnectivityManager.TYPE_WIFI == info.getType()) {
                    NetworkInfo.State state = info.getState();
                    switch (state) {
                        case CONNECTED:
                        case DISCONNECTED:
                            if (mListener != null) {
                                mListener.onWifiStateChanged(state);
                            }
                            break;
                    }
                }
            }
        }
    }
}
