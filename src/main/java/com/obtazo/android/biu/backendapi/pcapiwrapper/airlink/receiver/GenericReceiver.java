package com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A receiver for one in-app (local) broadcast action that passes each intent on to its listener.
 * The airlink controllers and the PC connection screen use it to talk to each other.
 */
public class GenericReceiver extends BroadcastReceiver {

    public interface GenericReceiverListener {
        void onReceive(Intent intent);
    }

    private GenericReceiverListener mListener;

    public GenericReceiver(GenericReceiverListener listener) {
        mListener = listener;
    }

    public void register(Context context, String action) {
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(action));
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    /**
     * Sends the intent to the receivers registered in this app only. Delivery happens later on
     * the main thread.
     */
    public static void sendLocalBroadcast(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mListener != null) {
            mListener.onReceive(intent);
        }
    }
}
