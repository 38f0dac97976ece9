/*
 * Picks the source types of one backup set to restore and starts the restore for them. Selection
 * and summaries live in the RestoreSourceModel singleton: the adapter reads every row from it, and
 * the check boxes, the select-all toggle and the count results write back to it. onResume starts
 * the asynchronous count when no successful count has arrived yet, and RestoreCountResultReceiver
 * fills in the summaries on the UI thread. mStatusErrorCode is written by the receiver and read by
 * onResume to decide whether to count again. Any way out of the screen (Home, Back or Next) first
 * cancels a running count.
 */
package com.obtazo.android.biu.ui.backup.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.IStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.CommonDefinitions;
import com.obtazo.android.biu.common.SpaceFormatUtil;
import com.obtazo.android.biu.common.ToastEx;
import com.obtazo.android.biu.core.backupcore.BackupCore;
import com.obtazo.android.biu.core.backupcore.jobrunner.CountInfo;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationType;
import com.obtazo.android.biu.ui.backup.activity.account.SignInActivity;
import com.obtazo.android.biu.ui.backup.activity.pconnection.PCConnectionActivity;
import com.obtazo.android.biu.ui.backup.fragment.RestoreFragment;
import com.obtazo.android.biu.ui.backup.model.RestoreSourceModel;
import com.obtazo.android.biu.ui.backup.model.SourceItem;
import com.obtazo.android.biu.ui.backup.model.SourceModel;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import java.util.List;

/**
 * Lets the user pick which source types of the chosen backup set to restore, shows what the set
 * holds per type (counted on the storage through BackupCore.countRestore), and routes Next to the
 * restore screen, or to PC connection or sign-in while the storage is not reachable.
 * Started by RestoreSelectDeviceActivity with the extras "TargetType" (original storage type ID)
 * and "Model" (the backup set's device name), which it keeps in the restore screen's preferences
 * ("restore") for a restore screen opened later.
 */
public class RestoreSelectSourceActivity extends ActivityWithTitleBar {
    private SourceViewAdapter mAdapter;
    private Button mButtonNext;
    /**
     * Last error code from the count; the nonzero start value makes the first onResume start a
     * count, and only a successful count (0) stops later resumes from counting again.
     */
    private int mStatusErrorCode = 99;
    /**
     * Only meaningful right after isSelectAll recomputes it.
     */
    private boolean mSelectAll = true;

    /**
     * The same singleton the adapter reads, held here only for setItemSelected and
     * getSelectedItemCount.
     */
    private SourceModel mSourceProvider = RestoreSourceModel.getInstance();

    /**
     * Read in onClick and getTargetStorage.
     */
    private StorageType mTargetType;
    /**
     * Device name of the backup set, passed to countRestore; null when the intent has no "Model"
     * extra.
     */
    private String mModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every backup set starts with a fresh, unselected source list; a recreated screen keeps
        // the selection.
        if (savedInstanceState == null) {
            RestoreSourceModel.getInstance().clearRestoreItems();
        }

