/*
 * Holds one selectable data source for the backup screens: its type, a type ID derived from it,
 * selection and operation state, a name string resource, summary text and three image resource
 * IDs. getStringID maps a source type to the string resource used as its display name.
 */
package com.obtazo.android.biu.ui.backup.model;

import android.content.Context;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;

public class SourceItem {
	private SourceType mType;
	private int mOriginalSourceTypeID;
	private Context mContext;
	private boolean mIsSelected;
	private OperationState mState;
	private int mStringID;
	private String mSummary;
	private int mImageID;
	private int mImageSelectedID;
	private int mImageUnSelectedID;

	/**
	 * The original type ID is recomputed whenever the type is set, here and in setType, so the two
	 * always match.
	 */
	public SourceItem(SourceType type){
		mType = type;
		mOriginalSourceTypeID = SourceType.getOriginalSourceTypeID(type);
	}
	
	public void setType(SourceType type){
		mType = type;
		mOriginalSourceTypeID = SourceType.getOriginalSourceTypeID(type);
	}
	
	public SourceType getType(){
		return mType;
	}
	
	public int getOriginalTypeID(){
		return mOriginalSourceTypeID;
	}
	
	public void setContext(Context context){
		mContext = context;
	}
	
	public Context getContext(){
		return mContext;
	}
	
	public boolean getSelected(){
		return mIsSelected;
	}
	
	/**
	 * A null Boolean throws NullPointerException when it is unboxed into the primitive field.
	 */
	public void setSelected(Boolean value){
		mIsSelected = value;
	}
	
	public OperationState getState(){
		return mState;
	}
	
	public void setState(OperationState state){
		mState = state;
	}
	
	public int getName(){
		return mStringID;
	}
	
	public void setName(int name){
		mStringID = name;
	}
	
	public String getSummary(){
		return mSummary;
	}
	
	public void setSummary(String values){
		mSummary = values;
	}
	
	public int getImageNormalID(){
		return mImageID;
	}
	
	public void setImageNormalID(int imageID){
		mImageID = imageID;
	}
	
	public int getImageSelectedID(){
		return mImageSelectedID;
	}
	
	public void setImageSelectedID(int imageSelectedID){
		mImageSelectedID = imageSelectedID;
	}
	
	public int getImageUnSelectedID(){
		return mImageUnSelectedID;
	}
	
	public void setImageUnSelectedID(int imageDisableID){
		mImageUnSelectedID = imageDisableID;
	}
	
	/**
	 * Builds the copy through the constructor, so the type ID is recomputed. The context is not
	 * copied and stays null in the copy.
	 */
	@Override
	public SourceItem clone(){
		SourceItem result = new SourceItem(getType());
		result.setImageNormalID(getImageNormalID());
		result.setImageSelectedID(getImageSelectedID());
		result.setImageUnSelectedID(getImageUnSelectedID());
		result.setName(getName());
		result.setSummary(getSummary());
		result.setSelected(getSelected());
		result.setState(getState());
		return result;
	}

	/**
	 * Types without a case fall back to backup_your_mobile, and a null sourceType throws
	 * NullPointerException at the switch.
	 */
	public static int getStringID(SourceType sourceType) {
		int name = R.string.backup_your_mobile;
		switch (sourceType) {
		case Contact:
			name = R.string.contacts;
			break;
		case Message:
			name = R.string.messages;
			break;
		case CallLog:
			name = R.string.calllog;
			break;
		case Photo:
			name = R.string.photos;
			break;
		case Video:
			name = R.string.videos;
			break;
		case Music:
			name = R.string.music;
			break;
		case SystemSetting:
			name = R.string.system_settings;
			break;
		default:
			break;
		}

		return name;
	}
}
