/*
 * Keeps the last known backup state for each storage destination (cloud, PC, SD card) in Android
 * shared preferences, one state file and one selected-source file per destination. The overall
 * state, error codes and date are stored under fixed keys, and each data source's count, size and
 * status under source-specific keys. On load, a JSON state file, if present, is copied into
 * preferences and then deleted, so later loads read preferences only. Source states are read back
 * only for sources whose selection flag is set, so setSelectedSources must have run for a
 * destination before its per-source figures can be reloaded.
 */
package com.obtazo.android.biu.core.backupcore.listeners;

import android.content.Context;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.BasePreference;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;
import com.obtazo.android.biu.core.backupcore.jobrunner.StateJSONReader;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import java.io.File;
import java.util.ArrayList;

/**
 * All reads and writes go through static helpers inherited from BasePreference, each called with a
 * context, a preference file name, a key and either a default or a value.
 */
public class PreferenceBackupStateInfo extends BasePreference {
	/**
	 * State file names, one per storage type, chosen by getBackupStatePreferenceName; every key
	 * below except the select-source ones lives in these files.
	 */
	public static final String PREFERENCE_NAME_BACKUP_STATE_CLOUD = "backup_state_cloud";
	public static final String PREFERENCE_NAME_BACKUP_STATE_SDCARD = "backup_state_sdcard";
	public static final String PREFERENCE_NAME_BACKUP_STATE_PC = "backup_state_pc";
	
	/**
	 * Selection flags are kept in separate files from the state values, chosen by
	 * getBackupSelectSourcePreferenceName, so a destination's selected sources and its saved
	 * figures are read from two different files.
	 */
	public static final String PREFERENCE_NAME_BACKUP_STATE_CLOUD_SELECT_SOURCE = "backup_state_cloud_select_source";
	public static final String PREFERENCE_NAME_BACKUP_STATE_SDCARD_SELECT_SOURCE = "backup_state_sdcard_select_source";
	public static final String PREFERENCE_NAME_BACKUP_STATE_PC_SELECT_SOURCE = "backup_state_pc_select_source";
	public static final String PREFERENCE_NAME_BACKUP_STATE__SELECT_STORAGE = "backup_state_select_storage";
	
	/**
	 * Per-source item counts, written from SourceStateInfo.mTotalNum and read back with a default
	 * of 0.
	 */
	public static final String PREFERENCE_KEY_MESSAGE_NUM = "message_num";
	public static final String PREFERENCE_KEY_CALLLOG_NUM = "calllog_num";
	public static final String PREFERENCE_KEY_CONTACT_NUM = "contact_num";
	public static final String PREFERENCE_KEY_SYSTEMSETTING_NUM = "systemsettings_num";
	public static final String PREFERENCE_KEY_MUSIC_NUM = "music_num";
	public static final String PREFERENCE_KEY_PHOTO_NUM = "photo_num";
	public static final String PREFERENCE_KEY_VIDEO_NUM = "video_num";

	/**
	 * Per-source byte totals, written from mTotalSize and read back with a default of 0.
	 */
	public static final String PREFERENCE_KEY__MESSAGE_SIZE = "message_size";
	public static final String PREFERENCE_KEY_CALLLOG_SIZE = "calllog_size";
	public static final String PREFERENCE_KEY_CONTACT_SIZE = "contact_size";
	public static final String PREFERENCE_KEY_SYSTEMSETTING_SIZE = "systemsettings_size";
	public static final String PREFERENCE_KEY_MUSIC_SIZE = "music_size";
	public static final String PREFERENCE_KEY_PHOTO_SIZE = "photo_size";
	public static final String PREFERENCE_KEY_VIDEO_SIZE = "video_size";

