/*
 * Lets the user pick a backup destination from StorageModel's items and, when opened for a backup,
 * start it. createData turns each item's description into a one-child Group kept in a SparseArray
 * keyed by item index. MyExpandableListAdapter renders those groups, with a checkbox per row bound
 * to the item's selected state. Checking a row expands it through manageGroup, writes the choice
 * to StorageModel and starts BackupCore's schedule. The button then either starts the backup or,
 * when the chosen storage is not accessible, sends the user to connect or sign in; sign tracks the
 * expanded group, or -1 when none is.
 */
package com.obtazo.android.biu.ui.backup.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.ToastEx;
import com.obtazo.android.biu.core.backupcore.BackupCore;
import com.obtazo.android.biu.core.backupcore.PreferenceFirstLaunch;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationType;
import com.obtazo.android.biu.ui.backup.activity.account.SignInActivity;
import com.obtazo.android.biu.ui.backup.activity.pconnection.PCConnectionActivity;
import com.obtazo.android.biu.ui.backup.fragment.BackupFragment;
import com.obtazo.android.biu.ui.backup.model.StorageItem;
import com.obtazo.android.biu.ui.backup.model.StorageModel;

import java.util.ArrayList;
import java.util.List;

public class SelectStorageActivity extends ActivityWithTitleBar {

    /**
     * Created once in initContent and reused if initContent runs again.
     */
    private MyExpandableListAdapter mAdapter;

    /**
     * Shared with the adapter, which reads it directly; keyed by position in StorageModel's item
     * list, with no entry for a null item or null description.
     */
    private SparseArray<Group> groups = new SparseArray<Group>();
    /**
     * Index of the group manageGroup last expanded, or -1 when it has collapsed everything.
     */
    private int sign = -1;

    private ExpandableListView mStorgeList;

    private Button mButtonNext;

    private TextView mTargetSupplement;

    /**
     * Index of the last selected item found by createData, expanded on first show; stays 0 when no
     * item is selected.
     */
    private int defaultExpandGroup = 0;

    @Override
    protected int getContentView() {
        return R.layout.select_target;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the first-selection flag kept by PreferenceFirstLaunch each time this screen is
        // created.
        PreferenceFirstLaunch.clearIsFirstSelectStorage(this);

        Intent intent = getIntent();
        if (intent != null) {

            // mButtonNext is assigned only in initContent, so this block relies on that having run
            // inside super.onCreate. 6023 is the request code this screen itself passes to
            // PCConnectionActivity and SignInActivity; only with it is the button shown, labelled
            // backup now.
            int activity_RequestCode = intent.getIntExtra("activity_request_code", 0);
            if (activity_RequestCode == 6023) {
                mButtonNext.setVisibility(View.VISIBLE);
                mButtonNext.setText(R.string.backup_now);
            } else {
                mButtonNext.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void initContent() {

        mButtonNext = (Button) findViewById(R.id.btnBackup);
        // Hidden until onCreate sees request code 6023.
        mButtonNext.setVisibility(View.GONE);

        mButtonNext.setOnClickListener(this);

        mStorgeList = (ExpandableListView) findViewById(R.id.listView);

        // Removes the list's default expand indicator; each row shows its own checkbox.
        mStorgeList.setGroupIndicator(null);

        // Groups must be filled before the adapter is attached, since the adapter reads this same
        // SparseArray.
        createData();

        if (null == mAdapter) {
            mAdapter = new MyExpandableListAdapter(this, groups);
        }
        mStorgeList.setAdapter(mAdapter);
        mStorgeList.setSelector(R.drawable.list_option_item);
        // On the first call sign is -1, so this expands the selected storage's group and records
        // it in sign.
        manageGroup(mStorgeList, defaultExpandGroup);
        mStorgeList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // A tap on a group header only toggles its checkbox, whose listener in
                // getGroupView does the expanding and selecting; returning true stops the list
                // from also expanding or collapsing the group on its own, which would get out of
                // step with sign.
                CheckBox chk = (CheckBox) v.findViewById(R.id.chk);
                boolean isChecked = chk.isChecked();
                chk.setChecked(!isChecked);

                return true;

            }
        });

        mTargetSupplement = (TextView) findViewById(R.id.target_supplement);
        // target_supplement is a format string that receives the app name; the scrolling movement
        // method lets long text scroll inside the view.
        String sTargetSupplement = String.format(getResources().getString(R.string.target_supplement), getResources().getString(R.string.app_name));
        mTargetSupplement.setText(sTargetSupplement);
        mTargetSupplement.setMovementMethod(ScrollingMovementMethod.getInstance());

    }

