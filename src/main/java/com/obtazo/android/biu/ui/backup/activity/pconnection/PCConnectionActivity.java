/*
 * Connects the device to a PC over Wi-Fi for a backup, restore or delete job and shows one status
 * panel at a time. onCreate reads the operation from the launching intent, initContent wires the
 * panels and a LAN discovery list, and onResume runs updateStatus and then registers the Wi-Fi and
 * discovery receivers, which onPause unregisters. updateStatus checks Wi-Fi and the failure flag,
 * then probes PC storage on a worker thread to choose between the connected panel and the scan
 * panel. A server is set either from a QR or guide result in onActivityResult or from a tapped
 * discovered server whose broadcast stores it. Disconnect runs onStopAsyncTask, which resets PC
 * storage, cancels the current operation and waits for the server to drop.
 */
package com.obtazo.android.biu.ui.backup.activity.pconnection;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCConnectionState;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCServerInfo;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.adapter.ABServerAdapter;
import com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.control.ABController;
import com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.control.ABServerInfoWrapper;
import com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.control.WifiSyncController;
import com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.receiver.GenericReceiver;
import android.os.AsyncTask;
import com.obtazo.android.biu.common.LongObject;
import com.obtazo.android.biu.common.ToastEx;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.ErrorStrings;
import com.obtazo.android.biu.core.backupcore.BackupCore;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationType;
import com.obtazo.android.biu.core.backupcore.receiver.WifiReceiver;
import com.obtazo.android.biu.core.networkmonitor.NetworkMonitor;
import com.obtazo.android.biu.ui.backup.activity.ActivityWithTitleBar;
import com.obtazo.android.biu.ui.backup.activity.QR.ScannerActivity;
import com.obtazo.android.biu.ui.backup.fragment.BackupFragment;

/*
 * If local WiFi is on, display the WiFi account. If remote WiFi is on, display
 * initializing page, then show the server name, so user can decide to link to
 * the server. If local WiFi is off, show "not connected to WiFi".
 * There is "Setting" button in the "Not connected to WiFi"
 */
public class PCConnectionActivity extends ActivityWithTitleBar implements WifiReceiver.WifiStateListener {
    //region member variables

    private static final int STATE_IDLE = 0;
    /**
     * Value of mState while a status probe is running; updateStatus returns at once in this state,
     * so a second probe cannot start on top of it.
     */
    private static final int STATE_CONNECTING = 1;
    /**
     * Static, so it is shared by every instance of this activity and survives recreation; read and
     * written through getState and setState from both the UI thread and worker threads.
     */
    private static int mState = 0; // initialized as idle;

    /**
     * Request code for the camera permission prompt raised by the scan buttons.
     */
    final private int ZXING_CAMERA_PERMISSION = 1;

    private BackupCore backupCore;

    /**
     * When the wizard returns RESULT_OK for this code, this screen also returns RESULT_OK and
     * finishes.
     */
    private static final int REQUEST_CODE_WIZARD = 9876;

    /** The app id this screen's LAN discovery client announces. */
    private static final int AB_APP_ID = 1;

    /**
     * Wi-Fi state receiver that calls onWifiStateChanged; it is created in onCreate but only
     * listens between registerReceiver and unregisterReceiver.
     */
    private WifiReceiver mReceiver;
    private View mWaitLayout;
    private View mWaitView;
    private View mWifiAvailableLayout;
    private View mWifiUnavailableLayout;
    private View mConnectSuccessLayout;
    private View mConnectFailedLayout;
    private View mWifiWizard;
    private View mWifiSettingWizard;
    private View btnScanAgain;
    private TextView mPcLink;
    private TextView tvWifiName;
    /**
     * Set when a QR or guide result yields no server info, so updateStatus shows the failed panel
     * instead of probing; cleared whenever a server info is accepted.
     */
    private boolean mConnectPCFailed = false;
    /**
     * Error code from the last failed scan; 121 selects the not-same-gateway reason in
     * hideConnectSuccessLayout, any other value selects the check-PC-settings reason.
     */
    private int mErrorCode = 122;
    /**
     * OperationType index that picks the operation button label, what that button does and which
     * cancel call runs on disconnect.
     */
    private int mOp;

    private Context mContext = this;

    private Button mButtonBackupNow;