	public static final String PREFERENCE_KEY__MESSAGE_RESULT = "message_result";
	public static final String PREFERENCE_KEY_CALLLOG_RESULT = "calllog_result";
	public static final String PREFERENCE_KEY_CONTACT_RESULT = "contact_result";
	public static final String PREFERENCE_KEY_SYSTEMSETTING_RESULT = "systemsettings_result";
	public static final String PREFERENCE_KEY_MUSIC_RESULT = "music_result";
	public static final String PREFERENCE_KEY_PHOTO_RESULT = "photo_result";
	public static final String PREFERENCE_KEY_VIDEO_RESULT = "video_result";

	/**
	 * Per-source status, stored as the OperationState description string and turned back into an
	 * OperationState on load.
	 */
	public static final String PREFERENCE_KEY_MESSAGE_STATUS = "message_status";
	public static final String PREFERENCE_KEY_CALLLOG_STATUS = "calllog_status";
	public static final String PREFERENCE_KEY_CONTACT_STATUS = "contact_status";
	public static final String PREFERENCE_KEY_SYSTEMSETTING_STATUS = "systemsettings_status";
	public static final String PREFERENCE_KEY_MUSIC_STATUS = "music_status";
	public static final String PREFERENCE_KEY_PHOTO_STATUS = "photo_status";
	public static final String PREFERENCE_KEY_VIDEO_STATUS = "video_status";
	
	
	/**
	 * Boolean flags in a select-source file; a source counts as selected only when its flag is
	 * true, and a missing key reads as false.
	 */
	public static final String PREFERENCE_KEY_SELECT_SOURCE_SYSTEMSETTING = "select_source_systemsetting";
	public static final String PREFERENCE_KEY_SELECT_SOURCE_MESSAGE = "select_source_message";
	public static final String PREFERENCE_KEY_SELECT_SOURCE_CONTACT = "select_source_contact";
	public static final String PREFERENCE_KEY_SELECT_SOURCE_CALLLOG = "select_source_calllog";
	public static final String PREFERENCE_KEY_SELECT_SOURCE_MUSIC = "select_source_music";
	public static final String PREFERENCE_KEY_SELECT_SOURCE_PHOTO = "select_source_photo";
	public static final String PREFERENCE_KEY_SELECT_SOURCE_VIDEO = "select_source_video";
	public static final String PREFERENCE_KEY_SELECT_STORAGE = "select_storage";


	/**
	 * Handler-level keys for the whole destination, stored alongside the per-source keys in the
	 * same state file.
	 */
	public static final String PREFERENCE_KEY_STATUS = "status";
	public static final String PREFERENCE_KEY_ERRORCODE = "errorcode";
	public static final String PREFERENCE_KEY_DETAILEDERRORCODE = "detailederrorcode";	
	public static final String PREFERENCE_KEY_DATE = "date";
	
	
	/**
	 * Returns the JSON file's entries when that file exists, after first writing each entry into
	 * preferences; otherwise builds the list from preferences for all three storage types.
	 */
	public static ArrayList<HandlerStateInfo> loadAllHandlerStateInfos(Context context)
	{
		File file = StateJSONReader.getJsonFile(context);
		// No JSON file, or one that is not on disk, means preferences are already the only source
		// of truth.
		if(file == null || !file.exists())
			return loadFromPreference(context);
		
		ArrayList<HandlerStateInfo> handlerStateInfos= StateJSONReader.loadFromJSONFile(file);
		
		for(HandlerStateInfo handlerStateInfo : handlerStateInfos)
		{
			// Each entry is saved before the file is deleted, so its contents reach preferences
			// first; saving does not write selection flags.
			saveHandlerStateInfo(handlerStateInfo, context);
		}
		
		// Deleting the file makes this migration happen once; the next call takes the preference
		// branch.
		file.delete();
		
		// The returned list is what the JSON held, which can differ from what a later preference
		// load gives, for example in mDate, which saveHandlerStateInfo stores only for successful
		// states.
		return handlerStateInfos;
	}
	
