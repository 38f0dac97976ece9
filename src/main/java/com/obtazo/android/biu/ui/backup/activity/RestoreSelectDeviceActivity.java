/*
 * Lets the user pick a previously backed-up device to restore from, on the storage selected in
 * StorageModel. initContent starts an asynchronous device lookup and shows a progress state. The
 * result comes back through onDeviceChanged, which is posted to the UI thread and switches the
 * screen among list, empty and error states via setControlsStatus. The Next button is enabled only
 * when devices were found, and it passes the storage type and the chosen device's description name
 * to RestoreSelectSourceActivity. A returned sign-in result restarts the lookup, while any non-OK
 * result closes the screen.
 */
package com.obtazo.android.biu.ui.backup.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.ErrorStrings;
import com.obtazo.android.biu.ui.backup.listeners.OnDeviceChangeListener;
import com.obtazo.android.biu.ui.backup.model.DeviceItem;
import com.obtazo.android.biu.ui.backup.model.DeviceModel;
import com.obtazo.android.biu.ui.backup.model.StorageModel;
import com.obtazo.android.biu.ui.backup.view.SelectDeviceListView;

import java.util.ArrayList;

public class RestoreSelectDeviceActivity extends ActivityWithTitleBar implements OnDeviceChangeListener {

    /**
     * Request codes checked in onActivityResult; both are handled the same way, by reloading the
     * device list.
     */
    private final int REQUEST_CODE_SIGNIN_CLOUD = 1;
    private final int REQUEST_CODE_SIGNIN_PC = 2;

    /**
     * Screen states accepted by setControlsStatus; any other value gets the same layout as
     * DEVICE_UNKNOWN.
     */
    private final int DEVICE_UNKNOWN = 0;
    private final int DEVICE_NOT_EXIST = 1;
    private final int DEVICE_EXIST = 2;
    private final int DEVICE_EXCEPTION = 3;

    private LinearLayout mProgressLayout;
    private TextView mTextProgress;
    private LinearLayout mBlankLayout;
    private Button mButtonNext;

    private SelectDeviceListView mDeviceListView;
    private ListView mListView;
    /**
     * Set only from a successful non-empty lookup, which is also the only state that enables Next,
     * so onNext reads it after it has been filled.
     */
    private ArrayList<DeviceItem> mDevicesList;

    @Override
    protected int getContentView() {
        return R.layout.restore_select_device;
    }

