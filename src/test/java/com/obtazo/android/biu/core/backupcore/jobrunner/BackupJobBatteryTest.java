package com.obtazo.android.biu.core.backupcore.jobrunner;

import static org.junit.Assert.assertEquals;

import android.os.BatteryManager;

import com.obtazo.android.biu.BIUApplication;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.ui.backup.model.SettingsModel;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The battery rules a backup checks before it starts, as the settings' battery screen sets them:
 * the limit and whether charging lets a backup go on below it.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobBatteryTest {

    @Test
    public void aBackupStopsAtOrBelowTheLimitUnlessItMayGoOnWhileCharging() {
        // no PC is connected: a backup that passes the battery check stops at the PC check (104)
        ReflectionHelpers.setField(StorageService.getInstance().getStorage(StorageType.PC), "mServerInfo", null);
        SettingsModel settings = BIUApplication.getInstance().getSettings();
        settings.setStopBackupWhenBatteryBelow(40);

        assertEquals(101, conditions(40, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals(104, conditions(41, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals(104, conditions(40, BatteryManager.BATTERY_STATUS_CHARGING));

        settings.setBackupWhenCharging(false);
        assertEquals(101, conditions(40, BatteryManager.BATTERY_STATUS_CHARGING));
    }

    /**
     * The error code a backup of the contacts to the PC stops with, given the battery level and
     * status that BackupService hands on, or 0.
     */
    private static int conditions(int level, int status) {
        BackupJob job = new BackupJob(BIUApplication.getInstance(), new ArrayList<>(Collections.singletonList(SourceType.Contact)),
                StorageType.PC, null);
        try {
            job.checkConditions(level, status);
            return 0;
        } catch (BIUException e) {
            return e.getErrorCode();
        }
    }
}
