/*
 * Schedules and handles the backup reminder. registerReminder sets a repeating wake-up alarm that
 * broadcasts to this receiver, and cancelReminder removes it. onReceive posts a notification
 * giving the number of days since the last backup, or since first launch when no backup date is
 * stored. Tapping it opens MainActivityWithoutSlide with a StartBackup extra.
 */
package com.obtazo.android.biu.core.backupcore.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtazo.android.biu.BIUApplication;
import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.backupcore.PreferenceFirstLaunch;
import com.obtazo.android.biu.ui.backup.activity.MainActivityWithoutSlide;

import java.util.Calendar;
import java.util.Date;

public class ReminderReceiver extends BroadcastReceiver {

    /**
     * The first alarm fires at calendar's wall-clock time and then repeats every interval
     * milliseconds. Registering again replaces the earlier alarm, because the PendingIntent
     * matches on component and request code 0.
     */
    static public void registerReminder(Context context, Calendar calendar, long interval) {
        Intent myIntent = new Intent(context, ReminderReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), interval, pendingIntent);
    }

    static public void cancelReminder(Context context) {
        // Uses the same intent and request code as registerReminder, so AlarmManager finds the
        // registered alarm to cancel.
        Intent myIntent = new Intent(context, ReminderReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, myIntent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String content = context.getString(R.string.havenot_backup_days);

        Date lastBackupDate = BIUApplication.getInstance().getSettings().getLastBackupDate();
        if (lastBackupDate == null) {
            lastBackupDate = PreferenceFirstLaunch.getFirstLaunchDate(context);
        }
        Date now = new Date();
        // 86400000 ms = one day
        long gap = now.getTime() / 86400000L - lastBackupDate.getTime() / 86400000L;
        content = String.format(content, gap);
        Intent intentToBackupFragment = new Intent(context, MainActivityWithoutSlide.class);
        intentToBackupFragment.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intentToBackupFragment.putExtra("StartBackup", true);
        // Posting under REMINDER_ID makes each new reminder replace the one still shown.
        TimeSchedulerReceiver.showNotification(context, R.drawable.notification_biu,
                content, content, context.getString(R.string
                        .tab_to_backup_now), TimeSchedulerReceiver.REMINDER_ID,
                -1, intentToBackupFragment);
    }
}
