/*
 * Holds one storage choice for the UI: its StorageType, a selection flag, and int IDs for icons,
 * name and description. The original type ID is computed once in the constructor. getName resolves
 * the name resource through a context that must first be supplied with setContext.
 */
package com.obtazo.android.biu.ui.backup.model;

import android.content.Context;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;

/**
 * this is  a data structure used to save data of a storage
 *
 */
public class StorageItem {

	private StorageType mType;
	private Context mContext;
	private boolean mIsSelected;
	
	/**
	 * These IDs default to 0 until the matching setter runs.
	 */
	private int mImageID;
	private int mImageID2;
	private int mHomeImageID;
	private int mNameID;
	private int mDescription;
	private int mOriginalTypeID;
	
	public StorageItem(StorageType type) {
		mType = type;
		mOriginalTypeID = StorageType.getOriginalStorageTypeID(type);
	}
	
	/**
	 * Changes only mType; getOriginalTypeID keeps the value derived from the type passed to the
	 * constructor.
	 */
	public void setType(StorageType type){
		mType = type;
	}
	
	public StorageType getType() {
		return mType;
	}
	
	public int getOriginalTypeID(){
		return mOriginalTypeID;
	}
	
	public void setContext(Context context){
		mContext = context;
	}
	
	public Context getContext(){
		return mContext;
	}
	
	public int getImage() {
		return mImageID;
	}
	
	public void setImage(int imageID) {
		mImageID = imageID;
	}
	
	public int getImage2() {
		return mImageID2;
	}
	
	public void setImage2(int imageID) {
		mImageID2 = imageID;
	}
	
	public int getHomeImage() {
		return mHomeImageID;
	}
	
	public void setHomeImage(int imageID) {
		mHomeImageID = imageID;
	}
	
	public int getNameID(){
		return mNameID;
	}
	
	public void setNameID(int nameID){
		mNameID = nameID;
	}
	
	/**
	 * Needs setContext to have been called first, since it reads the string through mContext.
	 */
	public String getName() {
		return mContext.getString(mNameID);
	}
		
	public boolean isSelected() {
		return mIsSelected;
	}
	
	public void setSelected(boolean select) {
		mIsSelected = select;
	}
	
	public int getDescription() {
		return mDescription;
	}
	
	public void setDescription(int descriptionID) {
		mDescription = descriptionID;
	}	
}
