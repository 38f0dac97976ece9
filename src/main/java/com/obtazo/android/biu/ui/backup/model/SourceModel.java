/*
 * Keeps the list of backup sources shown to the user and tracks which are selected. A subclass
 * assigns mSourceList, usually from initializeItems, which builds each entry through
 * getDefaultSourceItem. Every getter and selection method reads that list through getItems, so it
 * must be assigned before any of them is called. Each selection change goes through
 * SourceItem.setSelected and, when mContext is non-null, is then persisted by the subclass's
 * saveItemSelectToPreference.
 */
package com.obtazo.android.biu.ui.backup.model;

import android.content.Context;

import com.obtazo.android.biu.BIUConfiguration;
import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;

import java.util.ArrayList;

public abstract class SourceModel {
	/**
	 * Null until a subclass assigns it; the methods below iterate it directly with no null check,
	 * so it must be assigned first.
	 */
	protected ArrayList<SourceItem> mSourceList = null;
	/**
	 * Optional: when null, selection changes stay in memory and nothing is written to preferences.
	 */
	protected Context mContext;
		
	public ArrayList<SourceItem> getItems(){
		return mSourceList;
	}
	
	public int getItemsCount(){
		return getItems().size();
	}
	
	public ArrayList<SourceItem> getSelectedItems() {
		ArrayList<SourceItem> selectedItems = new ArrayList<SourceItem>();
		ArrayList<SourceItem> mItemList = getItems();
		for (SourceItem item:mItemList) {
			if (item.getSelected()) {
				selectedItems.add(item);
			}
		}
		
		return selectedItems;
	}
	
	/**
	 * Counts through getSelectedItemTypes, so the result equals getSelectedItems().size(); for
	 * example, 3 of 7 items selected gives 3.
	 */
	public int getSelectedItemCount() {
		return getSelectedItemTypes().size();
	}
	
	public ArrayList<SourceType> getSelectedItemTypes() {
		ArrayList<SourceType> selected = new ArrayList<SourceType>();
		ArrayList<SourceItem> mItemList = getItems();
		for (SourceItem item:mItemList) {
			if (item.getSelected()) {
				selected.add(item.getType());
			}
		}
		
		return selected;
	}
	
	/**
	 * Uses the same filter as getSelectedItems but yields each selected item's getOriginalTypeID,
	 * in list order.
	 */
	public ArrayList<Integer> getSelectedItemTypeIDs() {
		ArrayList<Integer> selected = new ArrayList<Integer>();
		ArrayList<SourceItem> mItemList = getItems();
		for (SourceItem item:mItemList) {
			if (item.getSelected()) {
				selected.add(item.getOriginalTypeID());
			}
		}
		
		return selected;
	}
	
	/**
	 * No bounds check: an index outside 0 to getItemsCount()-1 throws IndexOutOfBoundsException
	 * from ArrayList.get.
	 */
	public SourceItem getItemByIndex(int index) {
		return getItems().get(index);
	}
	 
	/**
	 * Returns the first item whose type matches by identity, which is exact for enum constants.
	 * Returns null when the type is absent, e.g. Message when
	 * BIUConfiguration.IsSupportCallLogAndSMS is off.
	 */
	public SourceItem getItemByType(SourceType targetType) {
		ArrayList<SourceItem> mItemList = getItems();
		for (SourceItem item:mItemList) {
			if (item.getType() == targetType) {
				return item;
			}
		}
		
		return null;
	}
	
	public SourceItem getItemByTypeID(int targetTypeID) {
		ArrayList<SourceItem> mItemList = getItems();
		for (SourceItem item:mItemList) {
			if (item.getOriginalTypeID() == targetTypeID) {
				return item;
			}
		}
		
		return null;
	}
	
	/**
	 * Updates the given item even if it is not in mSourceList; it is persisted only when a context
	 * is set.
	 */
	public void setItemSelected(SourceItem item, boolean select){
		item.setSelected(select);
		if (mContext != null) {
			saveItemSelectToPreference(mContext, item);
		}
	}
	
	/**
	 * Unlike getItemByType, this changes every matching item, not just the first; a type absent
	 * from the list changes nothing.
	 */
	public void setItemSelectedByType(SourceType type, boolean select){
		ArrayList<SourceItem> mItemList = getItems();
		for (SourceItem item:mItemList) {
			if (item.getType() == type) {
				item.setSelected(select);
				if (mContext != null) {
					saveItemSelectToPreference(mContext, item);
				}
			}
		}
	}
	
	public void selectAllItems(){
		ArrayList<SourceItem> mItemList = getItems();
		for (SourceItem item:mItemList) {
			item.setSelected(true);
			if (mContext != null) {
				saveItemSelectToPreference(mContext, item);
			}
		}
	}
	
	public void unselectAllItems(){
		ArrayList<SourceItem> mItemList = getItems();
		for (SourceItem item:mItemList) {
			item.setSelected(false);
			if (mContext != null) {
				saveItemSelectToPreference(mContext, item);
			}
		}
	}
		
