/*
 * Stores first-launch data and one-time UI flags in the single preference file named by
 * PREFS_NAME_FIRST, through the BasePreference read and save helpers. Each value has a getter
 * paired with a setter or clear method, and each getter passes the fallback used when nothing is
 * stored yet. The "first time" flags read true until their clear method writes false, so a fresh
 * install starts with every one of them set. getFirstLaunchDate records the current time on its
 * first call, and BackupCore.startReminder uses it as the reminder base when no backup date
 * exists.
 */
package com.obtazo.android.biu.core.backupcore;

import android.content.Context;

import com.obtazo.android.biu.common.BasePreference;

import java.util.Date;

public class PreferenceFirstLaunch extends BasePreference
{
    /**
     * Every key in this class is read from and written to this one file name, so renaming it makes
     * all stored values read as their fallbacks.
     */
    private static final String PREFS_NAME_FIRST = "prefs";

    // The date when first launching application
    private static final String KEY_INSTALL_DATE = "InstallDate";

    // Whether is first time of selecting source folders
    private static final String KEY_FIRST_SELECT_SOURCE = "IsFirstSelectSource";
    
    // Whether is first time of selecting target folders
    private static final String KEY_FIRST_SELECT_TARGET = "IsFirstSelectTarget";
    
    // The key of the status of first guide
    private static final String KEY_FIRST_GUIDE = "FirstGuide";
    
    // The key of the status of feedback
    private static final String KEY_FIRST_BACKUP_FEEDBACK = "FirstBackupFeedback";

    private static final String KEY_BACKUP_COUNT = "BackupCount";

    private static final String KEY_IS_MIGRATED_TO_NO_ONLINE = "IsMigratedToNoOnline";
    
    private static final String KEY_IS_APP_FIRST_LAUNCHED = "IsAppFirstLaunched";
    
    private static final String KEY_ALLOW_APP_PRIVACY = "AllowAppPrivacy";

    // The first feedback status
    public enum FirstFeedbackStatus
    {
        /**
         * Stored as the constant's name through toString and read back with valueOf, so renaming a
         * constant makes values saved under the old name unreadable.
         */
        NotShow, Showed, Rejected
    }

    /**
     * The first call finds nothing stored, saves the current time and returns it. Every later call
     * returns that saved time, so the date stays fixed from the first call onward.
     */
    public static Date getFirstLaunchDate(Context context)
    {
        long installTime = getLongFromPreference(context, PREFS_NAME_FIRST, KEY_INSTALL_DATE, 0);
        // 0 is both the fallback passed above and the "not recorded" marker, so a stored value of
        // exactly 0 would be overwritten with the current time.
        if (0 == installTime)
        {
            Date date = new Date();
            saveLongToPreference(context, PREFS_NAME_FIRST, KEY_INSTALL_DATE, date.getTime());
            return date;
        }
        return new Date(installTime);
    }
    
    /**
     * The fallback is true, so selecting a source counts as a first time until
     * clearIsFirstSelectSource writes false.
     */
    public static boolean isFirstSelectSource(Context context)
    {
        return getBooleanFromPreference(context, PREFS_NAME_FIRST, KEY_FIRST_SELECT_SOURCE, true);
    }

    public static void clearIsFirstSelectSource(Context context)
    {
        saveBooleanToPreference(context, PREFS_NAME_FIRST, KEY_FIRST_SELECT_SOURCE, false);
    }

    /**
     * Reads the KEY_FIRST_SELECT_TARGET entry, with true as the fallback until
     * clearIsFirstSelectStorage writes false.
     */
    public static boolean isFirstSelectStorage(Context context)
    {
        return getBooleanFromPreference(context, PREFS_NAME_FIRST, KEY_FIRST_SELECT_TARGET, true);
    }

    public static void clearIsFirstSelectStorage(Context context)
    {
        saveBooleanToPreference(context, PREFS_NAME_FIRST, KEY_FIRST_SELECT_TARGET, false);
    }

    public static boolean isFirstGuide(Context context)
    {
        return getBooleanFromPreference(context, PREFS_NAME_FIRST, KEY_FIRST_GUIDE, true);
    }

    public static void cleanFirstGuide(Context context)
    {
        saveBooleanToPreference(context, PREFS_NAME_FIRST, KEY_FIRST_GUIDE, false);
    }

    /**
     * If the stored string matches no FirstFeedbackStatus constant, valueOf throws
     * IllegalArgumentException. With nothing stored, the result is NotShow.
     */
    public static FirstFeedbackStatus getFirstFeedbackStatus(Context context)
    {
        String nStatus = getStringFromPreference(context, PREFS_NAME_FIRST, KEY_FIRST_BACKUP_FEEDBACK,
              FirstFeedbackStatus.NotShow.toString());

        return FirstFeedbackStatus.valueOf(nStatus);
    }

    public static void setFirstFeedbackStatus(Context context, FirstFeedbackStatus nStatus)
    {
        saveStringToPreference(context, PREFS_NAME_FIRST, KEY_FIRST_BACKUP_FEEDBACK, nStatus.toString());
    }

    /**
     * The fallback is 0. setBackupCount overwrites the value, so a caller that counts backups must
     * read the count, add to it, and write it back.
     */
    public static long getBackupCount(Context context)
    {
        long nCount = getLongFromPreference(context, PREFS_NAME_FIRST, KEY_BACKUP_COUNT, 0);
        
        return nCount;
    }

    public static void setBackupCount(Context context, long nCount)
    {
        saveLongToPreference(context, PREFS_NAME_FIRST, KEY_BACKUP_COUNT, nCount);
    }
    
    
    /**
     * The fallback is false, so the migration counts as not done until it is set to true.
     */
    public static boolean getIsMigratedToNoOnline(Context context)
    {
        return getBooleanFromPreference(context, PREFS_NAME_FIRST, KEY_IS_MIGRATED_TO_NO_ONLINE, false);
    }

    public static void setIsMigratedToNoOnline(Context context, boolean value)
    {
        saveBooleanToPreference(context, PREFS_NAME_FIRST, KEY_IS_MIGRATED_TO_NO_ONLINE, value);
    }
    
    /**
     * The fallback is true, so a fresh install reports its first launch until this is set to
     * false.
     */
    public static boolean getIsAppFirstLaunched(Context context)
    {
        return getBooleanFromPreference(context, PREFS_NAME_FIRST, KEY_IS_APP_FIRST_LAUNCHED, true);
    }

    public static void setIsAppFirstLaunched(Context context, boolean value)
    {
        saveBooleanToPreference(context, PREFS_NAME_FIRST, KEY_IS_APP_FIRST_LAUNCHED, value);
    }
    
    /**
     * The fallback is false, so privacy consent counts as not given until setAllowAppPrivacy
     * stores true.
     */
    public static boolean getAllowAppPrivacy(Context context)
    {
        return getBooleanFromPreference(context, PREFS_NAME_FIRST, KEY_ALLOW_APP_PRIVACY, false);
    }

    public static void setAllowAppPrivacy(Context context, boolean value)
    {
        saveBooleanToPreference(context, PREFS_NAME_FIRST, KEY_ALLOW_APP_PRIVACY, value);
    }
}