    @Override
    protected void initTitle() {
        super.initTitle();
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.select_target_title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btnBackup:
                // Taps within 500 ms of the last accepted one are dropped.
                if (isFastDoubleClick()) {
                    return;
                }

                boolean isAvailable=isStorageAvailable();

                if(isAvailable) {

                    // An accessible storage starts the backup straight away.
                    BackupFragment.startBackupImmediately(this);
                }
                else {

                    // Otherwise the route depends on storage type: PC opens the connection screen
                    // with the backup operation index, the cloud type opens sign-in, both with
                    // request code 6023, and SD card shows error message 102; any other type does
                    // nothing.
                    StorageType storageType = StorageModel.getInstance().getSelectedStorage().getType();
                    if (storageType == StorageType.PC) {
                        Intent intent = new Intent(SelectStorageActivity.this, PCConnectionActivity.class);
                        intent.putExtra("operation", OperationType.OPERATION_BACKUP.getIndex());
                        intent.putExtra("activity_request_code", 6023);
                        startActivity(intent);
                    } else if (storageType == StorageType.CLOUD_POGO) {

                        Intent intent = new Intent(SelectStorageActivity.this, SignInActivity.class);
                        intent.putExtra("activity_request_code", 6023);
                        startActivity(intent);
                    } else if (storageType == StorageType.SDCARD){
                        ToastEx.showErrorMessage(SelectStorageActivity.this, 102);
                    }

                }

                break;
            default:
                break;
        }
    }

    /**
     * Collapses the previously expanded group before expanding a new one, tracking it in sign.
     * Example: with sign -1, groupPos 2 expands group 2 and sets sign 2; then groupPos 0 collapses
     * 2, expands 0 and sets sign 0; groupPos 0 again collapses it and resets sign to -1.
     */
    private void manageGroup(ExpandableListView listView, int groupPos) {

        if (sign == -1) {
            listView.expandGroup(groupPos);
            sign = groupPos;
        } else {
            if (sign == groupPos) {
                listView.collapseGroup(sign);
                sign = -1;
            } else {
                listView.collapseGroup(sign);
                listView.expandGroup(groupPos);
                sign = groupPos;
            }
        }
    }

    /**
     * Holds the rows shown under one storage item; createData puts exactly one description string
     * in each.
     */
    private class Group {

        public final List<String> children = new ArrayList<String>();

    }

    /**
     * Walks StorageModel's items in order; an index with a null item or null description gets no
     * group, leaving a gap in the SparseArray keys. When several items report selected, the last
     * one becomes defaultExpandGroup.
     */
    private void createData() {
        ArrayList<StorageItem> items = getItems();
        int storageSize = items.size();

        int i = 0;

        while (i < storageSize) {
            StorageItem storageItem = items.get(i);
            if (storageItem != null) {

                Group group = new Group();
                String desc = getString(items.get(i).getDescription());
                if (desc != null) {
                    group.children.add(desc);
                    groups.append(i, group);

                    if (storageItem.isSelected()) {
                        defaultExpandGroup = i;
                    }
                }
            }
            i++;
        }
    }

    private class MyExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Read once when the adapter is built; group views look up their item here by group
         * position.
         */
        private ArrayList<StorageItem> mTargets = getItems();

        private final SparseArray<Group> groups;
        public LayoutInflater inflater;

        public MyExpandableListAdapter(Activity act, SparseArray<Group> groups) {

            this.groups = groups;
            inflater = act.getLayoutInflater();

        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).children.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {

            final String children = (String) getChild(groupPosition, childPosition);

            if (convertView == null) {
                // Rows are inflated without a parent and reused through convertView; only the text
                // is reset on reuse.
                convertView = inflater.inflate(R.layout.listrow_details, null);
            }
            TextView text = (TextView) convertView.findViewById(R.id.textView1);
            text.setText(children);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).children.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            View targetItemView;

            if (convertView == null) {
                targetItemView = inflater.inflate(R.layout.select_target_item, null);
            } else {
                targetItemView = convertView;
            }

            // The item comes from mTargets by group position, the same index createData used as
            // the group's key.
            StorageItem item = mTargets.get(groupPosition);

            CheckBox chk = (CheckBox) targetItemView.findViewById(R.id.chk);
            // The position travels on the tag because the view, and with it the listener, may be
            // reused for another group.
            chk.setTag(groupPosition);

            // The listener is removed before the state is set, so restoring a recycled row's
            // checked state does not fire selection or expansion.
            chk.setOnCheckedChangeListener(null);

            chk.setChecked(item.isSelected());

            chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking runs manageGroup and selectTarget; unchecking only runs manageGroup
                    // and leaves the model unchanged, so the rebind after notifyDataSetChanged
                    // sets the box back from the item's selected state.
                    int pos = (Integer) buttonView.getTag();

                    manageGroup(mStorgeList, pos);

                    if (isChecked) {
                        selectTarget(pos);
                    }

                    notifyDataSetChanged();
                }
            });

            ImageView image = (ImageView) targetItemView.findViewById(R.id.image);
            image.setBackgroundResource(item.getImage());
            TextView nameItem = (TextView) targetItemView.findViewById(R.id.name);
            nameItem.setText(item.getName());

            // Each bind relabels the shared button from the selected storage's accessibility,
            // backup now when reachable and next otherwise, matching the two routes in onClick.
            if(SelectStorageActivity.this.isStorageAvailable()){

                SelectStorageActivity.this.mButtonNext.setText(R.string.backup_now);
            }
            else{
                SelectStorageActivity.this.mButtonNext.setText(R.string.next);
            }

            return targetItemView;

        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int arg0, int arg1) {
            return true;
        }

    }

    private void selectTarget(int pos) {
        // set current storage
        setCurrentStorageItem(pos);
    }

    private void setCurrentStorageItem(int pos) {
        // Runs on every check, including a re-check of the row that is already selected, so the
        // schedule is started each time.
        StorageModel.getInstance().setSelectedItem(pos);
        BackupCore.getInstance().startSchedule();
    }

    private ArrayList<StorageItem> getItems() {
        ArrayList<StorageItem> items = StorageModel.getInstance().getItems();
        return items;
    }

    private int getStorageTypeID() {
        StorageItem item = StorageModel.getInstance().getSelectedItem();
        return item.getOriginalTypeID();

    }

    private boolean isStorageAvailable(){
        // Used by both onClick and getGroupView, so the button label and the click action follow
        // the same test.
        boolean isAccessible= StorageModel.getInstance().getSelectedStorage().isAccessible();
        return isAccessible;
    }

    // Preventing Unintended Double Clicks

    private long lastClickTime;
    private boolean isFastDoubleClick()
    {
        // A click counts as a double when it comes 1 to 499 ms after the last accepted one, and a
        // rejected click does not move lastClickTime. Example: accepted at T, T+300 returns true,
        // T+600 returns false and becomes the new mark. A zero or negative gap, such as after a
        // clock change, is accepted.
        long time = System.currentTimeMillis();
        long timeD = time-lastClickTime;
        if(0<timeD && timeD<500)
        {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
