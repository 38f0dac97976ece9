/*
 * Lists the kinds of backup content, each with a description string and an index, and converts
 * between them. Lookups by index or by description fall back to Unknown. getOriginalSourceTypeID
 * maps each kind into a second numbering held in the Former_Type constants. getAllSourceTypes
 * returns the kinds this build supports, in the same order SourceModel.initializeItems uses.
 */
package com.obtazo.android.biu.ui.backup.model;

import com.obtazo.android.biu.BIUConfiguration;

import java.io.Serializable;
import java.util.ArrayList;

public enum SourceType implements Serializable {
	
	
	Contact("PIMContacts", 1),
	Message("Sms", 2),
	CallLog("CallLog", 3),
	SystemSetting("SystemSettings", 4),
	Music("Music", 5),
	Photo("Photos", 6),
	Video("Videos", 7),
	/**
	 * Has index 0 and is the fallback result of both getContentType overloads.
	 */
	Unknown("Unknown", 0);
	

	/**
	 * A numbering separate from getIndex: Contact has index 1 but original ID 4, and Photo has
	 * index 6 but original ID 1.
	 */
	private final static int Former_Type_Contacts = 4;
	private final static int Former_Type_CallLogs = 5;
	private final static int Former_Type_Messages = 6;
	private final static int Former_Type_Photos   = 1;
	private final static int Former_Type_Videos   = 2;
	private final static int Former_Type_Music    = 3;
	private final static int Former_Type_Settings = 8;

	
	private SourceType(String description, int index) {
		mDescription = description;
		mIndex = index;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public int getIndex() {
		return mIndex;
	}
	
	/**
	 * A linear scan over values(). An index with no match, such as 9, returns Unknown, and so does
	 * 0.
	 */
	public static SourceType getContentType(int index) {
		SourceType[] allTypes = SourceType.values();
		SourceType result = Unknown;
		
		for (int i=0; i<allTypes.length; i++) {
			if (allTypes[i].getIndex() == index) {
				result = allTypes[i];
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * The match ignores case, so "sms" yields Message; null or an unmatched string returns
	 * Unknown.
	 */
	public static SourceType getContentType(String description) {
		SourceType[] allTypes = SourceType.values();
		SourceType result = Unknown;
		
		if (description == null) {
			return Unknown;
		}
		
		for (int i=0; i<allTypes.length; i++) {
			if (allTypes[i].getDescription().equalsIgnoreCase(description)) {
				result = allTypes[i];
				break;
			}
		}
		
		return result;
	}	
		
	public static ArrayList<SourceType> getAllSourceTypes(){
		ArrayList<SourceType> allTypes = new ArrayList<SourceType>();
		
		allTypes.add(Contact);
		
		if  (BIUConfiguration.IsSupportCallLogAndSMS) {
			allTypes.add(Message);
			allTypes.add(CallLog);		
		}
		
		if (BIUConfiguration.IsSupportSystemSettings) {
			allTypes.add(SystemSetting);
		}
		
		allTypes.add(Music);
		allTypes.add(Photo);
		allTypes.add(Video);
		
		return allTypes;
	}
	
	/**
	 * Unknown reaches the default branch and maps to 0.
	 */
	public static int getOriginalSourceTypeID(SourceType sourceType) {
		int result = 0;
		switch (sourceType) {		
		case Contact:
			result = Former_Type_Contacts;
			break;
			
		case CallLog:
			result = Former_Type_CallLogs;
			break;
			
		case Message:
			result = Former_Type_Messages;
			break;
			
		case SystemSetting:
			result = Former_Type_Settings;
			break;
			
		case Photo:
			result = Former_Type_Photos;
			break;
		case Video:
			result = Former_Type_Videos;
			break;
		case Music:
			result = Former_Type_Music;
			break;
		default:
			result = 0;
		}
		
		return result;
		
	}
	
	/**
	 * Assigned only in the constructor, from the arguments given with each constant.
	 */
	private String mDescription;
	private int mIndex;
}
