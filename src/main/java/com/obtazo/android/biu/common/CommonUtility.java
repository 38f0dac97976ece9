package com.obtazo.android.biu.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Platform-version helpers for notifications and services.
 */
public class CommonUtility {

    /**
     * Registers the app's notification channel (Android 8.0 and later; earlier versions have no
     * channels). Registering an existing channel again changes nothing.
     */
    public static void setBIUNotificationChannel(NotificationManager notificationManager) {
        if (notificationManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(CommonDefinitions.NOTIFICATION_CHANNEL_ID,
                CommonDefinitions.NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Starts a service that calls startForeground in onStartCommand, as BackupService does. From
     * Android 8.0 it is started as a foreground service, which may also happen while the app is
     * in the background.
     */
    public static void startService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
