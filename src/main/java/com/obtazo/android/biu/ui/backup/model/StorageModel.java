/*
 * Keeps one shared list of storage targets (cloud, SD card, PC) and records which one is chosen
 * for backups. Calling setContext builds the list from the storages that StorageService reports,
 * restores each target's saved selected flag, and picks the cloud target if none was saved. Every
 * change of selection is passed to StorageService as the current storage and written back to
 * preferences, so the UI list and the service stay in step. The list stays null until setContext
 * runs, so the item methods need that call first.
 */
package com.obtazo.android.biu.ui.backup.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obtazo.android.biu.BIUConfiguration;
import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.IStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PreferenceStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice.IStorageDevice;
import com.obtazo.android.biu.common.exception.BIUException;

import java.util.ArrayList;

public class StorageModel {

	// Singleton Pattern
	// register all storage devices, keep or change storage devices status
 	private StorageService mStorageService;
	
	/**
	 * Built eagerly when the class loads; the constructor only looks up StorageService and leaves
	 * the list unset.
	 */
	private static final StorageModel instance = new StorageModel();
	private Context mContext = null;
	
	private ArrayList<StorageItem> mTargetList = null;
	
	private StorageModel() {
		mStorageService = StorageService.getInstance();
	}
	
	public static StorageModel getInstance() {
		return instance;
	}
	
	/**
	 * Rebuilds the list from scratch on each call, so any flag set in memory but not saved is
	 * replaced by the stored value. With no stored selection, the cloud target is selected, then
	 * saved and made current.
	 */
	public void setContext(Context context) {
		mContext = context;
		mTargetList = initializeItems();
		setContextToItemList(mTargetList, mContext);
		if( getSelectedItem() == null ) {
			setSelectedItem(StorageType.CLOUD_POGO);
		}
	}

	public ArrayList<StorageItem> getItems() {
		return mTargetList;
	}
	
	/**
	 * Returns the first selected item in list order, or null when none is selected.
	 */
	public StorageItem getSelectedItem() {
		for(StorageItem backupItem: mTargetList) {
			if(backupItem.isSelected()) {
				return backupItem;
			}
		}
		return null;
	}

	public StorageType getSelectedStorageType() {
		for(StorageItem backupItem: mTargetList) {
			if(backupItem.isSelected()) {
				return backupItem.getType();
			}
		}
		return null;
	}
	
	/**
	 * Reads the current storage from StorageService rather than from the list, so it reflects
	 * whatever the service was last told.
	 */
	public IStorage getSelectedStorage() {
		return StorageService.getInstance().getCurrentStorage();
	}
	
	/**
	 * Clears every other item, so at most the items of this one type stay selected. The type goes
	 * to the service, and the flags of all items are persisted.
	 */
	public void setSelectedItem(StorageType type) {
		int nSize = mTargetList.size();
		for (int i = 0; i < nSize; i++) {
			StorageItem item = mTargetList.get(i);
			if( item.getType() == type) {
				mTargetList.get(i).setSelected(true);
			} else {
				mTargetList.get(i).setSelected(false);
			}
		}
		mStorageService.setCurrentStorage(type);
		saveAllItemsToPreference();
	}
	
	/**
	 * Selects by list position, not by type: for example, index 1 selects the second item and
	 * passes 1 to the service. An index outside the list leaves every item unselected.
	 */
	public void setSelectedItem(int index) {
		int nSize = mTargetList.size();
		for (int i = 0; i < nSize; i++) {
			StorageItem item = mTargetList.get(i);
			if( i == index) {
				mTargetList.get(i).setSelected(true);
			} else {
				mTargetList.get(i).setSelected(false);
			}
		}
		mStorageService.setCurrentStorage(index);
		saveAllItemsToPreference();
	}
	
	public StorageItem getTarget(StorageType type) {
		for(StorageItem backupItem: mTargetList) {
			if(backupItem.getType() == type) {
				return backupItem;
			}
		}
		return null;
	}
	
