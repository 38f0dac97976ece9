package com.obtazo.android.biu.core.backupcore.jobrunner;

import android.content.Context;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.BasePreference;

/**
 * Keeps the last successful restore time per storage type as one long per key in the
 * "restore_state_info" preferences.
 */
public class PreferenceRestoreStateInfo extends BasePreference {

	private static final String PREFERENCES_NAME_RESTORE_STATE = "restore_state_info";
			
	/* Restore state info keys */
	private static final String KEY_SDCARD_SUCCESS_DATE = "sdcard_date";
    private static final String KEY_PC_SUCCESS_DATE = "pc_date";
    private static final String KEY_CLOUD_SUCCESS_DATE = "cloud_date";

    /**
     * Get last successed restore date by storage type.
     */
    public static long getLastSuccessedRestoreDate(Context context, StorageType type) {
    	switch (type) {
    	case SDCARD:
    		return getSDCardSuccessDateFromPreference(context);
    	case PC:
    		return getPCSuccessDateFromPreference(context);
    	case CLOUD_POGO:
    		return getCloudSuccessDateFromPreference(context);
    	default:
    		return 0;
    	}
    }
    
    /**
     * Set last successed restore date by storage type.
     */
    public static void setSuccessedRestoreDate(Context context, StorageType type, long date) {
    	switch (type) {
    	case SDCARD:
    		setSDCardSuccessDateFromPreference(context, date);
    		break;
    	case PC:
    		setPCSuccessDateFromPreference(context, date);
    		break;
    	case CLOUD_POGO:
    		setCloudSuccessDateFromPreference(context, date);
    		break;
    	default:
    		break;
    	}
    }

    /**
     * Get last successed restore date from pogo cloud device.
     */
    private static long getCloudSuccessDateFromPreference(Context context) {
    	long defaultValue = 0;
    	long date = getLongFromPreference(context, PREFERENCES_NAME_RESTORE_STATE, 
        		KEY_CLOUD_SUCCESS_DATE, defaultValue);
    	return date;
    }
    
    /**
     * Set last successed restore date from pogo cloud device.
     */
    private static void setCloudSuccessDateFromPreference(Context context, long date) {
    	saveLongToPreference(context, PREFERENCES_NAME_RESTORE_STATE, KEY_CLOUD_SUCCESS_DATE, date);
    }
    
    /**
     * Get last successed restore date from pc device.
     */
    private static long getPCSuccessDateFromPreference(Context context) {
    	long defaultValue = 0;
    	long date = getLongFromPreference(context, PREFERENCES_NAME_RESTORE_STATE, 
        		KEY_PC_SUCCESS_DATE, defaultValue);
    	return date;
    }
    
    /**
     * Set last successed restore date from pc device.
     */
    private static void setPCSuccessDateFromPreference(Context context, long date) {
    	saveLongToPreference(context, PREFERENCES_NAME_RESTORE_STATE, KEY_PC_SUCCESS_DATE, date);
    }
    
    /**
     * Get last successed restore date from sdcard device.
     */
    private static long getSDCardSuccessDateFromPreference(Context context) {
    	long defaultValue = 0;
    	long date = getLongFromPreference(context, PREFERENCES_NAME_RESTORE_STATE, 
        		KEY_SDCARD_SUCCESS_DATE, defaultValue);
    	return date;
    }
    
    /**
     * Set last successed restore date from sdcard device.
     */
    private static void setSDCardSuccessDateFromPreference(Context context, long date) {
    	saveLongToPreference(context, PREFERENCES_NAME_RESTORE_STATE, KEY_SDCARD_SUCCESS_DATE, date);
    }


}
