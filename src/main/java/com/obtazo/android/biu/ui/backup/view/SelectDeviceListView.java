/*
 * Binds a list of DeviceItem entries to a ListView, and each row shows a name and a checkbox.
 * Tapping a row toggles its checkbox. Checking a box passes the row's displayed name and the list
 * to DeviceModel.setSelectedItem and redraws the list, while unchecking does nothing. The adapter
 * reads the outer mDevices field on every call, which is how setDeviceList can swap the list in
 * place.
 */
package com.obtazo.android.biu.ui.backup.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.ui.backup.model.DeviceItem;
import com.obtazo.android.biu.ui.backup.model.DeviceModel;

import java.util.ArrayList;

/**
 * display discovered deivce 
 *
 */
public class SelectDeviceListView {

	private ListView mListView;

	private Activity mParentActivity;
	
	private ListViewAdapter mAdapter;

	private ArrayList<DeviceItem> mDevices;	

	public SelectDeviceListView(ListView listView, Activity parentActivity,
			ArrayList<DeviceItem> devices) {

		mListView = listView;
		mParentActivity = parentActivity;
		mDevices = devices;

		initContent();
	}

	/**
	 * Swaps the reference and notifies the adapter, which reads mDevices on each call, so the list
	 * view shows the new list.
	 */
	public void setDeviceList(ArrayList<DeviceItem> devices) {
		mDevices = devices;
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The adapter is created only once, so calling this again reattaches the same adapter and
	 * listeners.
	 */
	void initContent() {
		if (mAdapter == null) {
			mAdapter = new ListViewAdapter(mParentActivity);
		}
		mListView.setAdapter(mAdapter);
		mListView.setSelector(mParentActivity.getResources().getDrawable(R.drawable.list_option_item));

		//item click listener
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Toggling the checkbox here fires the adapter's change listener, so a row tap
				// selects the device the same way a direct checkbox tap does.
				CheckBox chk  = (CheckBox) view.findViewById(R.id.chk);
				chk.setChecked(!chk.isChecked());
			}
		});
	}

	public class ListViewAdapter extends BaseAdapter {

		private Activity mActivity;

		public ListViewAdapter(Activity activity) {
			mActivity = activity;
		}

		@Override
		public int getCount() {
			return mDevices.size();
		}

		@Override
		public Object getItem(int position) {
			return mDevices.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they do not stay stable when the list changes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new view gets its ViewHolder once, and later binds reuse it
			// through the tag.
			if (convertView == null) {
				convertView = mActivity.getLayoutInflater().inflate(
						R.layout.select_target_item, null);
				ViewHolder newHolder = new ViewHolder();
				newHolder.name = (TextView) convertView
						.findViewById(R.id.name);
				newHolder.chk = (CheckBox) convertView.findViewById(R.id.chk);
				convertView.setTag(newHolder);
			}

			final DeviceItem device = (DeviceItem) mDevices.get(position);
			final ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.name.setText(((DeviceItem) device).getDescriptionName());// device
																			// friendly
																			// name
			holder.chk.setChecked(((DeviceItem) device).getSelected());
			// The listener is replaced on every bind so that it reads the name of the row this
			// recycled view currently shows.
			holder.chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					if (isChecked == true) {
						String name = holder.name.getText().toString();
						DeviceModel.setSelectedItem(mDevices, name);
						notifyDataSetChanged();
					}

				}
			});

			return convertView;
		}
	}

	protected static class ViewHolder {

		public CheckBox chk;
		public TextView name;
	}
}