    private TextView mFailReason;
    /**
     * Its tag holds the ABServerInfoWrapper last tapped in the discovery list; onStopAsyncTask
     * takes the tag and clears it.
     */
    View mBtnDisconnect = null;
    /**
     * Keeps registerReceiver and unregisterReceiver from running twice in a row across onResume
     * and onPause.
     */
    private boolean isRegistered = false;

    //endregion

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Only constructed here; it starts listening in registerReceiver.
        mReceiver = new WifiReceiver(this);
        backupCore = BackupCore.getInstance();

        Intent intent = getIntent();
        // Default when the activity was started without extras.
        mOp = OperationType.OPERATION_UNKNOWN.getIndex();
        if (intent != null && intent.getExtras() != null) {
            mOp = intent.getExtras().getInt("operation");
        }
    }

    @Override
    protected void initTitle() {
        super.initTitle();

        if (mActionBar != null) {
            mActionBar.setTitle(R.string.wifi_connection);
        }
    }

    /**
     * initConnectFailedLayout must run before any hide of the success panel, because that writes
     * to mFailReason, and initABServer must run before registerReceiver, which uses the receivers
     * it creates.
     */
    @Override
    protected void initContent() {
        mWifiWizard = findViewById(R.id.wifiHelp);
        mWifiWizard.setOnClickListener(this);
        mWifiWizard.setVisibility(View.GONE);

        mWifiSettingWizard = findViewById(R.id.wifiHelpSetting);
        mWifiSettingWizard.setOnClickListener(this);
        mWifiSettingWizard.setVisibility(View.GONE);

        initWaitingLayout();
        initWifiAvailableLayout();
        initWifiUnavailableLayout();
        initConnectSuccessLayout();
        initConnectFailedLayout();
        initWaitView();
        initABServer();

        // Looked up from the activity root; initWifiAvailableLayout sets the underlined text on
        // the view with this same id.
        mPcLink = (TextView) findViewById(R.id.scan_qr_pc);
        mPcLink.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so discovery and broadcasts stop while the
        // screen is in the background.
        this.unregisterReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the panels before the receivers start delivering events.
        updateStatus();
        this.registerReceiver();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnDisconnect:
                stopWifiSync();
                break;

            // Backup starts right away with default settings; restore and delete just close this
            // screen so the caller can go on.
            case R.id.btnOperation:
                if (mOp == OperationType.OPERATION_BACKUP.getIndex()) {
                    // Start backup with default setting
                    BackupFragment.startBackupImmediately(this);
                } else if (mOp == OperationType.OPERATION_RESTORE.getIndex()) {
                    finish();
                } else if (mOp == OperationType.OPERATION_DELETE.getIndex()) {
                    finish();
                }
                break;
            case R.id.btnScan:
            case R.id.btnScanAgain:
                /* Camera permission granted? */
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                            ZXING_CAMERA_PERMISSION);
                } else {
                    Intent intent = new Intent(this, ScannerActivity.class);
                    // Uses request code 0, the same code whose RESULT_OK is parsed into server
                    // info in onActivityResult.
                    startActivityForResult(mApplication.getQRIntent(this), 0);
                }
                break;

            case R.id.btnSetWifi:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;

            case R.id.scan_qr_pc:
                // Shares request code 0 with the scanner, so an OK result from the guide is parsed
                // the same way as a scan.
                startActivityForResult(new Intent(this, PCGuideLineActivity.class), 0);
                break;

            case R.id.wifiHelpSetting:
            case R.id.wifiHelp:
                // The operation extra is passed on only for backup, restore and delete; any other
                // mOp starts the wizard without it.
                Intent intent = new Intent(this, PCConnectionWizardActivity.class);
                if (mOp == OperationType.OPERATION_BACKUP.getIndex()) {
                    intent.putExtra("operation", OperationType.OPERATION_BACKUP.getIndex());
                } else if (mOp == OperationType.OPERATION_RESTORE.getIndex()) {
                    intent.putExtra("operation", OperationType.OPERATION_RESTORE.getIndex());
                } else if (mOp == OperationType.OPERATION_DELETE.getIndex()) {
                    intent.putExtra("operation", OperationType.OPERATION_DELETE.getIndex());
                }
                startActivityForResult(intent, REQUEST_CODE_WIZARD);
                break;
            default:
                break;
        }
    }

    /**
     * Disconnect sequence that runs off the UI thread; onPreExecute and the posted UI updates are
     * the only parts that touch views directly.
     */
    private class onStopAsyncTask extends AsyncTask<Object, Integer, Object> {
        private ABServerInfoWrapper mCurrentServer;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Takes the server from the disconnect button's tag and clears the tag, so a later
            // disconnect does not act on the same server again.
            showWaitView();
            if (mBtnDisconnect != null && mBtnDisconnect.getTag() != null) {
                mCurrentServer = (ABServerInfoWrapper) mBtnDisconnect.getTag();
                mBtnDisconnect.setTag(null);
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Gives this worker thread a Looper if it has none, so Handler-based code called below
            // can be created here; Looper.prepare throws if the thread already has one, hence the
            // check.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            int wait = 0;
            try {
                // Resets PC storage first, then cancels the running operation named by mOp, then
                // disconnects the tapped server if there is one.
                stopPC();

                if (mOp == OperationType.OPERATION_BACKUP.getIndex()) {
                    backupCore.cancelBackup();
                } else if (mOp == OperationType.OPERATION_RESTORE.getIndex()) {
                    backupCore.cancelRestore();
                } else if (mOp == OperationType.OPERATION_DELETE.getIndex()) {
                    backupCore.cancelDelete();
                }
                if (mCurrentServer != null) {
                    mCurrentServer.disconnect();
                }
            } catch (final BIUException e) {
                // Failures are shown as a toast on the UI thread, and the finally block still runs
                // afterwards.
                runOnUiThread(new Runnable() {
                    public void run() {
                        ToastEx.showErrorMessage(PCConnectionActivity.this,
                                e.getErrorCode(),
                                e.getDetailedErrorCode());
                    }

                });
            } finally {
                // Polls the server once per second while it still reports connected; wait++ < 10
                // lets wait take the values 0 through 9, so there are at most 10 sleeps, about ten
                // seconds.
                while (mCurrentServer != null && mCurrentServer.getABServerInfo().isConnected() && wait++ < 10) {
                    SystemClock.sleep(1000);
                }
                // The panels are refreshed whether the disconnect succeeded, failed or timed out.
                runOnUiThread(new Runnable() {
                    public void run() {
                        hideWaitView();
                        updateStatus();
                    }

                });
            }
            return null;
        }
    }

    private void stopWifiSync() {
        onStopAsyncTask task = new onStopAsyncTask();
        task.execute();
    }

    /**
     * Home closes the screen; every other item is reported as handled without any action.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return true;
        }
    }

    @Override
    public void onWifiStateChanged(NetworkInfo.State state) {
        updateStatus();
    }

    @Override
    public void onBackPressed() {
        // With the connected panel on screen, back finishes directly instead of going through the
        // superclass handling.
        if (mConnectSuccessLayout.getVisibility() == View.VISIBLE) {
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK results are handled here; all others go straight to the superclass.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    if (intent != null) {
                        LongObject errorCode = new LongObject();
                        // Parses the result extras into server info; on failure it returns null
                        // and leaves a code in errorCode.
                        PCServerInfo serverInfo = PCServerInfo.getServerInfo(this, intent.getExtras(), errorCode);
                        if (serverInfo != null) {
                            // Returns without calling updateStatus; onResume runs after this
                            // callback and its updateStatus then probes with the stored server.
                            mConnectPCFailed = false;
                            getPCStorage().setServerInfo(serverInfo);
                            setResult(Activity.RESULT_OK);
                            return;
                        } else {
                            // The long code is narrowed to int; only 121 and 122 set a reason text
                            // here, other codes leave the earlier text.
                            int retCode = (int)errorCode.getValue();
                            mErrorCode = retCode;
                            if (retCode == 121) {
                                mFailReason.setText(ErrorStrings.getErrorString(this, retCode, 9999));

                            } else if(retCode == 122){
                                mFailReason.setText(ErrorStrings.getErrorString(this, retCode, 9999));
                            }
                            // Makes the next updateStatus show the failed panel, with a reason
                            // chosen from mErrorCode.
                            mConnectPCFailed = true;
                            return;
                        }
                    }
                    break;

                case REQUEST_CODE_WIZARD:
                    // Passes the wizard's success back to this screen's caller.
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;

                default:
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Synchronized because the worker thread in updateStatus and the UI thread both read and write
     * the state.
     */
    synchronized int getState () {
        return mState;
    }

    synchronized void setState (int state) {
        mState = state;
    }

    /**
     * Hides every panel and shows one. No Wi-Fi shows the unavailable panel, and a failed scan
     * shows the failed panel. Otherwise a worker thread probes PC storage: for example, Wi-Fi up,
     * no failed scan and getServiceInfo throwing leads to the server info being reset and the scan
     * panel shown.
     */
    void updateStatus () {
        // A probe is already running and will set the panels itself when it ends.
        if (getState() == STATE_CONNECTING) {
            return;
        }

        // Hiding all five panels first ensures that at most one is visible when this method
        // returns or when the worker finishes.
        hideWifiAvailableLayout();
        hideWifiUnavailableLayout();
        hideConnectSuccessLayout();
        hideConnectFailedLayout();
        hideWaitingLayout();

        if (!NetworkMonitor.isWifiConnected(mContext)) {
            showWifiUnavailableLayout();
            setState(STATE_IDLE);
            return;
        }

        if (mConnectPCFailed) {
            showConnectFailedLayout();
            setState(STATE_IDLE);
            return;
        }

        // getServiceInfo may block on the network, so it runs off the UI thread.
        new Thread(new Runnable() {
            public void run() {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }

                setState(STATE_CONNECTING);

                runOnUiThread(new Runnable() {
                    public void run() {
                        showWaitingLayout();
                    }
                });

                try {
                    // A successful call counts as connected; only a BIUException leads to the scan
                    // panel.
                    getPCStorage().getServiceInfo();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showConnectSuccessLayout();
                        }
                    });
                } catch (BIUException e) {
                    // The stored server is dropped so later calls do not keep using a server that
                    // did not answer.
                    getPCStorage().resetServerInfo();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showWifiAvailableLayout();
                        }
                    });
                }

                // Posted after the panel switch from the same thread, so the UI thread handles it
                // after the success or scan panel is shown.
                runOnUiThread(new Runnable() {
                    public void run() {
                        hideWaitingLayout();
                    }
                });

                // Back to idle so the next updateStatus can probe again.
                setState(STATE_IDLE);
            }
        }).start();
    }

    /**
     * Storage registered for StorageType.PC, cast to PCStorage; the cast fails if that type maps
     * to another class.
     */
    private PCStorage getPCStorage() {
        return (PCStorage) StorageService.getInstance().getStorage(StorageType.PC);
    }

    /**
     * A BIUException from marking the PC disconnected is caught and dropped; the finally block
     * still clears the server info and cancels all operations.
     */
    private void stopPC() throws BIUException {
        PCStorage pcStorage = getPCStorage();
        try {
            pcStorage.setConnectionState(
                    pcStorage.ensureBackupDeviceName(), PCConnectionState.DisConnected);
        } catch (BIUException e) {
        } finally {
            pcStorage.resetServerInfo();
            pcStorage.cancelAllOperations();
        }
    }

    private void initWifiAvailableLayout() {
        mWifiAvailableLayout =  findViewById(R.id.layout_wifi_available);

        if (mWifiAvailableLayout != null) {
            TextView scan_qr_pc = (TextView) mWifiAvailableLayout.findViewById(R.id.scan_qr_pc);
            // Underlined link text with the app name filled into the string's format placeholder.
            scan_qr_pc.setText(Html.fromHtml("<u>"+String.format(getString(R.string.scan_qr_pc), getString(R.string.app_name))+"</u>"));
            tvWifiName = (TextView) mWifiAvailableLayout.findViewById(R.id.wifi_name);
            Button btnScan = (Button) mWifiAvailableLayout.findViewById(R.id.btnScan);
            if (btnScan != null) {
                btnScan.setOnClickListener(this);
            }
        }
    }

    private void showWifiAvailableLayout () {
        if (mWifiAvailableLayout != null) {
            mWifiAvailableLayout.setVisibility(View.VISIBLE);
            if(tvWifiName != null) {
                // The Wi-Fi name is read again each time the panel is shown, so it follows network
                // changes.
                tvWifiName.setText(NetworkMonitor.getWifiName(mContext));
            }
        }
    }

    private void hideWifiAvailableLayout () {
        if (mWifiAvailableLayout != null) {
            mWifiAvailableLayout.setVisibility(View.GONE);
        }
    }

    private void initWifiUnavailableLayout() {
        mWifiUnavailableLayout =  findViewById(R.id.layout_wifi_unavailable);

        if (mWifiUnavailableLayout != null) {
            View btnSetWifi = mWifiUnavailableLayout.findViewById(R.id.btnSetWifi);
            if (btnSetWifi != null) {
                btnSetWifi.setOnClickListener(this);
            }
        }
    }

    private void showWifiUnavailableLayout() {
        if (mWifiUnavailableLayout != null) {
            mWifiUnavailableLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideWifiUnavailableLayout() {
        if (mWifiUnavailableLayout != null) {
            mWifiUnavailableLayout.setVisibility(View.GONE);
        }
    }

    private void initConnectSuccessLayout() {
        mConnectSuccessLayout =  findViewById(R.id.ok_layout);
        if (mConnectSuccessLayout != null) {
            mBtnDisconnect = mConnectSuccessLayout.findViewById(R.id.btnDisconnect);
            if(mBtnDisconnect != null) {
                mBtnDisconnect.setOnClickListener(this);
            }
            View btnOperation = mConnectSuccessLayout.findViewById(R.id.btnOperation);
            if (btnOperation != null) {
                btnOperation.setOnClickListener(this);
                mButtonBackupNow = (Button)btnOperation;
                // Kept hidden until showConnectSuccessLayout knows mOp and sets the label.
                mButtonBackupNow.setVisibility(View.GONE);
            }
        }
    }

    private void showConnectSuccessLayout() {
        if (mConnectSuccessLayout != null) {
            mConnectSuccessLayout.setVisibility(View.VISIBLE);
            TextView tvServerName = (TextView)mConnectSuccessLayout.findViewById(R.id.server_name);
            if (tvServerName != null) {
                // Shows the name of the server currently stored in PC storage.
                tvServerName.setText(getPCStorage().getServerName());
            }
            // The label follows mOp; for any other operation the button stays hidden.
            if (mOp == OperationType.OPERATION_BACKUP.getIndex()) {
                mButtonBackupNow.setVisibility(View.VISIBLE);
                mButtonBackupNow.setText(R.string.backup_now);
            } else if (mOp == OperationType.OPERATION_RESTORE.getIndex()) {
                mButtonBackupNow.setVisibility(View.VISIBLE);
                mButtonBackupNow.setText(R.string.restore_now);
            } else if (mOp == OperationType.OPERATION_DELETE.getIndex()) {
                mButtonBackupNow.setVisibility(View.VISIBLE);
                mButtonBackupNow.setText(R.string.delete_now);
            } else {
                mButtonBackupNow.setVisibility(View.GONE);
            }
        }
    }

    private void hideConnectSuccessLayout() {
        if (mConnectSuccessLayout != null) {
            mConnectSuccessLayout.setVisibility(View.GONE);
            // updateStatus calls this on every pass, so the reason on the failed panel is the text
            // picked here from mErrorCode, replacing any text set in onActivityResult.
            if (mErrorCode == 121) {
                mFailReason.setText(R.string.error_not_same_gateway);
            } else {
                mFailReason.setText(R.string.check_your_pc_setting);
            }
        }
    }

    private void initConnectFailedLayout() {
        mConnectFailedLayout =  findViewById(R.id.failed_layout);
        if (mConnectFailedLayout != null) {
            mFailReason = (TextView)mConnectFailedLayout.findViewById(R.id.reason);
            View trywifi = mConnectFailedLayout.findViewById(R.id.trywifi);
            if (trywifi != null) {
                trywifi.setVisibility(View.GONE);
            }
            // Looked up from the activity root, not from the failed panel.
            btnScanAgain = findViewById(R.id.btnScanAgain);
            if(btnScanAgain != null) {
                btnScanAgain.setOnClickListener(this);
            }
        }
    }

    private void showConnectFailedLayout () {
        if (mConnectFailedLayout != null) {
            mConnectFailedLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideConnectFailedLayout () {
        if (mConnectFailedLayout != null) {
            mConnectFailedLayout.setVisibility(View.GONE);
        }
    }

    private void initWaitingLayout() {
        // Shown by updateStatus while the PC storage probe runs.
        mWaitLayout =  findViewById(R.id.wait_layout);
    }

    private void showWaitingLayout () {
        if (mWaitLayout != null) {
            mWaitLayout.setVisibility(View.VISIBLE);
        }
    }

    private void hideWaitingLayout () {
        if (mWaitLayout != null) {
            mWaitLayout.setVisibility(View.GONE);
        }
    }

    private void initWaitView() {
        // Separate spinner used while a server is being selected or disconnected.
        mWaitView = findViewById(R.id.waiting);
    }

    private void showWaitView () {
        if (mWaitView != null) {
            mWaitView.setVisibility(View.VISIBLE);
        }
    }

    private void hideWaitView () {
        if(mWaitView != null) {
            mWaitView.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the broadcast that a Wi-Fi server is connected; created once in initABServer and
     * registered in onResume.
     */
    GenericReceiver mWifiServerConnectedReceiver;
    /**
     * Handles the broadcast that a discovered server changed; created once in initABServer.
     */
    GenericReceiver mABServerChangedReceiver;
    /**
     * Creates the discovery controller if none exists yet, fills the list with discovered servers
     * and builds both broadcast receivers. A tap on a server shows the spinner, requests its Wi-Fi
     * server info and keeps the server on the disconnect button for a later disconnect.
     */
    private void initABServer () {
        ListView listView = (ListView)findViewById(R.id.listviewABServer);
        PCConnectionActivity pcActivity = this;
        // The controller is created only once with AB_APP_ID; later screens reuse the existing
        // instance.
        if (ABController.getInstance() == null) {
            new ABController(AB_APP_ID, getApplicationContext()).registerReceiver();
        }
        final ABServerAdapter adapter = new ABServerAdapter (
                new ABServerAdapter.ABServerOnClickListener() {
                    public void onClick(ABServerInfoWrapper server) {

                        if (server != null) {
                            pcActivity.showWaitView();
                            WifiSyncController.requestWifiServerInfo(pcActivity, server);
                            if(mBtnDisconnect != null) {
                                mBtnDisconnect.setTag(server);
                            }
                        }
                    }
                },
                this);
        listView.setAdapter(adapter);

        if (mWifiServerConnectedReceiver == null) {
            mWifiServerConnectedReceiver = new GenericReceiver(new GenericReceiver.GenericReceiverListener() {
                // Always hides the spinner; only a PCServerInfo stored under the server-info extra
                // is saved and leads to a new status pass, and any other extra is ignored.
                public void onReceive(Intent intent) {
                    pcActivity.hideWaitView();
                    PCServerInfo serverInfo = null;
                    Parcelable parcelable = intent.getParcelableExtra("ABAction_Server_Info");
                    if (parcelable != null && parcelable instanceof PCServerInfo) {
                        serverInfo = (PCServerInfo)parcelable;
                    }

                    if (serverInfo != null) {
                        pcActivity.mConnectPCFailed = false;
                        pcActivity.getPCStorage().setServerInfo(serverInfo);
                        pcActivity.updateStatus();
                    }
                }
            });
        }

        if (mABServerChangedReceiver == null) {
            mABServerChangedReceiver = new GenericReceiver(new GenericReceiver.GenericReceiverListener() {
                public void onReceive(Intent intent) {
                    ABServerInfoWrapper abServer = null;
                    Parcelable parcelable = intent.getParcelableExtra("ABAction_Server_Info");
                    if (parcelable != null && parcelable instanceof ABServerInfoWrapper) {
                        abServer = (ABServerInfoWrapper)parcelable;
                    }

                    // A server that is no longer connected triggers a full disconnect if the
                    // connected panel is showing, or just a status refresh otherwise.
                    if (abServer != null && !abServer.getABServerInfo().isConnected()) {
                        if (mConnectSuccessLayout.getVisibility() == View.VISIBLE) {
                            stopWifiSync();
                        } else {
                            pcActivity.hideWaitView();
                            pcActivity.updateStatus();
                        }
                    }
                    // The list is refreshed for every change broadcast, connected or not.
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void registerReceiver() {
        if (!isRegistered) {
            // The receivers must already exist and the discovery controller must exist, which
            // initABServer ensures before onResume runs.
            mWifiServerConnectedReceiver.register(this, "ABAction_Action_Connected_Wifi_Server");
            mABServerChangedReceiver.register(this, "ABAction_Action_Server_Changed");
            mReceiver.register(this);
            ABController.getInstance().startDiscovery();
            isRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (isRegistered) {
            mWifiServerConnectedReceiver.unregister(this);
            mABServerChangedReceiver.unregister(this);
            mReceiver.unregister(this);
            // Discovery stops together with the receivers, so no LAN search runs while the screen
            // is paused.
            ABController.getInstance().stopDiscovery();
            isRegistered = false;
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.setting_wifi;
    }
}
