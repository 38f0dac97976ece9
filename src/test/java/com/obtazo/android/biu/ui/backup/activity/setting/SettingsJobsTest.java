package com.obtazo.android.biu.ui.backup.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;

import com.obtazo.android.biu.BIUApplication;
import com.obtazo.android.biu.Phone;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCServerInfo;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.LongObject;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationType;
import com.obtazo.android.biu.core.backupcore.listeners.HandlerStateInfo;
import com.obtazo.android.biu.core.backupcore.listeners.PreferenceBackupStateInfo;
import com.obtazo.android.biu.core.backupcore.receiver.ReminderReceiver;
import com.obtazo.android.biu.core.backupcore.receiver.TimeSchedulerReceiver;
import com.obtazo.android.biu.ui.backup.activity.AboutActivity;
import com.obtazo.android.biu.ui.backup.activity.MainActivityWithoutSlide;

import host.pc.PCHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The settings jobs as a new user meets them, from the app's start with the PC stand-in
 * connected: the automatic backup schedule and its alarm, the reminder and its notification, the
 * battery rules, the settings list and About; and the rules they rest on (when the next alarm goes
 * off, the reminder's day count).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private PCHost mPC;
    private Phone mPhone;

    @Before
    public void setUp() throws Exception {
        mPC = new PCHost(mFolder.newFolder("pc"), 0);
        mPC.start();
        mPhone = Phone.withFreshInstall().connectWifi("home", "127.0.0.2", 8).battery(80, false);
        mPhone.data().addSamples();
        mPhone.launch();
        mPhone.acceptTermsAndGrantPermissions();
        connect();
    }

    @After
    public void tearDown() {
        mPC.stop();
    }

    @Test
    public void aScheduledBackupRunsWhenItsAlarmGoesOffAndTurningTheScheduleOffRemovesIt() throws Exception {
        mPhone.menu("setting");
        mPhone.tapPreference("backup_schedule");
        assertEquals(SettingBackupScheduleActivity.class, mPhone.current().getClass());
        mPhone.flipSwitch();
        mPhone.setTime("timePicker1", 7, 30);
        mPhone.slide("seekBar1", 2);
        assertTrue(mPhone.shows("Every 3 days"));
        mPhone.back();
        assertTrue(mPhone.shows("Back up at 7:30 AM every 3 days"));

        // with no backup yet, the first slot is three days from today at 7:30
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        assertEquals(TimeSchedulerReceiver.class.getName(), target(alarm));
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(atTime(System.currentTimeMillis(), 7, 30) + 3 * DAY, alarm.triggerAtTime, 60_000);
        assertEquals(3 * DAY, alarm.interval);

        mPhone.back();
        mPhone.fireNextAlarm();
        mPhone.waitForText("Last backup successful", 20000);
        assertTrue(new File(mPC.getRoot(), "robolectric/.meta/backup_info.sqlite").isFile());
        assertTrue(new File(mPC.getRoot(), "robolectric/.data/PIMContacts/data.sqlite").isFile());

        mPhone.menu("setting");
        mPhone.flipSwitch("backup_schedule");
        assertTrue(mPhone.shows("Automatic backup is off."));
        assertEquals(Collections.emptyList(), mPhone.alarms());
    }

    @Test
    public void theNextAlarmCountsFromTheLastBackupAndAMissedSlotBacksUpAtOnce() {
        long lastBackup = System.currentTimeMillis() - DAY;
        backedUpAt(lastBackup);
        mPhone.menu("setting");
        mPhone.tapPreference("backup_schedule");
        mPhone.flipSwitch();
        mPhone.slide("seekBar1", 2);
        mPhone.back();
        // 20:00 on the day of the last backup, three days on; still ahead, so nothing starts now
        assertEquals(atTime(lastBackup, 20, 0) + 3 * DAY, onlyAlarm().triggerAtTime);
        assertFalse(BIUApplication.getInstance().getBackupStateModel().isRunning());

        // the last backup five days back, every day: the slots passed are skipped and a backup
        // starts at once (here it waits for the battery, so the slot stays as set)
        backedUpAt(System.currentTimeMillis() - 5 * DAY);
        mPhone.battery(10, false);
        long now = System.currentTimeMillis();
        mPhone.tapPreference("backup_schedule");
        mPhone.slide("seekBar1", 0);
        mPhone.back();
        long next = onlyAlarm().triggerAtTime;
        assertTrue(next > now && next <= now + DAY);
        assertEquals("20:00", clock(next));
        mPhone.back();
        mPhone.waitForText("The battery is low", 5000);
    }

    @Test
    public void theReminderComesAfterDaysWithoutABackupAndItsNotificationStartsOne() throws Exception {
        backedUpAt(System.currentTimeMillis() - 8 * DAY);
        mPhone.menu("setting");
        mPhone.flipSwitch("enable_notification");
        mPhone.flipSwitch("enable_notification");
        ShadowAlarmManager.ScheduledAlarm alarm = onlyAlarm();
        assertEquals(ReminderReceiver.class.getName(), target(alarm));
        assertEquals(DAY, alarm.interval);
        mPhone.back();
        mPhone.home();

        mPhone.fireNextAlarm();
        assertEquals(Arrays.asList("No backup for 8 days: Tap to back up now"), mPhone.notifications());

        mPhone.tapNotification("No backup for 8 days");
        assertEquals(MainActivityWithoutSlide.class, mPhone.current().getClass());
        mPhone.waitForText("Last backup successful", 20000);
        assertTrue(new File(mPC.getRoot(), "robolectric/.meta/backup_info.sqlite").isFile());
        // the backup sets the reminder again, seven days on at 18:00
        assertEquals(evening(System.currentTimeMillis() + 7 * DAY), onlyAlarm().triggerAtTime / 1000 * 1000);
    }

    @Test
    public void theReminderCountsWholeDaysFromTheFirstLaunchOrTheLastBackupAndStaysOffWithTheSchedule() {
        Context app = RuntimeEnvironment.getApplication();
        mPhone.menu("setting");
        mPhone.flipSwitch("enable_notification");
        mPhone.flipSwitch("enable_notification");
        // no backup yet: seven days from the first launch, at 18:00:00, then every day
        long firstLaunch = com.obtazo.android.biu.core.backupcore.PreferenceFirstLaunch.getFirstLaunchDate(app).getTime();
        assertEquals(evening(firstLaunch + 7 * DAY), onlyAlarm().triggerAtTime / 1000 * 1000);

        // the count is of calendar days (UTC), not of 24 hours: a backup just before midnight is a day ago
        long today = System.currentTimeMillis() / DAY * DAY;
        BIUApplication.getInstance().getSettings().setLastBackupDate(new Date(today - 1));
        mPhone.fireNextAlarm();
        assertEquals(Arrays.asList("No backup for 1 days: Tap to back up now"), mPhone.notifications());

        // with automatic backup on there is no reminder
        mPhone.flipSwitch("backup_schedule");
        mPhone.flipSwitch("enable_notification");
        mPhone.flipSwitch("enable_notification");
        assertEquals(1, mPhone.alarms().size());
        assertEquals(TimeSchedulerReceiver.class.getName(), target(onlyAlarm()));
    }

    @Test
    public void theBatteryLimitSetInSettingsStopsABackupAndChargingResumesIt() throws Exception {
        chooseSourcesAndTarget();
        mPhone.menu("setting");
        mPhone.tapPreference("backup_and_battery");
        assertEquals(SettingBatteryActivity.class, mPhone.current().getClass());
        mPhone.slide("seekBar1", 50);
        assertTrue(mPhone.shows("Stop backing up when the battery is at 50% or lower"));
        assertTrue(((android.widget.CheckBox) mPhone.view("chkAlwaysBackup")).isChecked());
        mPhone.back();
        assertTrue(mPhone.shows("Stop backing up at 50% battery"));
        mPhone.back();

        mPhone.battery(45, false);
        mPhone.tap("circle");
        mPhone.waitForText("The battery is low", 5000);
        assertTrue(mPhone.shows("Waiting"));

        mPhone.battery(45, true);
        mPhone.waitForText("Last backup successful", 20000);
        assertTrue(new File(mPC.getRoot(), "robolectric/.meta/backup_info.sqlite").isFile());
    }

    @Test
    public void theSettingsListShowsThePCRowsGreysBackupRowsWhileABackupRunsAndAboutShowsTheVersion() {
        chooseSourcesAndTarget();
        mPhone.menu("setting");
        assertEquals(Arrays.asList("backup_setting", "pc", "backup_schedule", "backup_and_battery", "enable_notification",
                "backup_managment", "select_source", "select_target", "delete", "general_group", "about"), rows());
        assertTrue(preference("select_source").isEnabled());
        mPhone.back();

        // a backup waiting for the battery is running
        mPhone.battery(10, false);
        mPhone.tap("circle");
        mPhone.waitForText("The battery is low", 5000);
        mPhone.menu("setting");
        assertFalse(preference("select_source").isEnabled());
        assertFalse(preference("delete").isEnabled());
        assertTrue(preference("backup_schedule").isEnabled());

        mPhone.tapPreference("about");
        assertEquals(AboutActivity.class, mPhone.current().getClass());
        assertTrue(mPhone.shows("[version] AppCompatTextView \"Version 1.0\""));
    }

    @Test
    public void afterARebootTheReminderAndTheScheduleAreSetAgain() {
        mPhone.menu("setting");
        mPhone.flipSwitch("enable_notification");
        mPhone.flipSwitch("enable_notification");
        List<String> reminder = mPhone.alarms();
        mPhone.reboot();
        assertEquals(reminder, mPhone.alarms());
        assertTrue(reminder.get(0).contains("ReminderReceiver"));

        mPhone.open(new android.content.Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        mPhone.flipSwitch("backup_schedule");
        String schedule = mPhone.alarms().get(0);
        assertTrue(schedule.contains("TimeSchedulerReceiver"));
        mPhone.reboot();
        // with automatic backup on, the reminder is not set again
        assertEquals(Arrays.asList(schedule), mPhone.alarms());
    }

    /** Writes what a successful backup to the PC at that time leaves behind. */
    private static void backedUpAt(long time) {
        HandlerStateInfo info = new HandlerStateInfo();
        info.mStorageType = StorageType.PC;
        info.mAction = OperationType.OPERATION_BACKUP;
        info.mState = OperationState.STATUS_SUCCESS;
        info.mDate = time;
        PreferenceBackupStateInfo.saveHandlerStateInfo(info, RuntimeEnvironment.getApplication());
        BIUApplication.getInstance().getSettings().setLastBackupDate(new Date(time));
    }

    /** The time of that day (local) at the hour and minute, its seconds kept. */
    private static long atTime(long day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return calendar.getTimeInMillis();
    }

    /** Six o'clock in the evening (local) of that day, to the second. */
    private static long evening(long day) {
        return atTime(day, 18, 0) / 60_000 * 60_000;
    }

    private static String clock(long time) {
        return new java.text.SimpleDateFormat("HH:mm", java.util.Locale.US).format(new Date(time));
    }

    private static ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    private static String target(ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    /** The keys of the rows the settings list shows, in order. */
    private List<String> rows() {
        ListAdapter adapter = ((PreferenceActivity) mPhone.current()).getListView().getAdapter();
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            keys.add(((Preference) adapter.getItem(i)).getKey());
        }
        return keys;
    }

    private Preference preference(String key) {
        return ((PreferenceActivity) mPhone.current()).findPreference(key);
    }

    /** Goes once through the source and target screens, as the first backup asks, and back. */
    private void chooseSourcesAndTarget() {
        mPhone.tap("circle");
        mPhone.tap("btnNext");
        mPhone.back();
        mPhone.back();
    }

    /** Hands the app the PC's address as its QR code scan does. */
    private void connect() {
        LongObject error = new LongObject();
        PCServerInfo info = PCServerInfo.getServerInfo(RuntimeEnvironment.getApplication(), mPC.getConnectionString(), error);
        ((PCStorage) StorageService.getInstance().getStorage(StorageType.PC)).setServerInfo(info);
        mPhone.settle();
    }
}