    @Override
    protected void initContent() {
        // Passes this activity both as context and as the OnDeviceChangeListener that receives the
        // result; the progress state is shown right after the request is issued.
        DeviceModel.getDevicesForRestore(this, StorageModel.getInstance().getSelectedStorage().getType(), this);
        setControlsStatus(DEVICE_UNKNOWN);
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.select_restore_target_title);
        }
    }

    /**
     * Looks up views lazily on first use and caches them, except the list view, which is looked up
     * again on every call.
     */
    public void setControlsStatus(int status) {
        mListView = (ListView) this.findViewById(R.id.listView);

        if (mProgressLayout == null) {
            mProgressLayout = (LinearLayout) this.findViewById(R.id.refresh);
        }

        if (mTextProgress == null) {
            mTextProgress = (TextView) this.findViewById(R.id.looking);
            // set looking text
            String storageName = getString(getStorageNameID());
            mTextProgress.setText(String.format(getString(R.string.looking_restore_target), storageName));
        }

        if (mBlankLayout == null) {
            mBlankLayout = (LinearLayout) this.findViewById(R.id.nobackup);
        }

        if (mButtonNext == null) {
            mButtonNext = (Button) this.findViewById(R.id.btnNext);
            // Registers the activity as the click handler, so onClick receives Next presses.
            mButtonNext.setOnClickListener(this);
        }

        switch (status) {
            case DEVICE_UNKNOWN:
                mListView.setVisibility(View.GONE);
                mProgressLayout.setVisibility(View.VISIBLE);
                mBlankLayout.setVisibility(View.GONE);
                mButtonNext.setEnabled(false);
                break;

            case DEVICE_NOT_EXIST:
                // Both the list and the blank message are shown here, unlike the exception state,
                // which hides the list.
                mListView.setVisibility(View.VISIBLE);
                mProgressLayout.setVisibility(View.GONE);
                mBlankLayout.setVisibility(View.VISIBLE);
                mButtonNext.setEnabled(false);
                break;

            case DEVICE_EXIST:
                mListView.setVisibility(View.VISIBLE);
                mProgressLayout.setVisibility(View.GONE);
                mBlankLayout.setVisibility(View.GONE);
                mButtonNext.setEnabled(true);
                break;

            case DEVICE_EXCEPTION:
                mListView.setVisibility(View.GONE);
                mProgressLayout.setVisibility(View.GONE);
                mBlankLayout.setVisibility(View.VISIBLE);
                mButtonNext.setEnabled(false);
                break;

            default:
                mListView.setVisibility(View.GONE);
                mProgressLayout.setVisibility(View.VISIBLE);
                mBlankLayout.setVisibility(View.GONE);
                mButtonNext.setEnabled(false);
                break;
        }
    }

    @Override
    public void onDeviceChanged(final boolean isSuccessful, final ArrayList<DeviceItem> devices,
            final BIUException exception) {
        // The callback may arrive on a non-UI thread; posting keeps all view changes on the UI
        // thread.
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A null list counts as size 0, so a successful lookup that returns null or an
                // empty list goes to the not-exist branch.
                if (isSuccessful && (devices != null ? devices.size() : 0) != 0) {
                    mDevicesList = devices;
                    setControlsStatus(DEVICE_EXIST);
                    // The list wrapper is built once against the list view and afterwards only
                    // given the new list, for example after a sign-in reload.
                    if (mDeviceListView == null) {
                        mDeviceListView = new SelectDeviceListView(mListView, RestoreSelectDeviceActivity.this, devices);
                    } else {
                        mDeviceListView.setDeviceList(devices);
                    }
                } else if (isSuccessful) {
                    setControlsStatus(DEVICE_NOT_EXIST);

                } else {
                    // Starts from the message for code 99 and keeps it when no exception is given,
                    // or when code 107 arrives for a storage that is not CLOUD_POGO.
                    String error = ErrorStrings.getErrorString(RestoreSelectDeviceActivity.this, 99);
                    if (exception != null) {
                        if (exception.getErrorCode() == 107) {
                            // cloud storage was interrupted while preparing: reset the flag
                            if (StorageService.getInstance().getCurrentStorage().getType() == StorageType.CLOUD_POGO) {
                                StorageService.getInstance().getCurrentStorage().setInterrupt(false);
                                error = ErrorStrings.getErrorString(RestoreSelectDeviceActivity.this, 407);
                            }
                        } else {
                            error = ErrorStrings.getErrorString(RestoreSelectDeviceActivity.this, exception);
                        }
                    }

                    // The error text goes into the blank layout, which the exception state makes
                    // visible while hiding the list.
                    TextView t = (TextView) mBlankLayout.findViewById(R.id.nobackuptv);
                    t.setText(error);

                    setControlsStatus(DEVICE_EXCEPTION);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnNext) {
            onNext();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK finishes this activity, whatever the request code.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SIGNIN_CLOUD || requestCode == REQUEST_CODE_SIGNIN_PC) {
                setControlsStatus(DEVICE_UNKNOWN);

                // If the storage is still not accessible, no lookup is started, so the screen
                // stays in the progress state with Next disabled.
                if (StorageModel.getInstance().getSelectedStorage().isAccessible()) {
                    DeviceModel.getDevices(this, StorageModel.getInstance().getSelectedStorage().getType(), this);
                }
            }

        } else {
            finish();
        }
    }

    private void onNext() {
        Intent intent = new Intent(this, RestoreSelectSourceActivity.class);

        int storageTypeID = getStorageTypeID();
        intent.putExtra("TargetType", storageTypeID);

        // Uses DeviceModel to pick the selected entry from the last found list; its description
        // name is passed as "Model".
        intent.putExtra("Model", DeviceModel.getSelectedItem(mDevicesList).getDescriptionName());

        this.startActivity(intent);
    }

    private int getStorageNameID() {
        return StorageModel.getInstance().getSelectedItem().getNameID();
    }

    private int getStorageTypeID() {
        return StorageModel.getInstance().getSelectedItem().getOriginalTypeID();
    }
}