	/**
	 * Subclasses choose how the selection is stored; this class itself calls only the save hook.
	 */
	protected abstract void loadItemSelectFromPreference(Context context, SourceItem item);
	
	protected abstract void saveItemSelectToPreference(Context context, SourceItem item);
	
	/**
	 * The order is fixed: Contact, then Message and CallLog when IsSupportCallLogAndSMS is on,
	 * then SystemSetting when IsSupportSystemSettings is on, then Music, Photo and Video. With
	 * both flags off the list has 4 items; with both on it has 7. This is the same order as
	 * SourceType.getAllSourceTypes.
	 */
	protected ArrayList<SourceItem> initializeItems() {
		ArrayList<SourceItem> items = new ArrayList<SourceItem>();
		SourceItem item = null;
		
		item = getDefaultSourceItem(SourceType.Contact);
		items.add(item);
		
		if (BIUConfiguration.IsSupportCallLogAndSMS) {
			item = getDefaultSourceItem(SourceType.Message);
			items.add(item);
			
			item = getDefaultSourceItem(SourceType.CallLog);
			items.add(item);
		}
		
		if (BIUConfiguration.IsSupportSystemSettings) {
			item = getDefaultSourceItem(SourceType.SystemSetting);
			items.add(item);
		}
		
		item = getDefaultSourceItem(SourceType.Music);
		items.add(item);
		
		item = getDefaultSourceItem(SourceType.Photo);
		items.add(item);
		
		item = getDefaultSourceItem(SourceType.Video);
		items.add(item);		
		
		return items;
	}
	
	/**
	 * Builds a fresh item with normal, selected and unselected icons, a name resource, an empty
	 * summary and state STATUS_BACKUPNOW. Unknown reaches the default branch and yields null;
	 * initializeItems never requests it.
	 */
	protected SourceItem getDefaultSourceItem(SourceType sourceType) {
		SourceItem item = null;
		
		switch (sourceType) {
		case Contact:
			item = new SourceItem(SourceType.Contact);
			item.setImageNormalID(R.drawable.contacts);
			item.setImageSelectedID(R.drawable.contacts_selected);
			item.setImageUnSelectedID(R.drawable.contacts_unselected);
			item.setState( OperationState.STATUS_BACKUPNOW);
			item.setName(R.string.contacts);
			item.setSummary("");
			break;
			
		case Message:
			item = new SourceItem(SourceType.Message);
			item.setImageNormalID(R.drawable.messages);
			item.setImageSelectedID(R.drawable.message_selected);
			item.setImageUnSelectedID(R.drawable.message_unselected);
			item.setState( OperationState.STATUS_BACKUPNOW);
			item.setName(R.string.messages);
			item.setSummary("");
			break;
			
		case CallLog:
			item = new SourceItem(SourceType.CallLog);
			item.setImageSelectedID(R.drawable.callog_selected);
			item.setImageUnSelectedID(R.drawable.callog_unselected);
			item.setImageNormalID(R.drawable.calllog);
			item.setState( OperationState.STATUS_BACKUPNOW);
			item.setName(R.string.calllog);
			item.setSummary("");
			break;
			
		case SystemSetting:
			item = new SourceItem(SourceType.SystemSetting);
			item.setImageNormalID(R.drawable.system_setting_green);
			item.setImageSelectedID(R.drawable.system_setting_selected);
			item.setImageUnSelectedID(R.drawable.system_setting_unselected);
			item.setState( OperationState.STATUS_BACKUPNOW);
			item.setName(R.string.system_settings);
			item.setSummary("");
			break;
			
		case Music:
			item = new SourceItem(SourceType.Music);
			item.setImageNormalID(R.drawable.music);
			item.setImageSelectedID(R.drawable.music_selected);
			item.setImageUnSelectedID(R.drawable.music_unselected);
			item.setState( OperationState.STATUS_BACKUPNOW);
			item.setName(R.string.music);
			item.setSummary("");
			break;
			
		case Photo:
			item = new SourceItem(SourceType.Photo);
			item.setImageNormalID(R.drawable.photos);
			item.setImageSelectedID(R.drawable.photo_selected);
			item.setImageUnSelectedID(R.drawable.photo_unselected);
			item.setState( OperationState.STATUS_BACKUPNOW);
			item.setName(R.string.photos);
			item.setSummary("");
			break;
			
		case Video:
			item = new SourceItem(SourceType.Video);
			item.setImageNormalID(R.drawable.videos);
			item.setImageSelectedID(R.drawable.video_selected);
			item.setImageUnSelectedID(R.drawable.video_unselected);
			item.setState( OperationState.STATUS_BACKUPNOW);
			item.setName(R.string.videos);
			item.setSummary("");
			break;
			
		default:
			break;
		}		
		
		return item;
	}
}