        // The backup set lives on the storage named by "TargetType"; without it, on the current
        // storage.
        mTargetType = StorageService.getInstance().getCurrentStorage().getType();
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra(RestoreFragment.TARGET_TYPE)) {
                // The default applies only if the extra exists but is not an int.
                mTargetType = StorageType.getStorageTypeByOriginalID(
                        intent.getIntExtra(RestoreFragment.TARGET_TYPE, StorageType.Former_Type_Invalid));
            }
            mModel = intent.getStringExtra(RestoreFragment.MODEL);
            // commit writes synchronously, so the value is stored before a restore screen can read
            // it; a null mModel removes the key.
            getSharedPreferences("restore", Context.MODE_PRIVATE).edit().putString(RestoreFragment.MODEL, mModel).commit();
        }

        // The intent fields are set before the base class's onCreate runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initContent() {
        mButtonNext = (Button) findViewById(R.id.btnNext);
        mButtonNext.setVisibility(View.VISIBLE);
        // Stays disabled until getView finds a selected item.
        mButtonNext.setEnabled(false);
        mButtonNext.setOnClickListener(this);
        ListView list = (ListView) findViewById(R.id.listView);
        // The ListView argument is not kept by the adapter.
        mAdapter = new SourceViewAdapter(list.getContext(), list);
        list.setAdapter(mAdapter);
        list.setSelector(R.drawable.list_option_item);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox cb = (CheckBox) view.findViewById(R.id.selected);
                // Toggling the box fires its OnCheckedChangeListener, which updates the model, so
                // tapping a row and tapping the box have the same effect.
                cb.setChecked(!cb.isChecked());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.select_source, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Stops the count before leaving, as Back and startRestore also do.
                BackupCore.getInstance().cancelCount();
                finish();
                break;
            case R.id.select_all:
                // If any item is unchecked, the toggle selects all. Otherwise it clears the
                // selection.
                isSelectAll();
                // Example: three types with one unchecked make isSelectAll set false, so all get
                // selected and mSelectAll becomes true; a second tap then clears all three.
                if (!mSelectAll) {
                    mAdapter.selectAll();
                    mSelectAll = true;
                } else {
                    mAdapter.selectNone();
                    mSelectAll = false;
                }
                mAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }

        // Every item is reported as handled, including ones not matched above.
        return true;
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.restore_select_source_title);
        }
    }

    /**
     * Sets mSelectAll to true only when every item is selected; an empty list also gives true.
     */
    private void isSelectAll() {
        mSelectAll = true;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (!mAdapter.getItems().get(i).getSelected()) {
                mSelectAll = false;
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The label follows the storage, which a PC connection or sign-in may have changed.
        if (getTargetStorage().isAccessible()) {
            mButtonNext.setText(R.string.restore_now);
        } else {
            mButtonNext.setText(R.string.next);
        }
        // Nonzero means either no count has finished yet or the last one failed, so a failed count
        // is retried on each resume.
        if (mStatusErrorCode != 0) {
            for (SourceItem item : mAdapter.getItems()) {
                item.setSummary(RestoreSelectSourceActivity.this.getString(R.string.calculating));
            }
            mAdapter.notifyDataSetChanged();
            // The count runs asynchronously. RestoreCountResultReceiver replaces the "calculating"
            // summaries later.
            mAdapter.refreshSummaries();
        }
    }

    /**
     * Holds no rows of its own; every call goes to RestoreSourceModel, so changes made there show
     * after notifyDataSetChanged.
     */
    private class SourceViewAdapter extends BaseAdapter {
        private Context mContext;

        public SourceViewAdapter(Context context, ListView list) {
            mContext = context;
        }

        public List<SourceItem> getItems() {
            return RestoreSourceModel.getInstance().getItems();
        }

        @Override
        public int getCount() {
            return RestoreSourceModel.getInstance().getItemsCount();
        }

        @Override
        public Object getItem(int position) {
            return RestoreSourceModel.getInstance().getItemByIndex(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Returns an empty view for a position the model no longer has, so a list that shrank
            // between getCount and drawing does not fail.
            if (position >= getCount()) {
                return new LinearLayout(mContext);
            }

            LayoutInflater inflater = LayoutInflater.from(mContext);
            // A new row is inflated each time and convertView is not reused, so no listener or tag
            // carries over from another row.
            View view = inflater.inflate(R.layout.select_source_item, null);

            final SourceItem item = RestoreSourceModel.getInstance().getItemByIndex(position);

            final CheckBox selected = (CheckBox) view.findViewById(R.id.selected);
            // The tag tells the listener which model item the box belongs to.
            selected.setTag(position);

            // Set before the listener is attached, so binding the row does not itself report a
            // change to the model.
            selected.setChecked(item.getSelected());

            selected.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int pos = (Integer) buttonView.getTag();
                    SourceItem item = RestoreSourceModel.getInstance().getItems().get(pos);
                    mSourceProvider.setItemSelected(item, isChecked);
                    // Redraws the rows, and with them the Next button's enabled state computed in
                    // getView.
                    notifyDataSetChanged();
                }
            });
            ImageView image = (ImageView) view.findViewById(R.id.image);
            TextView name = (TextView) view.findViewById(R.id.name);
            TextView summary = (TextView) view.findViewById(R.id.summary);
            image.setBackgroundResource(item.getImageNormalID());
            name.setText(item.getName());

            summary.setText(item.getSummary());

            // Next is enabled only while at least one source is selected.
            mButtonNext.setEnabled(mSourceProvider.getSelectedItemCount() != 0);

            return view;
        }

        void refreshSummaries() {
            // With a null Handler, onReceiveResult runs on whichever thread sends the result,
            // which is why it posts its UI work through runOnUiThread.
            ResultReceiver receiver = new RestoreCountResultReceiver(null);
            // Counts what the backup set named by mModel holds, per source type.
            BackupCore.getInstance().countRestore(receiver, mModel);
        }

        public void selectAll() {
            RestoreSourceModel.getInstance().selectAllItems();
        }

        public void selectNone() {
            RestoreSourceModel.getInstance().unselectAllItems();
        }

        /**
         * The restore counter sends one result per source type, each carrying the counts so far,
         * so every result refreshes all types it holds.
         */
        class RestoreCountResultReceiver extends ResultReceiver {

            public RestoreCountResultReceiver(Handler handler) {
                super(handler);
            }

            @Override
            protected void onReceiveResult(int resultCode, final Bundle resultData) {
                // The resultCode parameter is not used; success or failure comes from the error
                // code in the bundle.
                mStatusErrorCode = resultData.getInt(CommonDefinitions.KEY_ERROR_CODE);
                // Copied into a final local, so the Runnable uses the code of this result even if
                // a later result changes the field first.
                final int errorCode = mStatusErrorCode;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (SourceItem item : getItems()) {
                            if (errorCode != 0) {
                                // A failed count marks every type as failed, whatever it had shown
                                // before.
                                item.setSummary(getString(R.string.calclucate_fail));
                            } else {
                                SourceType type = item.getType();
                                // Counts are looked up by the type's description, which is the
                                // bundle key.
                                CountInfo countInfo = (CountInfo) resultData.getSerializable(type.getDescription());
                                // A type not counted yet keeps its current summary.
                                if (countInfo == null) {
                                    continue;
                                }

                                String fileSize = SpaceFormatUtil.toString(countInfo.mTotalFileSize.longValue(), SpaceFormatUtil.UNIT_1024);

                                StringBuffer buffer = new StringBuffer();
                                if (type == SourceType.Photo || type == SourceType.Video || type == SourceType.Music) {
                                    String fileString = getString(R.string.foot_files);
                                    // A count of 0 or 1 uses the singular word, 2 or more the
                                    // plural: 1 photo gives foot_file, 2 photos give foot_files.
                                    if (countInfo.mTotalFileCount <= 1) {
                                        fileString = getString(R.string.foot_file);
                                    }
                                    buffer.append(getResources().getString(R.string.calculate_result, countInfo.mTotalFileCount, fileString, fileSize));
                                } else if (SourceType.Contact == type) {
                                    buffer.append(getResources().getString(R.string.calculate_result_contacts, countInfo.mTotalFileCount));
                                } else {
                                    buffer.append(getResources().getString(R.string.calculate_result_other, countInfo.mTotalFileCount));
                                }

                                item.setSummary(buffer.toString());
                            }
                        }
                        notifyDataSetChanged();
                    }

                });

            }
        }

    }

    /**
     * Time of the last accepted Next click, 0 before the first, so the first click is always
     * accepted.
     */
    private long lastClickTime;

    @Override
    public void onClick(View v) {
        if (R.id.btnNext == v.getId()) {
            if (isFastDoubleClick()) {
                return;
            }
            // The restore starts if the storage holding the backup set is reachable. If not, the
            // user is sent to connect or sign in for PC or cloud storage, and an SD card shows
            // error 102.
            if (getTargetStorage().isAccessible()) {
                startRestore();
            } else if (mTargetType == StorageType.PC) {
                Intent intent = new Intent(RestoreSelectSourceActivity.this, PCConnectionActivity.class);
                intent.putExtra("operation", OperationType.OPERATION_RESTORE.getIndex());
                startActivity(intent);
            } else if (mTargetType == StorageType.CLOUD_POGO) {
                Intent intent = new Intent(RestoreSelectSourceActivity.this, SignInActivity.class);
                startActivity(intent);
            } else if (mTargetType == StorageType.SDCARD) {
                ToastEx.showErrorMessage(RestoreSelectSourceActivity.this, 102);
            }
        }
    }

    /**
     * Opens the restore screen with the start flag and the backup set that this screen was started
     * with ("Model"), which RestoreFragment passes to BackupCore.startRestore.
     */
    private void startRestore() {
        BackupCore.getInstance().cancelCount();
        RestoreFragment.JumpToStartRestore(this);
    }

    @Override
    public void onBackPressed() {
        BackupCore.getInstance().cancelCount();
        super.onBackPressed();
    }

    /**
     * Example: an accepted click at 1000 ms sets lastClickTime to 1000; one at 1300 ms (300 ms
     * later) is ignored and leaves lastClickTime unchanged; one at 1600 ms (600 ms later) is
     * accepted. A zero or negative gap, as after the clock moves back, counts as a new click.
     */
    private boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 < timeD && timeD < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Looked up on every call, so onResume and onClick see whether the storage is reachable now,
     * after a PC connection or sign-in.
     */
    private IStorage getTargetStorage() {
        return StorageService.getInstance().getStorage(mTargetType);
    }

    @Override
    protected int getContentView() {
        // Layout holding the list (R.id.listView) and the Next button (R.id.btnNext) that
        // initContent looks up.
        return R.layout.select_source;
    }
}
