/*
 * Lets the user pick which storage volume the SD card storage works with. initContent loads the
 * volume list, and when more than one exists it records the primary volume and shows a notice. The
 * adapter draws each volume with a checkbox, checked when its description equals the shared
 * storage's working volume description. A click on an unchecked row, or drawing the matching row,
 * hands the description to setStorageVolume, which sets the working volume on the storage
 * registered for SDCARD. When a primary volume was found, only rows whose description matches it
 * are enabled.
 */
package com.obtazo.android.biu.ui.backup.activity.setting;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.SDCardStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageVolume;
import com.obtazo.android.biu.ui.backup.activity.ActivityWithTitleBar;

import java.util.List;

public class SettingStoragePathActivity extends ActivityWithTitleBar {
    private ListView mListView;
    private StorageAdapter mAdapter;
    private List<StorageVolume> mVolumes;
    private TextView mDescription;
    private View mDividerLine;
    /**
     * Stays null when there is at most one volume or none is marked primary; then every row is
     * enabled.
     */
    private StorageVolume mMainVolume;

    @Override
    protected void initContent() {
        mDescription = (TextView) findViewById(R.id.description);
        mDividerLine = findViewById(R.id.divide_line);
        // Must run after mDescription and mDividerLine are looked up, because it writes to them,
        // and before the adapter is created, because the adapter reads mVolumes.
        initVolumes();
        mListView = (ListView) findViewById(R.id.list);
        mAdapter = new StorageAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.chk);
                // Clicking a row that is already checked does nothing; a new choice is matched
                // back to its volume by description, not by position.
                if (!checkBox.isChecked()) {
                    checkBox.setChecked(true);
                    setStorageVolume(mVolumes.get(position).mDescription);
                } 
            }
        });
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.select_local_storage);
        }
    }

    private void initVolumes() {
        mVolumes = SDCardStorage.getAllVolumeList(this);
        // With a single volume the notice text and divider keep whatever the layout gives them,
        // and mMainVolume stays null.
        if (mVolumes.size() > 1) {
            for (StorageVolume volume : mVolumes) {
                if (volume.mIsPrimary) {
                    mMainVolume = volume;
                    break;
                }
            }
            mDescription.setText(R.string.cannot_backup_to_external_storage);
            mDividerLine.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.storage_path;
    }

    @Override
    public void onClick(View v) {
    }

    public class StorageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mVolumes.size();
        }

        @Override
        public Object getItem(int position) {
            return mVolumes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.select_target_item, null);
                final ViewHolder holder = new ViewHolder();
                holder.textName = (TextView) convertView.findViewById(R.id.name);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.chk);
                convertView.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) convertView.getTag();
            final StorageVolume volume = mVolumes.get(position);
            if (volume != null) {
                holder.textName.setText(volume.mDescription);
                String description = getStorageVolumeDescription();
                if (volume.mDescription.equals(description)) {
                    holder.checkBox.setChecked(true);
                    // Setting the working volume again while drawing keeps the storage pointing at
                    // a StorageVolume object from this list, found by its description.
                    setStorageVolume(volume.mDescription);
                } else {
                    holder.checkBox.setChecked(false);
                }
                // Only the primary volume can be selected when several volumes exist
                if (mMainVolume != null && !mMainVolume.mDescription.equals(volume.mDescription)) {
                    holder.textName.setEnabled(false);
                    holder.checkBox.setEnabled(false);
                } else {
                    holder.textName.setEnabled(true);
                    holder.checkBox.setEnabled(true);
                }
            }

            // Any checked change, including the one a row click makes, redraws the list so every
            // checkbox is worked out again from the stored working volume.
            holder.checkBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            notifyDataSetChanged();
                        }
                    });

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabled rows don't deliver clicks, so with volumes A (primary) and B only A's row
            // reaches onItemClick; B's row can never be chosen.
            return mMainVolume == null || mMainVolume.mDescription.equals(mVolumes.get(position).mDescription);
        }
    }

    /**
     * Holds a row's views in its tag so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        public TextView textName;
        public CheckBox checkBox;
    }

    private String getStorageVolumeDescription() {
        // The storage registered for SDCARD is cast to SDCardStorage to read its working volume
        // description.
        SDCardStorage storage = (SDCardStorage) StorageService.getInstance().getStorage(
                StorageType.SDCARD);
        return storage.getWorkingVolumeDescription();
    }

    private void setStorageVolume(String description) {
        SDCardStorage storage = (SDCardStorage) StorageService.getInstance().getStorage(
                StorageType.SDCARD);

        if (mVolumes != null) {
            // The loop does not stop at the first match, so if two volumes share a description the
            // last one becomes the working volume.
            for (StorageVolume volume : mVolumes) {
                if (volume.mDescription.equals(description)) {
                    storage.setWorkingVolume(volume);
                }
            }
        } 
    }
}