	/**
	 * Returns the first entry whose storage type matches, or null when none does; this can trigger
	 * the JSON migration in loadAllHandlerStateInfos as a side effect.
	 */
	public static HandlerStateInfo getStorageHandlerStateInfo(Context context,StorageType storageType)
	{
		ArrayList<HandlerStateInfo> handlerStateInfos = loadAllHandlerStateInfos(context);
		if(handlerStateInfos != null && handlerStateInfos.size() > 0)
		{
			for(HandlerStateInfo handlerStateInfo: handlerStateInfos)
			{
				if(storageType == handlerStateInfo.mStorageType)
				{
					return handlerStateInfo;
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns 0 when no state entry exists for the type; otherwise the date comes from the
	 * preference key, not from the loaded entry, so it is the date of the last save made with a
	 * success state.
	 */
	public static long getLastSuccessBackupDate(Context context, StorageType type)
	{
		HandlerStateInfo handlerStateInfo = getStorageHandlerStateInfo(context, type);
		if(handlerStateInfo == null)
			return 0;
		
		long successDate = getLongFromPreference(context, getBackupStatePreferenceName(type), PREFERENCE_KEY_DATE, 0);
		return successDate;
	}
	
	/**
	 * Writing 0 makes getLastSuccessBackupDate report 0 until another successful state is saved.
	 */
	public static void clearLastSuccessBackupDate(Context context, StorageType type)
	{
		String preferenceName = getBackupStatePreferenceName(type);
		saveLongToPreference(context, preferenceName, PREFERENCE_KEY_DATE, 0);
	}
	
	/**
	 * Builds the list in a fixed order, CallLog, Contact, Message, SystemSetting, Music, Photo,
	 * Video, whatever order the flags were set in; with no flags set it returns an empty list.
	 */
	public static ArrayList<SourceType> loadSelectedSources(StorageType storageType, Context context)
	{
		ArrayList<SourceType> sources = new ArrayList<SourceType>();
		String preferenceName = getBackupSelectSourcePreferenceName(storageType);
		boolean isCalllog = getBooleanFromPreference(context, preferenceName, PREFERENCE_KEY_SELECT_SOURCE_CALLLOG, false);
		if(isCalllog)
		{
			sources.add(SourceType.CallLog);
		}
		
		
		boolean isContact = getBooleanFromPreference(context, preferenceName, PREFERENCE_KEY_SELECT_SOURCE_CONTACT, false);
		if(isContact)
		{
			sources.add(SourceType.Contact);
		}
		
		
		boolean isMessage = getBooleanFromPreference(context, preferenceName, PREFERENCE_KEY_SELECT_SOURCE_MESSAGE, false);
		if(isMessage)
		{
			sources.add(SourceType.Message);
		}
		
		
		boolean isSystemSetting = getBooleanFromPreference(context, preferenceName, PREFERENCE_KEY_SELECT_SOURCE_SYSTEMSETTING, false);
		if(isSystemSetting)
		{
			sources.add(SourceType.SystemSetting);
		}
		
		boolean isMusic = getBooleanFromPreference(context, preferenceName, PREFERENCE_KEY_SELECT_SOURCE_MUSIC, false);
		if(isMusic)
		{
			sources.add(SourceType.Music);
		}
		
		
		boolean isPhoto = getBooleanFromPreference(context, preferenceName, PREFERENCE_KEY_SELECT_SOURCE_PHOTO, false);
		if(isPhoto)
		{
			sources.add(SourceType.Photo);
		}
		
		boolean isVideo = getBooleanFromPreference(context, preferenceName, PREFERENCE_KEY_SELECT_SOURCE_VIDEO, false);
		if(isVideo)
		{
			sources.add(SourceType.Video);
		}
		
		return sources;
	}
	
	/**
	 * Only writes true flags for the sources present in the list; a source selected earlier but
	 * missing now keeps its flag, and an empty or null list writes nothing.
	 */
	public static void setSelectedSources(HandlerStateInfo handlerStateInfo, Context context)
	{
		String preferenceName = getBackupSelectSourcePreferenceName(handlerStateInfo.mStorageType);
		
		ArrayList<SourceStateInfo> infos = handlerStateInfo.mSourceInfos;
		if(infos == null || infos.size() <= 0)
			return;
		
		for(SourceStateInfo sourceInfo: infos)
		{
			setSelectSource(preferenceName, sourceInfo, context);
		}
	}
	
	/**
	 * Writes the handler fields to the destination's state file, then the figures for each source
	 * in mSourceInfos; a null context or state returns without writing.
	 */
	public static void saveHandlerStateInfo(HandlerStateInfo handlerStateInfo, Context context)
	{
		if(context == null || handlerStateInfo == null)
			return;
		
		String preferenceName = getBackupStatePreferenceName(handlerStateInfo.mStorageType);
		
		// The date is written only for a success state, so a failed or pending run leaves the
		// previous success date in place.
		if(handlerStateInfo.mState == OperationState.STATUS_SUCCESS)
		{
			saveLongToPreference(context, preferenceName, PREFERENCE_KEY_DATE, handlerStateInfo.mDate);
		}
		
		saveIntToPreference(context, preferenceName, PREFERENCE_KEY_ERRORCODE, handlerStateInfo.mErrorCode);
		saveIntToPreference(context, preferenceName, PREFERENCE_KEY_DETAILEDERRORCODE, handlerStateInfo.mDetailedErrorCode);
		// Stored as the description string so loadHandlerStateInfoFromPreference can turn it back
		// with OperationState.getOperationStatus.
		saveStringToPreference(context, preferenceName, PREFERENCE_KEY_STATUS, handlerStateInfo.mState.getDescription());
		
		ArrayList<SourceStateInfo> infos = handlerStateInfo.mSourceInfos;
		// Handler fields are already written at this point, so a state with no source entries
		// still updates status, error codes and, on success, date.
		if(infos == null || infos.size() <= 0)
			return;
		
		for(SourceStateInfo sourceInfo: infos)
		{
			saveSourceState(context, sourceInfo, preferenceName);
		}
	}
	
	/**
	 * Always returns three entries in the order cloud, PC, SD card, because
	 * loadHandlerStateInfoFromPreference never returns null; the null checks never skip an entry.
	 */
	private static ArrayList<HandlerStateInfo> loadFromPreference(Context context)
	{ 
		 ArrayList<HandlerStateInfo> handlerStateInfos = new ArrayList<HandlerStateInfo>();
		 HandlerStateInfo handlerStateInfo = loadHandlerStateInfoFromPreference(StorageType.CLOUD_POGO, context);
		 if(handlerStateInfo != null)
			 handlerStateInfos.add(handlerStateInfo);
		 handlerStateInfo = loadHandlerStateInfoFromPreference(StorageType.PC, context);
		 if(handlerStateInfo != null)
			 handlerStateInfos.add(handlerStateInfo);
		 handlerStateInfo = loadHandlerStateInfoFromPreference(StorageType.SDCARD, context);
		 if(handlerStateInfo != null)
			 handlerStateInfos.add(handlerStateInfo);
		 
		 return handlerStateInfos;
	}
	
	/**
	 * Builds a state from defaults where keys are missing, so it returns an object even for a
	 * destination that was never saved.
	 */
	private static HandlerStateInfo loadHandlerStateInfoFromPreference(StorageType storageType,Context context)
	{
		String preferenceName = getBackupStatePreferenceName(storageType);
		long date = getLongFromPreference(context, preferenceName, PREFERENCE_KEY_DATE, 0);
		HandlerStateInfo handlerStateInfo = new HandlerStateInfo();
		handlerStateInfo.mDate = date;
		handlerStateInfo.mStorageType = storageType;
		// Missing error keys read as 99 and 9999, which differ from the int default 0 of a freshly
		// built state.
		handlerStateInfo.mErrorCode = getIntFromPreference(context, preferenceName, PREFERENCE_KEY_ERRORCODE, 99);
		handlerStateInfo.mDetailedErrorCode = getIntFromPreference(context, preferenceName, PREFERENCE_KEY_DETAILEDERRORCODE, 9999);
		// A destination with no stored status loads as STATUS_BACKUPNOW.
		String operationState = getStringFromPreference(context, preferenceName, PREFERENCE_KEY_STATUS, OperationState.STATUS_BACKUPNOW.getDescription());
		handlerStateInfo.mState = OperationState.getOperationStatus(operationState);
		
		// Source entries are built only for selected sources; with none selected, mSourceInfos
		// keeps its default and the handler fields alone are returned.
		ArrayList<SourceType> selectedSources = loadSelectedSources(storageType, context);
		if(selectedSources == null || selectedSources.size() <= 0)
			return handlerStateInfo;
		ArrayList<SourceStateInfo> sourseStateInfos = new ArrayList<SourceStateInfo>();
		for(SourceType type:selectedSources)
		{
			SourceStateInfo sourceStateInfo = new SourceStateInfo();
			sourceStateInfo.mType = type;
			// Fills count, size and state from the same state file as the handler fields; progress
			// fields such as mCurrentNum and mFileInfos stay at their defaults.
			loadSourceState(context, sourceStateInfo, preferenceName);
			sourseStateInfos.add(sourceStateInfo);
		}
		handlerStateInfo.mSourceInfos = sourseStateInfos;
		return handlerStateInfo;
	}
	
	/**
	 * Reads the three stored values for the source's type; a missing status key falls back to
	 * STATUS_UNKNOWN, and missing numbers read as 0.
	 */
	private static void loadSourceState(Context context, SourceStateInfo sourceInfo, String preferenceName)
	{
		SourceType type = sourceInfo.mType;
		String unknown = OperationState.STATUS_UNKNOWN.getDescription();
		switch(type)
		{
		case Contact:
			sourceInfo.mTotalNum = getLongFromPreference(context, preferenceName, PREFERENCE_KEY_CONTACT_NUM, 0);
			sourceInfo.mTotalSize = getLongFromPreference(context, preferenceName, PREFERENCE_KEY_CONTACT_SIZE, 0);
			String state = getStringFromPreference(context, preferenceName, PREFERENCE_KEY_CONTACT_STATUS, unknown);
			sourceInfo.mState = OperationState.getOperationStatus(state);
			break;
			
		case CallLog:
			sourceInfo.mTotalNum = getLongFromPreference(context, preferenceName, PREFERENCE_KEY_CALLLOG_NUM, 0);
			sourceInfo.mTotalSize = getLongFromPreference(context, preferenceName, PREFERENCE_KEY_CALLLOG_SIZE, 0);
			state = getStringFromPreference(context, preferenceName, PREFERENCE_KEY_CALLLOG_STATUS, unknown);
			sourceInfo.mState = OperationState.getOperationStatus(state);
			break;
			
		case Message:
			sourceInfo.mTotalNum = getLongFromPreference(context, preferenceName, PREFERENCE_KEY_MESSAGE_NUM, 0);
			sourceInfo.mTotalSize = getLongFromPreference(context, preferenceName, PREFERENCE_KEY__MESSAGE_SIZE, 0);
			state = getStringFromPreference(context, preferenceName, PREFERENCE_KEY_MESSAGE_STATUS, unknown);
			sourceInfo.mState = OperationState.getOperationStatus(state);
			break;
			
		case SystemSetting:
			sourceInfo.mTotalNum = getLongFromPreference(context, preferenceName, PREFERENCE_KEY_SYSTEMSETTING_NUM, 0);
			sourceInfo.mTotalSize = getLongFromPreference(context, preferenceName, PREFERENCE_KEY_SYSTEMSETTING_SIZE, 0);
			state = getStringFromPreference(context, preferenceName, PREFERENCE_KEY_SYSTEMSETTING_STATUS, unknown);
			sourceInfo.mState = OperationState.getOperationStatus(state);
			break;
			
		case Music:
			sourceInfo.mTotalNum = getLongFromPreference(context, preferenceName, PREFERENCE_KEY_MUSIC_NUM, 0);
			sourceInfo.mTotalSize = getLongFromPreference(context, preferenceName, PREFERENCE_KEY_MUSIC_SIZE, 0);
			state = getStringFromPreference(context, preferenceName, PREFERENCE_KEY_MUSIC_STATUS, unknown);
			sourceInfo.mState = OperationState.getOperationStatus(state);
			break;
			
		case Photo:
			sourceInfo.mTotalNum = getLongFromPreference(context, preferenceName, PREFERENCE_KEY_PHOTO_NUM, 0);
			sourceInfo.mTotalSize = getLongFromPreference(context, preferenceName, PREFERENCE_KEY_PHOTO_SIZE, 0);
			state = getStringFromPreference(context, preferenceName, PREFERENCE_KEY_PHOTO_STATUS, unknown);
			sourceInfo.mState = OperationState.getOperationStatus(state);
			break;
			
		case Video:
			sourceInfo.mTotalNum = getLongFromPreference(context, preferenceName, PREFERENCE_KEY_VIDEO_NUM, 0);
			sourceInfo.mTotalSize = getLongFromPreference(context, preferenceName, PREFERENCE_KEY_VIDEO_SIZE, 0);
			state = getStringFromPreference(context, preferenceName, PREFERENCE_KEY_VIDEO_STATUS, unknown);
			sourceInfo.mState = OperationState.getOperationStatus(state);
			break;
		}
	}
	/**
	 * Mirrors loadSourceState key for key, so a value saved here is read back there under the same
	 * key; only count, total size and state are kept.
	 */
	private static void saveSourceState(Context context, SourceStateInfo sourceInfo, String preferenceName)
	{
		SourceType type = sourceInfo.mType;
		switch(type)
		{
		case Contact:
			saveLongToPreference(context, preferenceName, PREFERENCE_KEY_CONTACT_NUM,sourceInfo.mTotalNum);
			saveLongToPreference(context, preferenceName, PREFERENCE_KEY_CONTACT_SIZE, sourceInfo.mTotalSize);
			saveStringToPreference(context, preferenceName, PREFERENCE_KEY_CONTACT_STATUS, sourceInfo.mState.getDescription());
			break;
			
		case CallLog:
			saveLongToPreference(context, preferenceName, PREFERENCE_KEY_CALLLOG_NUM,sourceInfo.mTotalNum);
			saveLongToPreference(context, preferenceName, PREFERENCE_KEY_CALLLOG_SIZE,sourceInfo.mTotalSize);
			saveStringToPreference(context, preferenceName, PREFERENCE_KEY_CALLLOG_STATUS, sourceInfo.mState.getDescription());
			break;
			
		case Message:
			saveLongToPreference(context, preferenceName, PREFERENCE_KEY_MESSAGE_NUM,sourceInfo.mTotalNum);
			saveLongToPreference(context, preferenceName, PREFERENCE_KEY__MESSAGE_SIZE,sourceInfo.mTotalSize);
			saveStringToPreference(context, preferenceName, PREFERENCE_KEY_MESSAGE_STATUS, sourceInfo.mState.getDescription());
			break;
			
		case SystemSetting:
			saveLongToPreference(context, preferenceName, PREFERENCE_KEY_SYSTEMSETTING_NUM,sourceInfo.mTotalNum);
			saveLongToPreference(context, preferenceName, PREFERENCE_KEY_SYSTEMSETTING_SIZE,sourceInfo.mTotalSize);
			saveStringToPreference(context, preferenceName, PREFERENCE_KEY_SYSTEMSETTING_STATUS, sourceInfo.mState.getDescription());
			break;
			
		case Music:
			saveLongToPreference(context, preferenceName, PREFERENCE_KEY_MUSIC_NUM,sourceInfo.mTotalNum);
			saveLongToPreference(context, preferenceName, PREFERENCE_KEY_MUSIC_SIZE,sourceInfo.mTotalSize);
			saveStringToPreference(context, preferenceName, PREFERENCE_KEY_MUSIC_STATUS, sourceInfo.mState.getDescription());
			break;
			
		case Photo:
			saveLongToPreference(context, preferenceName, PREFERENCE_KEY_PHOTO_NUM,sourceInfo.mTotalNum);
			saveLongToPreference(context, preferenceName, PREFERENCE_KEY_PHOTO_SIZE,sourceInfo.mTotalSize);
			saveStringToPreference(context, preferenceName, PREFERENCE_KEY_PHOTO_STATUS, sourceInfo.mState.getDescription());
			break;
			
		case Video:
			saveLongToPreference(context, preferenceName, PREFERENCE_KEY_VIDEO_NUM,sourceInfo.mTotalNum);
			saveLongToPreference(context, preferenceName, PREFERENCE_KEY_VIDEO_SIZE,sourceInfo.mTotalSize);
			saveStringToPreference(context, preferenceName, PREFERENCE_KEY_VIDEO_STATUS, sourceInfo.mState.getDescription());
			break;
		}
	}
	
	/**
	 * Writes true under the select-source key matching the source's type.
	 */
	private static void setSelectSource(String preferenceName, SourceStateInfo sourceInfo, Context context)
	{
		SourceType type = sourceInfo.mType;
		switch(type)
		{
		case Contact:
			saveBooleanToPreference(context, preferenceName, PREFERENCE_KEY_SELECT_SOURCE_CONTACT, true);
			break;
			
		case CallLog:
			saveBooleanToPreference(context, preferenceName, PREFERENCE_KEY_SELECT_SOURCE_CALLLOG, true);
			break;
			
		case Message:
			saveBooleanToPreference(context, preferenceName, PREFERENCE_KEY_SELECT_SOURCE_MESSAGE, true);

			break;
			
		case SystemSetting:
			saveBooleanToPreference(context, preferenceName, PREFERENCE_KEY_SELECT_SOURCE_SYSTEMSETTING, true);

			break;
			
		case Music:
			saveBooleanToPreference(context, preferenceName, PREFERENCE_KEY_SELECT_SOURCE_MUSIC, true);

			break;
			
		case Photo:
			saveBooleanToPreference(context, preferenceName, PREFERENCE_KEY_SELECT_SOURCE_PHOTO, true);

			break;
			
		case Video:
			saveBooleanToPreference(context, preferenceName, PREFERENCE_KEY_SELECT_SOURCE_VIDEO, true);

			break;
		}
	}
	
	/**
	 * Maps a storage type to its state file name; the select-source mapping below follows the same
	 * pattern for the selection files.
	 */
	private static String getBackupStatePreferenceName(StorageType storageType)
	{
		switch(storageType)
		{
		case CLOUD_POGO:
			return PREFERENCE_NAME_BACKUP_STATE_CLOUD;
		case SDCARD:
			return PREFERENCE_NAME_BACKUP_STATE_SDCARD;
		case PC:
			return PREFERENCE_NAME_BACKUP_STATE_PC;
		}
		return "";
	}

	private static String getBackupSelectSourcePreferenceName(StorageType storageType)
	{
		switch(storageType)
		{
		case CLOUD_POGO:
			return PREFERENCE_NAME_BACKUP_STATE_CLOUD_SELECT_SOURCE;
		case SDCARD:
			return PREFERENCE_NAME_BACKUP_STATE_SDCARD_SELECT_SOURCE;
		case PC:
			return PREFERENCE_NAME_BACKUP_STATE_PC_SELECT_SOURCE;
		}
		
		return "";
	}
}
