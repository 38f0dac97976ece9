/*
 * Broadcast receiver whose onReceive takes its context and intent and does no work with them.
 */
package com.obtazo.android.biu.core.backupcore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
