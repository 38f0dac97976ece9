/*
 * Feeds the navigation drawer's list from DrawerItem entries, picking a layout by each entry's
 * DrawerItemType. Heading rows show a fixed title, the account row shows the cloud account's
 * email, and the entry rows show a title and icon. The row whose position matches the selection
 * set by setSelectItem is drawn highlighted. Holders stored in view tags let reused row views skip
 * the findViewById lookups.
 */
package com.obtazo.android.biu.ui.backup.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.account.IAccount;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.CloudStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.ui.backup.model.DrawerItem;
import com.obtazo.android.biu.ui.backup.model.DrawerItemType;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Set to -1 so no row is highlighted until setSelectItem is called.
	 */
	private int mSelectedItem=-1;
	private ArrayList<DrawerItem> mItems;

	public MenuAdapter(Context context, ArrayList<DrawerItem> items){
		mContext=context;
		mInflater=LayoutInflater.from(mContext);
		mItems=items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int i) {
		return mItems.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}
	
	/**
	 * The headings and the account row cannot be clicked; only the backup and content entries
	 * respond to taps.
	 */
	@Override
	public boolean isEnabled(int position) {
	    DrawerItemType type = mItems.get(position).getType();
	    
	    switch(type){
	    case TextBrowserOnline:
	    case TextBackup:
	    case Account:
	        return false;
	        
	    case Backup:
	    case File:
	    case Photo:
	    case Document:
	    case Music:
	        return true;
	    }
	    
	    return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view=convertView;
		ViewHolderNormal holder;
		ViewHolderOnlyTitle titleHolder;

		// The view type is the item's type index, so a reused convertView has the same layout as
		// the row being drawn.
		DrawerItemType type=DrawerItemType.getType(getItemViewType(position));
		if(convertView==null){
			switch(type){
			case TextBackup:
			case TextBrowserOnline:
				view=mInflater.inflate(R.layout.menu_only_title, parent, false);
				ViewHolderOnlyTitle holderOnlyTitle=new ViewHolderOnlyTitle();
				holderOnlyTitle.textView=(TextView)view.findViewById(R.id.tv);
				// A heading's title is set only when its view is first inflated; a reused view
				// keeps the text it was created with.
				holderOnlyTitle.textView.setText(mItems.get(position).getTitle());
				view.setTag(holderOnlyTitle);
				break;

			case Account:
				view=mInflater.inflate(R.layout.menu_acount, parent, false);
				ViewHolderNormal holderAccount=new ViewHolderNormal();
				holderAccount.textView=(TextView)view.findViewById(R.id.account_name);
				view.setTag(holderAccount);
				break;

			case Backup:
			case File:
			case Photo:
			case Document:
			case Music:
				view=mInflater.inflate(R.layout.menu_normal, parent, false);
				ViewHolderNormal holderNormal=new ViewHolderNormal();
				holderNormal.textView=(TextView)view.findViewById(R.id.tv);
				holderNormal.imageView=(ImageView)view.findViewById(R.id.img);
				view.setTag(holderNormal);
				break;
			}
		}else{
			switch(type){
			case TextBackup:
			case TextBrowserOnline:
				titleHolder=(ViewHolderOnlyTitle) convertView.getTag();
				break;

			case Account:
				holder=(ViewHolderNormal) convertView.getTag();
				break;

			case Backup:
			case File:
			case Photo:
			case Document:
			case Music:
				holder=(ViewHolderNormal) convertView.getTag();
				break;
			}
		}

		// Fills in the row's content on every call, for new and reused views alike.
		switch(type){
		case TextBackup:
		case TextBrowserOnline:
			break;

		case Account:
			holder=(ViewHolderNormal) view.getTag();
			// When no account is signed in the name is null and the text is left as it is.
			String name=getAccountName();
			if(null!=getAccountName()){
				holder.textView.setText(name);
			}
			break;

		case Backup:
		case File:
		case Photo:
		case Document:
		case Music:
			holder=(ViewHolderNormal)view.getTag();
			holder.textView.setText(mItems.get(position).getTitle());
			// For example, after setSelectItem(3), the row at position 3 gets white text, the
			// selected icon and the selected background, and every other entry row gets the
			// default colors and icon.
			if(mSelectedItem==position){
				holder.textView.setTextColor(mContext.getResources().getColor(R.color.white));
				holder.imageView.setBackgroundResource(mItems.get(position).getSelectedIcon());
				view.setBackgroundResource(R.drawable.slidemenu_selected__bg);
			}else{
				holder.textView.setTextColor(mContext.getResources().getColor(R.color.slide_item));
				holder.imageView.setBackgroundResource(mItems.get(position).getDefaultIcon());
				view.setBackgroundColor(mContext.getResources().getColor(R.color.left_drawn_bg));
			}
			break;
		}

		return view;
	}

	@Override
	public int getItemViewType(int position) {
		return mItems.get(position).getType().getIndex();
	}

	@Override
	public int getViewTypeCount() {
		return getCount();
	}

	public void setSelectItem(int i){
		mSelectedItem=i;
	}

	public DrawerItemType getSelectedDrawerItemType(){
		return DrawerItemType.getType(mSelectedItem);
	}

	final class ViewHolderOnlyTitle{
		TextView textView;
	}

	final class ViewHolderNormal{
		TextView textView;
		ImageView imageView;
	}
	
	/**
	 * Reads the email of the cloud storage's current account, or null when there is none. It
	 * assumes the CLOUD_POGO storage is a CloudStorage.
	 */
	private String getAccountName() {
	    IAccount account = ((CloudStorage)StorageService.getInstance().getStorage(StorageType.CLOUD_POGO)).getCurrentAccount();
	    return account == null?null:account.getEmail();
	}
}
