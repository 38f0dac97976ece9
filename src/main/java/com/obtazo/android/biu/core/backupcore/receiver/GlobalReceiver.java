package com.obtazo.android.biu.core.backupcore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtazo.android.biu.core.backupcore.BackupCore;

/**
 * Receives the status query that BackupService's idle notification sends when tapped, and asks the
 * backup service for the current backup status. The service answers the UI, or shows the status
 * notification when the app is in the background. When the phone has started up it sets the backup
 * schedule and the reminder again, as a restart drops every alarm.
 */
public class GlobalReceiver extends BroadcastReceiver {

    public static final String ACTION_QUERY_STATUS = "com.obtazo.android.biu.OPERATION_QUERY_STATUS";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION_QUERY_STATUS.equals(intent.getAction())) {
            BackupCore.getInstance().queryBackupStatus();
        } else if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            BackupCore.getInstance().startSchedule();
            BackupCore.getInstance().startReminder();
        }
    }
}
