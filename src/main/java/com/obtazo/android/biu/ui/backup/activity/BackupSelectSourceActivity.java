/*
 * Lets the user pick which kinds of data to back up, then sends them to storage selection, to the
 * storage's connection or sign-in screen, or straight into a backup. The list adapter reads and
 * writes the selection in the BackupSourceModel singleton. A count request to BackupCore fills
 * each row's summary through a ResultReceiver, and the error code it reports is kept in
 * mStatusErrorCode. The Next button appears only when the launching intent carries request code
 * 6023, and its label and target depend on whether storage was chosen before and is accessible.
 * Leaving by home or back cancels any running count.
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
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.CommonDefinitions;
import com.obtazo.android.biu.common.SpaceFormatUtil;
import com.obtazo.android.biu.common.ToastEx;
import com.obtazo.android.biu.core.backupcore.BackupCore;
import com.obtazo.android.biu.core.backupcore.PreferenceFirstLaunch;
import com.obtazo.android.biu.core.backupcore.jobrunner.CountInfo;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationType;
import com.obtazo.android.biu.ui.backup.activity.account.SignInActivity;
import com.obtazo.android.biu.ui.backup.activity.pconnection.PCConnectionActivity;
import com.obtazo.android.biu.ui.backup.fragment.BackupFragment;
import com.obtazo.android.biu.ui.backup.model.BackupSourceModel;
import com.obtazo.android.biu.ui.backup.model.SourceItem;
import com.obtazo.android.biu.ui.backup.model.SourceModel;
import com.obtazo.android.biu.ui.backup.model.SourceType;
import com.obtazo.android.biu.ui.backup.model.StorageModel;

import java.util.List;

public class BackupSelectSourceActivity extends ActivityWithTitleBar {
    private SourceViewAdapter mAdapter;
    private Button mButtonNext;
    /**
     * A non-zero value means there is no successful count yet. Starting at 99 makes the first
     * onResume start a count, and onReceiveResult overwrites the value with the reported code.
     */
    private int mStatusErrorCode = 99;
    /**
     * Records whether every item was selected at the last toggle; isSelectAll recomputes it from
     * the model before each use.
     */
    private boolean mSelectAll = true;

    /**
     * Used for selection writes and for the selected-count check, while the adapter's reads go
     * through BackupSourceModel.getInstance() directly.
     */
    private SourceModel mSourceProvider = BackupSourceModel.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initContent creates mButtonNext during the base onCreate, so the button is already set
        // when the code below uses it.
        super.onCreate(savedInstanceState);
        PreferenceFirstLaunch.clearIsFirstSelectSource(this);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra reads as 0, which hides the button just like any code other than
            // 6023.
            int requestCode = intent.getIntExtra("activity_request_code", 0);
            if (requestCode == 6023) {
                mButtonNext.setVisibility(View.VISIBLE);
                // "Backup now" is offered only when a click would start a backup at once, which
                // matches the accessible-storage branch of onClick. Otherwise the label is Next,
                // which leads to storage selection or a connection screen.
                if (needShowBackupNowButton()) {
                    mButtonNext.setText(R.string.backup_now);
                } else {
                    mButtonNext.setText(R.string.next);
                }
            } else {
                mButtonNext.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void initContent() {
        mButtonNext = (Button) findViewById(R.id.btnNext);
        // Stays hidden until onCreate checks the launching intent's request code.
        mButtonNext.setVisibility(View.GONE);
        mButtonNext.setOnClickListener(this);
        ListView list = (ListView) findViewById(R.id.listView);
        mAdapter = new SourceViewAdapter(list.getContext(), list);
        list.setAdapter(mAdapter);
        list.setSelector(R.drawable.list_option_item);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggling the row's checkbox fires its change listener, which writes the new
                // state into the model, so row taps and checkbox taps take the same path.
                CheckBox cb = (CheckBox) view.findViewById(R.id.selected);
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
                // Stops the count before finishing. This override returns true without calling
                // super, so the base class's home handling does not run.
                BackupCore.getInstance().cancelCount();
                finish();
                break;
            case R.id.select_all:
                // If any item is unchecked, the toggle selects all. Otherwise it clears the
                // selection.
                isSelectAll();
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

        return true;
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.select_source_title);
        }
    }

    /**
     * Sets mSelectAll to whether every item is currently selected.
     */
    private void isSelectAll() {
        mSelectAll = true;
        // An empty list leaves mSelectAll true, so the toggle then calls selectNone.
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
        // Counts only when no successful result is held, that is on the first resume (99) or after
        // a failed count. After a success, coming back to this screen keeps the old summaries.
        if (mStatusErrorCode != 0) {
            // Every row shows a calculating placeholder until the receiver replaces it.
            for (SourceItem item : mAdapter.getItems()) {
                item.setSummary(BackupSelectSourceActivity.this.getString(R.string.calculating));
            }
            mAdapter.notifyDataSetChanged();
            mAdapter.refreshSummaries();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * A thin view over the BackupSourceModel singleton: counts, items and selection all come from
     * it, and each getView call inflates a new row view.
     */
    private class SourceViewAdapter extends BaseAdapter {
        private Context mContext;

        public SourceViewAdapter(Context context, ListView list) {
            mContext = context;
        }

        public List<SourceItem> getItems() {
            return BackupSourceModel.getInstance().getItems();
        }

        @Override
        public int getCount() {
            return BackupSourceModel.getInstance().getItemsCount();
        }

        @Override
        public Object getItem(int position) {
            return BackupSourceModel.getInstance().getItemByIndex(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions past the model's current count get an empty LinearLayout instead of a row.
            if (position >= getCount()) {
                return new LinearLayout(mContext);
            }

            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(R.layout.select_source_item, null);

            final SourceItem item = BackupSourceModel.getInstance().getItemByIndex(position);

            final CheckBox selected = (CheckBox) view.findViewById(R.id.selected);
            // The position tag lets the listener find this row's item when the box changes.
            selected.setTag(position);

            // The checked state is set before the listener is attached, so restoring it does not
            // write back to the model.
            selected.setChecked(item.getSelected());

            selected.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int pos = (Integer) buttonView.getTag();
                    SourceItem item = BackupSourceModel.getInstance().getItems().get(pos);
                    mSourceProvider.setItemSelected(item, isChecked);
                    // Redraws the rows so that each getView checks the Next button's enabled state
                    // against the new selected count.
                    notifyDataSetChanged();
                }
            });
            ImageView image = (ImageView) view.findViewById(R.id.image);
            TextView name = (TextView) view.findViewById(R.id.name);
            TextView summary = (TextView) view.findViewById(R.id.summary);
            image.setBackgroundResource(item.getImageNormalID());
            name.setText(item.getName());

            summary.setText(item.getSummary());

            // Next is enabled only while at least one source is selected, and this check runs
            // again each time a row is drawn.
            if (mSourceProvider.getSelectedItemCount() == 0) {
                mButtonNext.setEnabled(false);
            } else {
                mButtonNext.setEnabled(true);
            }

            return view;
        }

        boolean refreshSummaries() {
            // With a null handler, onReceiveResult runs on whatever thread sends the result, which
            // is why the receiver posts its UI work with runOnUiThread.
            ResultReceiver mReceiver = new BackupCountResultReceiver(null);
            BackupCore.getInstance().countBackup(mReceiver);
            return false;
        }

        public void selectAll() {
            BackupSourceModel.getInstance().selectAllItems();
        }

        public void selectNone() {
            BackupSourceModel.getInstance().unselectAllItems();
        }

        class BackupCountResultReceiver extends ResultReceiver {

            public BackupCountResultReceiver(Handler handler) {
                super(handler);

            }

            @Override
            protected void onReceiveResult(int resultCode, final Bundle resultData) {
                // getInt returns 0 when the key is absent, and 0 is treated as success.
                mStatusErrorCode = resultData.getInt(CommonDefinitions.KEY_ERROR_CODE);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (SourceItem item : getItems()) {
                            // On a failed count, every row shows the failure text.
                            if (mStatusErrorCode != 0) {
                                notifyDataSetChanged();
                                item.setSummary(getString(R.string.calclucate_fail));
                            } else {
                                SourceType type = item.getType();
                                // Results are keyed by each source type's description. A type with
                                // no entry keeps its current summary, such as the calculating
                                // text.
                                CountInfo countInfo = (CountInfo) resultData.getSerializable(type.getDescription());
                                if (countInfo == null) {
                                    continue;
                                }

                                // The size is formatted with 1024-based units.
                                String fileSize = SpaceFormatUtil.toString(countInfo.mTotalFileSize.longValue(), SpaceFormatUtil.UNIT_1024);

                                StringBuffer buffer = new StringBuffer();
                                // Media types show the file count, the file word and the total
                                // size. Contacts and other types show only the count, each with
                                // its own format string.
                                if (type == SourceType.Photo || type == SourceType.Video || type == SourceType.Music) {
                                    String fileString = getString(R.string.foot_files);
                                    // Counts of 0 or 1 take the singular word: 1 photo uses
                                    // foot_file, while 3 photos use foot_files.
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
                            notifyDataSetChanged();
                        }
                    }

                });

            }
        }

    }

    /**
     * Time of the last accepted Next click, used by isFastDoubleClick.
     */
    private long lastClickTime;

    @Override
    public void onClick(View v) {
        if (R.id.btnNext == v.getId()) {
            if (isFastDoubleClick()) {
                return;
            }
            // Until storage has been chosen once, Next always goes to storage selection and passes
            // request code 6023 on.
            boolean isFirst = isFirstSelectStoage();
            if (isFirst) {
                Intent intent = new Intent(BackupSelectSourceActivity.this, SelectStorageActivity.class);
                intent.putExtra("activity_request_code", 6023);
                startActivity(intent);
            } else {
                // Once storage has been chosen, the backup starts at once if that storage is
                // accessible. Otherwise the code routes by the selected storage type, and a type
                // not listed below does nothing.
                if (isStorageAvailable()) {
                    BackupFragment.startBackupImmediately(BackupSelectSourceActivity.this);
                } else {
                    StorageType storageType = StorageModel.getInstance().getSelectedStorage().getType();
                    if (storageType == StorageType.PC) {
                        Intent intent = new Intent(BackupSelectSourceActivity.this, PCConnectionActivity.class);
                        intent.putExtra("operation", OperationType.OPERATION_BACKUP.getIndex());
                        intent.putExtra("activity_request_code", 6023);
                        startActivity(intent);
                    } else if (storageType == StorageType.CLOUD_POGO) {
                        Intent intent = new Intent(BackupSelectSourceActivity.this, SignInActivity.class);
                        intent.putExtra("activity_request_code", 6023);
                        startActivity(intent);
                    } else if (storageType == StorageType.SDCARD) {
                        // SD card storage has no screen to open, so only an error toast is shown.
                        ToastEx.showErrorMessage(BackupSelectSourceActivity.this, 102);
                    }
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Stops the count before leaving, the same way the home button does.
        BackupCore.getInstance().cancelCount();
        super.onBackPressed();
    }

    private boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A click within 500 ms of the last accepted click is ignored and does not move
        // lastClickTime. For example, clicks at 1000, 1300 and 1600 ms accept the first, drop the
        // second (300 ms gap) and accept the third (600 ms after 1000). A zero or negative gap,
        // such as a click in the same millisecond or after the clock is set back, is accepted.
        if (0 < timeD && timeD < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    private boolean isFirstSelectStoage() {
        return PreferenceFirstLaunch.isFirstSelectStorage(BackupSelectSourceActivity.this);
    }

    private boolean isStorageAvailable() {
        StorageModel model = StorageModel.getInstance();
        return model.getSelectedStorage().isAccessible();
    }

    private boolean needShowBackupNowButton() {
        boolean isFirstLaunch = isFirstSelectStoage();
        if (isFirstLaunch) {
            return false;
        } else if (!isStorageAvailable()) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.select_source;
    }
}
