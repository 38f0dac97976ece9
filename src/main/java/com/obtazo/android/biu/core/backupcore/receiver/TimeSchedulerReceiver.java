/*
 * Runs scheduled backups and posts the app's notifications. registerScheduler sets a repeating
 * wake-up alarm aimed at this receiver, cancelScheduler removes it, and onReceive starts a backup
 * through BackupCore. The showNotification overloads build a notification that opens an activity
 * when tapped and is posted on the app's notification channel. Callers pass one of the id
 * constants declared here, so a later notification with the same id replaces the one shown.
 */
package com.obtazo.android.biu.core.backupcore.receiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.obtazo.android.biu.common.CommonUtility;
import com.obtazo.android.biu.core.backupcore.BackupCore;
import com.obtazo.android.biu.ui.backup.activity.MainActivityWithoutSlide;

import java.util.Date;

public class TimeSchedulerReceiver extends BroadcastReceiver {

    private static final String TAG = "TimeSchedulerReceiver";

    /**
     * These ids are passed to NotificationManager.notify, and each id keeps at most one visible
     * notification.
     */
    public static final int REMINDER_ID = 1;
    public static final int BACKUP_SUC_ID = 2;
    public static final int BACKUP_FAIL_ID = 3;

    static public final int BACKUP_BACKGROUND = 4;

    /**
     * Overload whose tap target is the screen holding BackupFragment, opened with
     * FLAG_ACTIVITY_CLEAR_TASK.
     */
    public static void showNotification(Context context, int icon, String ticker, String title, String detail,
                                        int id, int flag){
        Intent intent = new Intent(context, MainActivityWithoutSlide.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        showNotification(context, icon, ticker, title, detail, id, flag, intent);
    }

    public static void showNotification(Context context, int icon, String ticker, String title, String detail,
                                        int id, int flag, Intent intent){
        // Request code 0 with FLAG_UPDATE_CURRENT means notifications built here for the same
        // target activity share one PendingIntent. Its extras are replaced by the latest call, so
        // earlier notifications still on screen open with the newest extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "nero_biu_notification_channel")
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(detail)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setTicker(ticker);
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel setup runs on every call, before notify, so a notification is never posted
        // ahead of it.
        CommonUtility.setBIUNotificationChannel(mNotifyMgr);
        mNotifyMgr.notify(id, mBuilder.build());
    }

    public static void registerScheduler(Context context, Date firstDate, long interval) {
        Intent myIntent = new Intent(context, TimeSchedulerReceiver.class);
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists from API 23 (M), so older releases pass flags 0 instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, 0);
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // firstDate sets the first trigger in wall-clock milliseconds, and later triggers follow
        // every interval milliseconds.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstDate.getTime(), interval, pendingIntent);
    }

    public static void cancelScheduler(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, TimeSchedulerReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none matches, so
        // nothing is cancelled if no scheduler was registered.
        PendingIntent operation = PendingIntent
                .getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE
                        | PendingIntent.FLAG_IMMUTABLE);
        if (null != operation) {
            alarmManager.cancel(operation);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "on scheduler");
        BackupCore.getInstance().startBackup();
    }
}
