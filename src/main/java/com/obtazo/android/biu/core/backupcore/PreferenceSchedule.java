/*
 * Keeps, for each storage type, the time in milliseconds that BackupCore.startSchedule uses as its
 * base when no successful backup is recorded. startSchedule writes the value back each time it
 * runs.
 */
package com.obtazo.android.biu.core.backupcore;

import android.content.Context;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.BasePreference;

public class PreferenceSchedule extends BasePreference
{
    private static final String PREFS_NAME = "preference_normal";
    
    /**
     * The prefix is joined with type.getDescription(), so each storage type gets its own key. A
     * type with no stored value reads as 0.
     */
    private static final String KEY_LAST_SCHEDULE_DATE_PREFIX = "last_schedule_date_";
    
    public static long getLastScheduleDate(Context context, StorageType type)
    {
        return getLongFromPreference(context, PREFS_NAME, KEY_LAST_SCHEDULE_DATE_PREFIX + type.getDescription(), 0);
    }
    
    public static void setLastScheduleDate(Context context, StorageType type, long lastScheduleDate)
    {
        saveLongToPreference(context, PREFS_NAME,  KEY_LAST_SCHEDULE_DATE_PREFIX + type.getDescription(), lastScheduleDate);
    }

}