	/**
	 * Uses the device's own name when it is non-empty. When there is no device or its name is
	 * empty, it falls back to ensureBackupDeviceName on the storage.
	 */
	public String getBackupDeviceName() throws BIUException {
		IStorage storage = getSelectedStorage();
		IStorageDevice device = storage.getBackupDevice();
		String name = device == null?null:device.getName();
		if (TextUtils.isEmpty(name)) {
			return storage.ensureBackupDeviceName();
		} else {
			return name;
		}
	}
	
	private void setContextToItemList(ArrayList<StorageItem> items, Context context) {
		if (null == items || 0 == items.size()) {
			return;
		}
		for (StorageItem item : items) {
			item.setContext(context);
		}
	}
	
	// this is the source from where to initialize items
	private ArrayList<StorageItem> initializeItems() {
		ArrayList<StorageItem> items = new ArrayList<StorageItem>();
		// One item is created per reported storage, in the service's order. That order is what
		// index-based selection relies on.
		ArrayList<IStorage> storages = mStorageService.getAllStorages();
		
		/* look up current selected storage when initializing items */
		mStorageService.getCurrentStorage();
		
		for (IStorage s : storages) {
			items.add(getDefaultItem(s.getType()));
		}
		// With the SD card option disabled, PC is written as selected before the stored flags are
		// read below.
		if (BIUConfiguration.IsSDCARDDisabled) {
			PreferenceStorage.saveIsStorageSelected(
					mContext, StorageType.PC, true);
		}
		
		loadAllItemsFromPreference(items, mContext);
		return items;
	}
	
	// load from preference
	private void loadAllItemsFromPreference(ArrayList<StorageItem> items,
			Context mContext) {
		for(StorageItem item: items) {
			loadItemFromPreference(item, mContext);
		}
	}
	
	private void loadItemFromPreference(StorageItem item, Context mContext) {
		int typeId = item.getOriginalTypeID();
		 
		// load from preference
		StorageType type = item.getType();
		// Each target has its own preferences file, keyed by "target" plus the item's type id. A
		// missing "selected" key reads as false, which overrides the cloud default set in
		// getDefaultItem.
		SharedPreferences mSharedPreferences = mContext.getSharedPreferences("target" + String.valueOf(typeId), Context.MODE_PRIVATE);
		boolean bSelected = mSharedPreferences.getBoolean("selected", false);
		item.setSelected(bSelected);
		 
		// set device as current storage
		if (bSelected) {
			// If several items load as selected, the service ends on the last one in the list,
			// while getSelectedItem returns the first.
			mStorageService.setCurrentStorage(type);
		}
	}
	
	private void saveAllItemsToPreference() {
		for (StorageItem item : mTargetList) {
			PreferenceStorage.saveIsStorageSelected(mContext, item.getType(),
					item.isSelected());
		}
	}
	
	/**
	 * Fills in the icons, name and description for the three known types. Only the cloud item
	 * starts out selected, and any other type yields null.
	 */
	private StorageItem getDefaultItem(StorageType type) {
		StorageItem item = null;
		switch (type) {
		case CLOUD_POGO:
		{
			item = new StorageItem(StorageType.CLOUD_POGO);
			item.setImage(R.drawable.cloud);
			item.setImage2(R.drawable.cloud2);
			item.setHomeImage(R.drawable.home_cloud);
			item.setNameID(R.string.cloud);
			item.setSelected(true);
			item.setDescription(R.string.cloud_description);
			break;
		}
		case SDCARD:
		{
			item = new StorageItem(StorageType.SDCARD);
			item.setImage(R.drawable.sdcard);
			item.setImage2(R.drawable.sdcard2);
			item.setHomeImage(R.drawable.home_sdcard);
			item.setNameID(R.string.local_storage);
			item.setSelected(false);
			item.setDescription(R.string.sdcard_description);
			break;
		}
		case PC:
		{
			item = new StorageItem(StorageType.PC);
			item.setImage(R.drawable.pc);
			item.setImage2(R.drawable.pc2);
			item.setHomeImage(R.drawable.home_pc);
			item.setNameID(R.string.pc);
			item.setSelected(false);
			item.setDescription(R.string.pc_description);
			break;
		}
		default:
			break;
		}
		return item;
	}
}
