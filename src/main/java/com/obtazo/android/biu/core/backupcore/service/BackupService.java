/*
 * Runs backup, restore and delete jobs as a started, unbound service, each on its own worker
 * thread, and reports their progress to a ResultReceiver supplied by the caller and to
 * notifications. onStartCommand dispatches on the intent action. checkAndRun admits a new job only
 * while the shared HandlerStateInfo is not STATUS_PREPARING or STATUS_RUNNING. Each job reports
 * through mResultReceiver, which merges in any pending mandatory error code, persists the final
 * state and leaves it for updateCurrentResult. Battery, charger, network, login and preference
 * changes either interrupt a running job with a mandatory error code or resume a pending backup.
 * Content observers stamp and rebroadcast the time that media, system settings or contacts last
 * changed.
 */
package com.obtazo.android.biu.core.backupcore.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.obtazo.android.biu.BIUApplication;
import com.obtazo.android.biu.R;
import com.obtazo.android.biu.analytics.AnalyticsEventGenerator;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.IStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.SDCardStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageSpace;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.CommonDefinitions;
import com.obtazo.android.biu.common.CommonUtility;
import com.obtazo.android.biu.common.HardwareUtils;
import com.obtazo.android.biu.common.SpaceFormatUtil;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.DatabaseException;
import com.obtazo.android.biu.common.exception.ErrorCode;
import com.obtazo.android.biu.core.backupcore.BackupCore;
import com.obtazo.android.biu.core.backupcore.PreferenceFirstLaunch;
import com.obtazo.android.biu.core.backupcore.jobrunner.BackupCounterJob;
import com.obtazo.android.biu.core.backupcore.jobrunner.BackupJob;
import com.obtazo.android.biu.core.backupcore.jobrunner.DeletionJob;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationType;
import com.obtazo.android.biu.core.backupcore.jobrunner.RestoreCounterJob;
import com.obtazo.android.biu.core.backupcore.jobrunner.RestoreJob;
import com.obtazo.android.biu.core.backupcore.listeners.HandlerStateInfo;
import com.obtazo.android.biu.core.backupcore.listeners.PreferenceBackupStateInfo;
import com.obtazo.android.biu.core.backupcore.receiver.GlobalReceiver;
import com.obtazo.android.biu.core.backupcore.receiver.TimeSchedulerReceiver;
import com.obtazo.android.biu.core.networkmonitor.NetworkMonitor;
import com.obtazo.android.biu.ui.backup.activity.DeleteBackupActivity;
import com.obtazo.android.biu.ui.backup.activity.MainActivityWithoutSlide;
import com.obtazo.android.biu.ui.backup.activity.RestoreBackupActivity;
import com.obtazo.android.biu.ui.backup.model.BackupSourceModel;
import com.obtazo.android.biu.ui.backup.model.RestoreSourceModel;
import com.obtazo.android.biu.ui.backup.model.SourceType;
import com.obtazo.android.biu.ui.backup.model.StorageModel;
import com.obtazo.utm4j.NeroAnalyticsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class BackupService extends Service{
    /**
     * Id of the ongoing job notification. It is kept apart from id 1, used by the short-lived
     * helper notification, and id 4, used by showBackupNotification and cancelled when a job
     * starts.
     */
    private final int mForegroundNotificationId = 100;

    private BIUApplication mBIUApplication;
    /**
     * Filled by the ACTION_BATTERY_CHANGED branch of the condition receiver; that broadcast is
     * sticky, so a value arrives as soon as the receiver is registered. Kept atomic because worker
     * threads read it when they pass it to checkConditions.
     */
    private AtomicInteger mBatteryLevel = new AtomicInteger();
    private AtomicInteger mBatteryStatus = new AtomicInteger();
    /**
     * Set by interrupt() and polled by job threads at two checkpoints, before and after
     * checkConditions. checkAndRun clears it, so a cancel aimed at an earlier job cannot abort the
     * next one.
     */
    private AtomicBoolean mInterrupt = new AtomicBoolean();
    /**
     * Current job state. It is read and written only through getHandlerStateInfo and
     * setHandlerStateInfo, which copy it in both directions.
     */
    private HandlerStateInfo mHandlerStateInfo;
    /**
     * Kind of the most recently admitted job. It selects notification texts, the branch taken in
     * mResultReceiver, and whether resumePendingWork restarts anything.
     */
    private OperationType mLastOperation;
    /**
     * Error code of the last pending-state notification; showBackupNotification skips a new
     * pending notification with the same code.
     */
    private int mLastNotificationErrorID = 0;
    /**
     * State reported in the last analytics event, shared by all three job kinds, so an event is
     * sent only when the final state differs from the previous one.
     */
    private OperationState mLastSentGAState = OperationState.STATUS_BACKUPNOW;
    /**
     * UI receiver taken from the latest backup, restore, delete or query intent that carried one;
     * an intent without one leaves the earlier receiver in place.
     */
    private ResultReceiver mResultListener;

    //Cumulate MandatoryErrorCode together with real code
    private Object mMandatoryErrorCodeLock;
    /**
     * 99 means that no mandatory code is pending. Any other value was set when the service itself
     * interrupted a job, and it overrides the job's reported code exactly once.
     */
    private int mMandatoryErrorCode;

    //job counter
    private BackupCounterJob mBackupCounterJob;
    /**
     * Each counter field is non-null while a counting thread of that kind runs, which blocks a
     * second count of the same kind from starting.
     */
    private RestoreCounterJob mRestoreCounterJob;

    //current deleted device name
    private String mLastDeletedDeviceName;

    /**
     * Its ordinal is sent to the UI under KEY_STATUS_CALLBACK_TYPE, so reordering the constants
     * changes the numbers the receiver sees.
     */
    public enum StatusCallbackType
    {
        FromUI,
        FromQuery,
        FromStatusChange;
    }


    /**
     * Loads the saved state for the current storage type before registering any receiver, so the
     * handlers below never see an unset state.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mBIUApplication = (BIUApplication)getApplication();
        mInterrupt.set(false);
        mMandatoryErrorCode = 99;
        mMandatoryErrorCodeLock = new Object();
        mLastOperation = OperationType.OPERATION_BACKUP;

        mHandlerStateInfo = new HandlerStateInfo();
        StorageType lastStroageType = StorageService.getInstance().getCurrentStorage().getType();
        // Saved state is looked up per storage type. On the first run for a type, a backup-now
        // state is created and saved instead.
        HandlerStateInfo lastHandlerStateInfo = PreferenceBackupStateInfo.getStorageHandlerStateInfo(mBIUApplication, lastStroageType);
        if (lastHandlerStateInfo == null) {
            lastHandlerStateInfo = new HandlerStateInfo();
            lastHandlerStateInfo.mStorageType = StorageService.getInstance().getCurrentStorage().getType();
            lastHandlerStateInfo.mState = OperationState.STATUS_BACKUPNOW;
            lastHandlerStateInfo.mAction = OperationType.OPERATION_BACKUP;
            PreferenceBackupStateInfo.saveHandlerStateInfo(lastHandlerStateInfo, mBIUApplication);
        }
        setHandlerStateInfo(lastHandlerStateInfo);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(CommonDefinitions.KEY_ACTION_LOGIN);
        filter.addAction("ACTION_PC_CONNECTED");
        filter.addAction("ACTION_PC_DISCONNECTED");
        // The flags overload exists from O on. Not exported keeps other apps from delivering the
        // app-defined actions such as ACTION_PC_CONNECTED; system broadcasts like battery changes
        // still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mConditionBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else{
            registerReceiver(mConditionBroadcastReceiver, filter);
        }
        // The listener lives in a field because the shared-preferences registry holds listeners
        // only weakly.
        mBIUApplication.getSettings().getSharedPreferences().registerOnSharedPreferenceChangeListener(
                mPreferenceChangeListener);

        // Each call registers with notifyForDescendants true, so changes under any child URI
        // arrive too. The six contact URIs all map to the Contact type, so a change under any of
        // them stamps the same date.
        registerContentObserver(SourceType.Photo.getDescription(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        registerContentObserver(SourceType.Video.getDescription(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        registerContentObserver(SourceType.Music.getDescription(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        registerContentObserver(SourceType.SystemSetting.getDescription(), Settings.System.CONTENT_URI);
        registerContentObserver(SourceType.Contact.getDescription(), ContactsContract.Contacts.CONTENT_URI);
        registerContentObserver(SourceType.Contact.getDescription(), ContactsContract.RawContacts.CONTENT_URI);
        registerContentObserver(SourceType.Contact.getDescription(), ContactsContract.Groups.CONTENT_URI);
        registerContentObserver(SourceType.Contact.getDescription(), ContactsContract.Settings.CONTENT_URI);
        registerContentObserver(SourceType.Contact.getDescription(), Uri.parse("content://com.android.contacts/data"));
        registerContentObserver(SourceType.Contact.getDescription(), ContactsContract.AUTHORITY_URI);
    }
    /**
     * Undoes every registration made in onCreate; the observer list exists so that each observer
     * can be unregistered here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mConditionBroadcastReceiver);
        mBIUApplication.getSettings().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        for (ContentObserver observer : mContentObservers) {
            getContentResolver().unregisterContentObserver(observer);
        }
        mContentObservers.clear();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what the platform sends when it restarts this service after its process
        // died, since the default onStartCommand result is START_STICKY. Nothing is dispatched
        // then.
        if (null == intent) {
            return super.onStartCommand(intent, flags, startId);
        }

        // Briefly show a foreground notification, then remove it again.
        Notification helperNotification = getForegroundNotification(OperationType.OPERATION_QUERY_STATUS, null);
        // Id 1 is kept apart from mForegroundNotificationId. If the service was started as a
        // foreground service, this call meets the platform's requirement, and stopForeground(true)
        // takes the notification down again right away.
        // A running job's own notification is posted again instead, so the job stays in the
        // foreground.
        if (isRunning()) {
            startForeground(mForegroundNotificationId, getForegroundNotification(mLastOperation, StorageService.getInstance().getCurrentStorage().getType()));
        } else {
            startForeground(1, helperNotification);
            stopForeground(true);
        }

        // The action string is mapped to an operation; the same mapping is used for the count and
        // query targets below.
        OperationType taskAction = OperationType.getOperationType(intent.getAction());
        ResultReceiver resultListener = intent.getParcelableExtra(CommonDefinitions.KEY_RESULT_RECEIVER);
        switch (taskAction) {
            case OPERATION_BACKUP:
                if (resultListener != null) {
                    mResultListener = resultListener;
                }
                // false marks a user-started backup, so the backup counter in
                // PreferenceFirstLaunch is raised. Resumes pass true.
                backup(false);
                break;
            case OPERATION_RESTORE:
                if (resultListener != null) {
                    mResultListener = resultListener;
                }
                String deviceName = intent.getStringExtra(CommonDefinitions.KEY_SELECTED_DEVICE_NAME);
                restore(deviceName);
                break;
            case OPERATION_DELETE:
                if (resultListener != null) {
                    mResultListener = resultListener;
                }
                deviceName = intent.getStringExtra(CommonDefinitions.KEY_SELECTED_DEVICE_NAME);
                delete(deviceName);
                break;
            // The mandatory code is set before interrupt() so that whatever error the stopped job
            // reports is replaced by 107, which getFinalErrorCodeAndState maps to STATUS_ABORTED.
            // With no job running but a pending state, a final 107 result is fed in directly so
            // that the pending state ends as aborted. Any other state is left alone.
            case OPERATION_CANCEL:
                if (isRunning()) {
                    setMandatoryErrorCode(107);
                    interrupt();
                }
                else if (getHandlerStateInfo().mState == OperationState.STATUS_PENDING) {
                    updateCurrentErrorResult(107, 9999);
                }
                break;
            // The target defaults to backup. The receiver goes straight to the counter job and is
            // not kept in mResultListener; the device name is used only for restore counts.
            case OPERATION_COUNT:
                OperationType countType = OperationType.getOperationType(
                        intent.getIntExtra(CommonDefinitions.KEY_COUNT_TYPE, OperationType.OPERATION_BACKUP.getIndex()));
                deviceName = intent.getStringExtra(CommonDefinitions.KEY_SELECTED_DEVICE_NAME);
                count(countType, resultListener, deviceName);
                break;
            case OPERATION_QUERY_STATUS:
                if (resultListener != null) {
                    mResultListener = resultListener;
                }
                // Reports the state for the requested operation with FromQuery, so the UI can tell
                // a query answer from a status change.
                int lastOperation = intent.getIntExtra(CommonDefinitions.KEY_QUERY_TARGET_ACTION, OperationType.OPERATION_BACKUP.getIndex());
                updateStatus(OperationType.getOperationType(lastOperation), StatusCallbackType.FromQuery, null);
                break;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final List<ContentObserver> mContentObservers = new ArrayList<ContentObserver>();

    /**
     * new Handler() binds to the calling thread's Looper, the main thread when called from
     * onCreate, so onChange runs there.
     */
    private void registerContentObserver(String type, Uri uri) {
        ContentObserver observer = new BIUContentObserver(new Handler(), type.toString(),
                        uri);
        mContentObservers.add(observer);
        getContentResolver().registerContentObserver(uri, true, observer);
    }

    private class BIUContentObserver extends ContentObserver {
        private String mType;
        private Uri mUri;

        public BIUContentObserver(Handler handler, String type, Uri uri) {
            super(handler);
            mType = type;
            mUri = uri;
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (null != uri && uri.toString().startsWith(mUri.toString())) {
                String notifyUriStr = uri.toString();
                // These two system-settings URIs are skipped, so their changes neither stamp a
                // date nor broadcast.
                if (!notifyUriStr.equals("content://settings/system/mtp_sync_alive") && !notifyUriStr.equals("content://settings/system/mtp_running_status")){
                    Date changedDate = new Date();
                    // The same timestamp is stored per content type and sent in the broadcast, so
                    // listeners and saved settings agree.
                    mBIUApplication.getSettings().setHandlerLastChangedDate(mType, changedDate.getTime());
                    // The two-argument onChange exists from JELLY_BEAN on. Its base version calls
                    // onChange(boolean) below, which on these versions does nothing more, so there
                    // is no loop.
                    if (HardwareUtils.getSDKVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
                        super.onChange(selfChange, uri);
                    }
                    Intent intent = new Intent();
                    intent.putExtra(CommonDefinitions.KEY_CHANGED_CONTENT, mType);
                    intent.putExtra(CommonDefinitions.KEY_CHANGED_DATE, changedDate.getTime());
                    intent.setAction(CommonDefinitions.KEY_ACTION_CONTENT_CHANGED);
                    sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if (HardwareUtils.getSDKVersion() < Build.VERSION_CODES.JELLY_BEAN) {
                onChange(selfChange, mUri);
            }
        }
    }

    /**
     * Created with a null Handler, so onReceiveResult runs right away on whichever thread calls
     * send: a job worker or the thread calling updateCurrentErrorResult.
     */
    private ResultReceiver mResultReceiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // resultData is expected to carry the state. A bundle without it is ignored.
            HandlerStateInfo state = (HandlerStateInfo) resultData.getSerializable(CommonDefinitions.KEY_STATUS);
            if (state == null) {
                return;
            }
            // A state other than preparing or running is final. It is completed, stamped with the
            // current time, and stored in mLastHandlerStateInfo, but it is not written to
            // mHandlerStateInfo here; updateCurrentResult does that after the job returns.
            if (OperationState.STATUS_PREPARING != state.mState
                    && OperationState.STATUS_RUNNING != state.mState) {
                // The same object is changed in place and returned, with any mandatory code merged
                // in and the state derived from the code.
                HandlerStateInfo finalInfo = getFinalErrorCodeAndState(state, state.mErrorCode, state.mDetailedErrorCode);
                Date date = new Date(); // milliseconds since 1/1/1970
                finalInfo.mDate = date.getTime();
                switch (mLastOperation) {
                    case OPERATION_BACKUP:
                        // save last backup time
                        mBIUApplication.getSettings().setLastBackupDate(date);
                        PreferenceBackupStateInfo.saveHandlerStateInfo(finalInfo, mBIUApplication);
                        if (OperationState.STATUS_SUCCESS == finalInfo.mState) {
                            BackupCore.getInstance().startReminder();
                            BackupCore.getInstance().startSchedule();
                        }
                        break;
                    case OPERATION_DELETE:
                        if (OperationState.STATUS_SUCCESS == finalInfo.mState) {
                            String currentStorageDeviceName = null;
                            // If the name lookup throws, the name stays null and never equals the
                            // deleted name, so the stored state is left alone.
                            try {
                                currentStorageDeviceName = StorageModel.getInstance().getBackupDeviceName();
                            } catch (BIUException e) {
                                e.printStackTrace();
                            }
                            // Deleting the backup of the device now in use resets that storage's
                            // saved state to backup-now, so an old result for the deleted data is
                            // not shown.
                            if (mLastDeletedDeviceName.equals(currentStorageDeviceName)) {
                                HandlerStateInfo deletingHandlerStateInfo = new HandlerStateInfo();
                                deletingHandlerStateInfo.mStorageType = StorageService.getInstance().getCurrentStorage().getType();
                                deletingHandlerStateInfo.mState = OperationState.STATUS_BACKUPNOW;
                                deletingHandlerStateInfo.mAction = OperationType.OPERATION_BACKUP;
                                PreferenceBackupStateInfo.saveHandlerStateInfo(deletingHandlerStateInfo, mBIUApplication);
                            }
                        }
                        break;
                    case OPERATION_RESTORE:
                    default:
                        break;
                }
                mLastHandlerStateInfo = finalInfo;
            }
            else {
                // A progress state goes to the UI or notification first and then becomes the
                // shared state.
                updateStatus(state.mAction, StatusCallbackType.FromStatusChange, state);
                setHandlerStateInfo(state);
            }
        }
    };

    private BroadcastReceiver mConditionBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // At or below the threshold a running job is interrupted with 101, unless the device
            // is charging and backup while charging is allowed. Example with threshold 20: level
            // 15 while discharging interrupts, and level 15 while charging with the setting on
            // keeps running. Above the threshold a pending backup is resumed.
            if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
                mBatteryStatus.set(intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0));
                mBatteryLevel.set(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
                if (mBatteryLevel.get() <= mBIUApplication.getSettings().getStopBackupWhenBatteryBelow()) {
                    if ((BatteryManager.BATTERY_STATUS_CHARGING != mBatteryStatus.get()
                            || !mBIUApplication.getSettings().isBackupWhenCharging())) {
                        if (isRunning()) {
                            setMandatoryErrorCode(101);
                            interrupt();
                        }
                    }
                }
                else {
                    if (OperationState.STATUS_PENDING == getHandlerStateInfo().mState) {
                        resumePendingWork();
                    }
                }
            }
            else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
                // Plugging in resumes a pending job only when backup while charging is allowed.
                if (OperationState.STATUS_PENDING == getHandlerStateInfo().mState
                        && mBIUApplication.getSettings().isBackupWhenCharging()) {
                    resumePendingWork();
                }
            }
            else if (action.equals("ACTION_PC_CONNECTED")) {
                // This branch only acts when the current storage is PC.
                if (OperationState.STATUS_PENDING == getHandlerStateInfo().mState &&
                        StorageType.PC == StorageService.getInstance().getCurrentStorage().getType()) {
                    resumePendingWork();
                }
            }
            else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo state = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (state != null) {
                    if (state.getState() != NetworkInfo.State.CONNECTED) {//network is disconnected
                        // nothing to do while disconnected
                    }
                    else {//network is connected
                        // A connected Wi-Fi network resumes pending work for every storage type
                        // except SDCARD. Disconnects are ignored.
                        if (OperationState.STATUS_PENDING == getHandlerStateInfo().mState
                                && StorageType.SDCARD != StorageService.getInstance().getCurrentStorage().getType()) {
                            resumePendingWork();
                        }
                    }
                }

            }
            else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // Wi-Fi connections are handled by the branch above. This branch acts only on a
                // connected non-Wi-Fi network, and only for the cloud storage type when the
                // cloud-only-Wi-Fi setting is off.
                if (networkInfo != null && networkInfo.getType() != ConnectivityManager.TYPE_WIFI
                        && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    if (OperationState.STATUS_PENDING == getHandlerStateInfo().mState
                            && StorageType.CLOUD_POGO == StorageService.getInstance().getCurrentStorage().getType()
                            && !mBIUApplication.getSettings().isCloudOnlyWifi()) {
                        resumePendingWork();
                    }
                }
            }
            else if (action.equals(CommonDefinitions.KEY_ACTION_LOGIN)) {
                IStorage currentStorage = StorageService.getInstance().getCurrentStorage();
                if (StorageType.CLOUD_POGO == currentStorage.getType()) {
                    // After a login, pending work resumes only if the current storage is the cloud
                    // type and reports itself accessible.
                    if (currentStorage.isAccessible()) {
                        if (OperationState.STATUS_PENDING == getHandlerStateInfo().mState) {
                            resumePendingWork();
                        }
                    }
                }
            }

        }
    };

    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener
    = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Same rule as the battery broadcast, but it takes the new threshold from prefs and
            // compares it with the cached level.
            if (key.equals("stopBackupWhenBatteryBelow")) {
                int stopBattery = prefs.getInt(key, 0);
                if (mBatteryLevel.get() <= stopBattery) {
                    if ((BatteryManager.BATTERY_STATUS_CHARGING != mBatteryStatus.get()
                            || !mBIUApplication.getSettings().isBackupWhenCharging())) {
                        if (isRunning()) {
                            setMandatoryErrorCode(101);
                            interrupt();
                        }
                    }
                }
                else {
                    if (OperationState.STATUS_PENDING == getHandlerStateInfo().mState) {
                        resumePendingWork();
                    }
                }
            }
            else if (key.equals("backupWhenCharging")) {
                // Switching the setting on resumes pending work only if the device is charging
                // now. Switching it off interrupts a running job once the level is at or below the
                // threshold, whether or not it is charging.
                if (prefs.getBoolean(key, true)) {
                    if (OperationState.STATUS_PENDING == getHandlerStateInfo().mState
                            && BatteryManager.BATTERY_STATUS_CHARGING == mBatteryStatus.get()){//pending state

                        resumePendingWork();
                    }
                }
                else {
                    if (mBatteryLevel.get() <= mBIUApplication.getSettings().getStopBackupWhenBatteryBelow()){
                        if (isRunning()) {
                            setMandatoryErrorCode(101);
                            interrupt();
                        }
                    }
                }

            }
            else if (key.equals("cloudOnlyWifi")) {
                // Switching cloud-only-Wi-Fi on interrupts a running cloud job with 403 when Wi-Fi
                // is down. Switching it off resumes pending work for any storage type.
                if (prefs.getBoolean(key, true)) {
                    if (!NetworkMonitor.isWifiConnected(mBIUApplication)
                            && StorageType.CLOUD_POGO == StorageService.getInstance().getCurrentStorage().getType() &&
                            isRunning()) {
                        // Cloud only Wi-Fi is set to "ON", and Wi-Fi network is not available.
                        setMandatoryErrorCode(403);
                        interrupt();
                    }
                }
                else {//disable it
                    if (OperationState.STATUS_PENDING == getHandlerStateInfo().mState) {//pending state
                        resumePendingWork();
                    }
                }
            }
            else if (key.equals("sdcardUsage")) {

                // The reserve setting matters only while SDCARD is the current storage.
                if (StorageType.SDCARD == StorageService.getInstance().getCurrentStorage().getType()) {
                    int reserveValue = prefs.getInt(key, 0);
                    SDCardStorage sdcardStorage = (SDCardStorage)StorageService.getInstance().getStorage(StorageType.SDCARD);

                    StorageSpace space = null;

                    try {
                        space = sdcardStorage.getSpace();
                    } catch (BIUException e) {
                        e.printStackTrace();
                    }

                    if (space != null) {
                        // Free space is total minus used, and getMB's result is compared with the
                        // setting times 100. Example: a setting of 5 gives a limit of 500, so a
                        // getMB result of 450 interrupts a running job with 109, while 800 resumes
                        // a pending one.
                        long available = space.mTotalSpace - space.mUsedSpace;
                        if (SpaceFormatUtil.getMB(available) <= reserveValue * 100) {
                            if (isRunning()) {
                                setMandatoryErrorCode(109);
                                interrupt();
                            }
                        } else {
                            if (OperationState.STATUS_PENDING == getHandlerStateInfo().mState) {//pending state
                                resumePendingWork();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Stores a copy, so later changes to the caller's object do not leak in. A null argument is
     * ignored.
     */
    private void setHandlerStateInfo(HandlerStateInfo stateInfo) {
        if (stateInfo != null) {
            synchronized (mHandlerStateInfo) {
                mHandlerStateInfo = stateInfo.clone();
            }
        }
    }

    /**
     * Returns a copy. Changes made to it have no effect until they are passed to
     * setHandlerStateInfo.
     */
    private HandlerStateInfo getHandlerStateInfo() {
        synchronized (mHandlerStateInfo) {
            return mHandlerStateInfo.clone();
        }
    }

    /**
     * Final state of the last finished job. It is written by mResultReceiver's final-state branch
     * and applied by updateCurrentResult.
     */
    private HandlerStateInfo mLastHandlerStateInfo;
    /**
     * With no state given and a backup target, the saved backup state for the current storage
     * replaces the shared state whenever no job runs or the last job was not a backup. A running
     * backup keeps its live state. The result then goes to a status notification if the app is in
     * the background (to the UI as well for restore) or only to the UI if it is in the foreground.
     */
    private void updateStatus(OperationType operationType, StatusCallbackType from, HandlerStateInfo stutusInfo) {

        HandlerStateInfo currentStutusInfo = (stutusInfo == null) ? getHandlerStateInfo() : stutusInfo;
        if (stutusInfo == null){
            if (OperationType.OPERATION_BACKUP == operationType) {
                if (!isRunning() || OperationType.OPERATION_BACKUP != mLastOperation) {
                    StorageType storageType = StorageService.getInstance().getCurrentStorage().getType();
                    HandlerStateInfo resumedState = PreferenceBackupStateInfo.getStorageHandlerStateInfo(mBIUApplication, storageType);
                    if (resumedState == null) {
                        resumedState = new HandlerStateInfo();
                        resumedState.mStorageType = StorageService.getInstance().getCurrentStorage().getType();
                        resumedState.mState = OperationState.STATUS_BACKUPNOW;
                        PreferenceBackupStateInfo.saveHandlerStateInfo(resumedState, mBIUApplication);//to set state to backup now
                    }
                    resumedState.mAction = OperationType.OPERATION_BACKUP;
                    currentStutusInfo = resumedState;
                    setHandlerStateInfo(currentStutusInfo);
                }
            }
        }

        if (!isAppOnForeground()) {
            showBackupNotification(currentStutusInfo);
            if (OperationType.OPERATION_RESTORE == operationType) {
                sendLastResultToUI(currentStutusInfo, from);
            }
        } else {
            sendLastResultToUI(currentStutusInfo, from);
        }
    }

    /**
     * Sends nothing if no UI receiver was ever supplied. The result code is always 0; the data is
     * the state, the last operation index and the callback type ordinal.
     */
    private void sendLastResultToUI(HandlerStateInfo status, StatusCallbackType from) {
        if (mResultListener != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable(CommonDefinitions.KEY_STATUS, status);
            bundle.putInt(CommonDefinitions.KEY_LAST_OPERATION, mLastOperation.getIndex());
            bundle.putInt(CommonDefinitions.KEY_STATUS_CALLBACK_TYPE, from.ordinal());
            mResultListener.send(0, bundle);
        }
    }

    /**
     * Builds a final result and sends it through mResultReceiver, as a job would, then applies it.
     * The mandatory code is used up in the first merge. Example: a cancel sets 107 and the job
     * throws some code X; the merge here gives 107 and STATUS_ABORTED, the receiver's merge sees
     * 99 and keeps 107, and the state stays aborted.
     */
    private void updateCurrentErrorResult(int error, int detailedError) {
        Bundle b = new Bundle();
        HandlerStateInfo sendStateInfo = getFinalErrorCodeAndState(getHandlerStateInfo(), error, detailedError);
        b.putSerializable(CommonDefinitions.KEY_STATUS, sendStateInfo);
        mResultReceiver.send(0, b);
        updateCurrentResult();
    }

    private void updateCurrentResult() {
        // 1. update status for latest operation
        // 2. send last result to UI
        // 3. resume the work if it failed because of the network and the network is available
        if (mLastHandlerStateInfo != null) {
            updateStatus(mLastHandlerStateInfo.mAction, StatusCallbackType.FromStatusChange, mLastHandlerStateInfo);
            // The state is read before it is overwritten, because the resume check needs to know
            // whether the job was still running when it ended.
            OperationState lastState = getHandlerStateInfo().mState;
            setHandlerStateInfo(mLastHandlerStateInfo);   // set last handler result.

            // check to resume handling
            if (ErrorCode.ErrorCategory.Network == ErrorCode.getErrorCategory(mLastHandlerStateInfo.mErrorCode)) {
                // Only a network-category failure of a job that was running triggers a resume, and
                // only if Wi-Fi is up or the internet is reachable without a Wi-Fi-only
                // restriction. The shared state is now the pending result, so checkAndRun admits
                // the restarted backup.
                if (OperationState.STATUS_RUNNING == lastState) {
                    if (NetworkMonitor.isWifiConnected(mBIUApplication)
                            ||(NetworkMonitor.isInternetConnected(mBIUApplication)
                                && !NetworkMonitor.isConnectOnlyWifi(mBIUApplication))) {
                        resumePendingWork();
                    }
                }
            }
        }
    }

    /**
     * Synchronized on the service, so the main thread and a worker finishing its job cannot both
     * pass the running check and start two jobs.
     */
    private synchronized boolean checkAndRun(OperationType type) {
        if (isRunning()) {
            return false;
        }
        else {
            // Clears any interrupt left over from the previous job before the new job's state
            // becomes preparing.
            mInterrupt.set(false);
            //set state info
            HandlerStateInfo state = new HandlerStateInfo();
            state.mStorageType = StorageService.getInstance().getCurrentStorage().getType();
            state.mState = OperationState.STATUS_PREPARING;
            state.mAction = type;
            setHandlerStateInfo(state);
            mLastOperation = type;
            return true;
        }
    }

    /**
     * isFromResume is true for automatic restarts, which do not raise the user backup counter.
     */
    private void backup(final boolean isFromResume) {
        if (checkAndRun(OperationType.OPERATION_BACKUP)) {
            Thread backupTaskThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    // Backup count increase...
                    if (!isFromResume) {
                        long backupCount = PreferenceFirstLaunch.getBackupCount(mBIUApplication);
                        PreferenceFirstLaunch.setBackupCount(mBIUApplication, backupCount + 1);
                    }
                    // Backup count increase finished
                    StorageType selectedStorage = StorageModel.getInstance().getSelectedStorageType();
                    ArrayList<SourceType> selectedItems = BackupSourceModel.getInstance().getSelectedItemTypes();
                    try {
                        Thread.currentThread().setName("BIU-Backup");
                        // Gives the worker thread a Looper if it has none, for code on this thread
                        // that needs Looper.myLooper().
                        if (null == Looper.myLooper()) {
                            Looper.prepare();
                        }

                        // A cancel or condition interrupt arriving before or during
                        // checkConditions ends the job here with 107 before any data moves.
                        // checkConditions receives the cached battery values.
                        if (mInterrupt.get()) {
                            throw new BIUException(107);
                        }

                        BackupJob backupJob = new BackupJob(mBIUApplication, selectedItems, selectedStorage, mResultReceiver);
                        backupJob.checkConditions(mBatteryLevel.get(), mBatteryStatus.get());

                        if (mInterrupt.get()) {
                            throw new BIUException(107);
                        }

                        // The UI is told the job is preparing, the status notification with id 4
                        // is removed, and the ongoing notification keeps the service in the
                        // foreground for the length of the job.
                        updateStatus(OperationType.OPERATION_BACKUP, StatusCallbackType.FromStatusChange, null);
                        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4);
                        startForeground(mForegroundNotificationId, getForegroundNotification(OperationType.OPERATION_BACKUP, selectedStorage));
                        // Blocks until the job ends. Its status reports reach mResultReceiver on
                        // this same thread.
                        backupJob.backup();

                        // After a normal return, this applies the final state that mResultReceiver
                        // stored.
                        updateCurrentResult();
                    } catch (BIUException e) {
                        // send event to UI

                        updateCurrentErrorResult(e.getErrorCode(), e.getDetailedErrorCode());
                        // After error 204 is reported, the current account is removed from the
                        // account manager.
                        if (e.getErrorCode() == 204) {
                            StorageService.getInstance().getAccountManager().removeCurrentAccount();
                        }
                    }
                    catch (SQLiteException exception) {
                        // SQLite failures are wrapped so they carry error codes like any other job
                        // failure.
                        BIUException e = new DatabaseException(exception);
                        updateCurrentErrorResult(e.getErrorCode(), e.getDetailedErrorCode());
                    }
                    finally {
                        // Runs on every way out of the try, so the ongoing notification is always
                        // removed.
                        stopForeground(true);
                    }

                    // An event is sent only when the final state differs from the last one sent.
                    // For example, two pending backups in a row produce one event.
                    if (getHandlerStateInfo().mState != mLastSentGAState) {
                        mLastSentGAState = getHandlerStateInfo().mState;
                        Bundle contentParamsBundle = AnalyticsEventGenerator
                                .generateDefaultEventBundle(
                                        "BackupService",
                                        "Backup " + selectedItems.toString()
                                                + " to "
                                                + selectedStorage.toString(),
                                        getHandlerStateInfo().mState.getDescription(),
                                        getHandlerStateInfo().mDetailedErrorCode);
                        NeroAnalyticsManager.getInstance().sendEvent("nero_common", contentParamsBundle);
                    }
                }
            });
            backupTaskThread.start();
        }
    }

    /**
     * A null device name is ignored without any report. The storage comes from the current
     * storage, not from the selection model used by backup.
     */
    private void restore(final String deviceName) {
        if (null == deviceName) {
            return;
        }
        if (checkAndRun(OperationType.OPERATION_RESTORE)) {
            Thread restoreThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    StorageType selectedStorage = StorageService.getInstance().getCurrentStorage().getType();
                    ArrayList<SourceType> selectedItems = RestoreSourceModel.getInstance().getSelectedItemTypes();
                    try {
                        Thread.currentThread().setName("BIU-Restore");
                        if (null == Looper.myLooper()) {
                            Looper.prepare();
                        }

                        if (mInterrupt.get()) {
                            throw new BIUException(107);
                        }

                        // Follows the same steps as backup: interrupt checks around
                        // checkConditions, status update, foreground notification, then a blocking
                        // restore.
                        RestoreJob restoreJob = new RestoreJob(mBIUApplication, selectedItems, selectedStorage, deviceName, mResultReceiver);
                        restoreJob.checkConditions(mBatteryLevel.get(), mBatteryStatus.get());

                        if (mInterrupt.get()) {
                            throw new BIUException(107);
                        }

                        updateStatus(OperationType.OPERATION_RESTORE, StatusCallbackType.FromStatusChange, null);
                        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4);
                        startForeground(mForegroundNotificationId, getForegroundNotification(OperationType.OPERATION_RESTORE, selectedStorage));
                        restoreJob.restore();

                        updateCurrentResult();
                    } catch (BIUException e) {
                        // send event to UI

                        updateCurrentErrorResult(e.getErrorCode(), e.getDetailedErrorCode());
                        // Same account removal after error 204 as in backup.
                        if (e.getErrorCode() == 204) {
                            StorageService.getInstance().getAccountManager().removeCurrentAccount();
                        }
                    }
                    catch (SQLiteException exception) {
                        BIUException e = new DatabaseException(exception);
                        updateCurrentErrorResult(e.getErrorCode(), e.getDetailedErrorCode());
                    }
                    finally {
                        stopForeground(true);
                    }

                    if (getHandlerStateInfo().mState != mLastSentGAState) {
                        mLastSentGAState = getHandlerStateInfo().mState;
                        Bundle contentParamsBundle = AnalyticsEventGenerator
                                .generateDefaultEventBundle(
                                        "BackupService",
                                        "Restore " + selectedItems.toString()
                                                + " from "
                                                + selectedStorage.toString(),
                                        getHandlerStateInfo().mState.getDescription(),
                                        getHandlerStateInfo().mDetailedErrorCode);
                        NeroAnalyticsManager.getInstance().sendEvent("nero_common", contentParamsBundle);
                    }
                }
            });
            restoreThread.start();
        }
    }

    /**
     * A null device name is ignored without any report.
     */
    private void delete(final String deviceName) {
        if (null == deviceName) {
            return;
        }
        if (checkAndRun(OperationType.OPERATION_DELETE)) {
            Thread deleteThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    StorageType selectedStorage = StorageService.getInstance().getCurrentStorage().getType();

                    try {
                        Thread.currentThread().setName("BIU-Delete");
                        if (null == Looper.myLooper()) {
                            Looper.prepare();
                        }

                        // Recorded before any check, so that mResultReceiver's delete-success
                        // branch can compare it with the device currently in use.
                        mLastDeletedDeviceName = deviceName;
                        if (mInterrupt.get()) {
                            throw new BIUException(107);
                        }

                        // Follows the same steps as backup: interrupt checks around
                        // checkConditions, status update, foreground notification, then a blocking
                        // delete.
                        DeletionJob deletionJob = new DeletionJob(mBIUApplication, selectedStorage, mLastDeletedDeviceName, mResultReceiver);
                        deletionJob.checkConditions(mBatteryLevel.get(), mBatteryStatus.get());

                        if (mInterrupt.get()) {
                            throw new BIUException(107);
                        }

                        updateStatus(OperationType.OPERATION_DELETE, StatusCallbackType.FromStatusChange, null);
                        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(4);
                        startForeground(mForegroundNotificationId, getForegroundNotification(OperationType.OPERATION_DELETE, selectedStorage));
                        deletionJob.delete();

                        updateCurrentResult();
                    } catch (BIUException e) {
                        // send event to UI

                        updateCurrentErrorResult(e.getErrorCode(), e.getDetailedErrorCode());
                        if (e.getErrorCode() == 204) {
                            StorageService.getInstance().getAccountManager().removeCurrentAccount();
                        }
                    }
                    catch (SQLiteException exception) {
                        BIUException e = new DatabaseException(exception);
                        updateCurrentErrorResult(e.getErrorCode(), e.getDetailedErrorCode());
                    }
                    finally {
                        stopForeground(true);
                    }

                    if (getHandlerStateInfo().mState != mLastSentGAState) {
                        mLastSentGAState = getHandlerStateInfo().mState;
                        Bundle contentParamsBundle = AnalyticsEventGenerator
                                .generateDefaultEventBundle(
                                        "BackupService",
                                        "Delete from "
                                                + selectedStorage.toString(),
                                        getHandlerStateInfo().mState.getDescription(),
                                        getHandlerStateInfo().mDetailedErrorCode);
                        NeroAnalyticsManager.getInstance().sendEvent("nero_common", contentParamsBundle);
                    }
                }
            });
            deleteThread.start();
        }
    }

    /**
     * Job types get a titled notification with an indeterminate bar that opens the matching screen
     * once. Any other type, such as the query helper, gets an auto-cancelling notification that
     * broadcasts a status query to GlobalReceiver. A null storage type gives an empty storage
     * name.
     */
    private Notification getForegroundNotification(OperationType type, StorageType storageType) {
        PendingIntent pendingIntentContent = null;
        String ticker = "";
        Intent intentStartApp = null;
        String storageName = getStorageName(storageType);

        switch (type) {
        case OPERATION_BACKUP:
            ticker = String.format(getString(R.string.backing_is_running), storageName);
            intentStartApp = new Intent(mBIUApplication, MainActivityWithoutSlide.class);
            break;
        case OPERATION_RESTORE:
            ticker = String.format(getString(R.string.restoring_is_running), storageName);
            intentStartApp = new Intent(mBIUApplication, RestoreBackupActivity.class);
            break;
        case OPERATION_DELETE:
            ticker = getString(R.string.deleting_is_running);
            intentStartApp = new Intent(mBIUApplication, DeleteBackupActivity.class);
            break;
        default:
            ticker = getString(R.string.notification_summary);
            intentStartApp = new Intent(mBIUApplication, GlobalReceiver.class);
            intentStartApp.setAction("com.obtazo.android.biu.OPERATION_QUERY_STATUS");
            break;
        }

        // Build notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mBIUApplication, "nero_biu_notification_channel")
                .setSmallIcon(R.drawable.notification_biu)
                .setTicker(ticker)
                .setContentTitle(ticker)
                .setWhen(System.currentTimeMillis());
        switch (type) {
            case OPERATION_BACKUP:
            case OPERATION_RESTORE:
            case OPERATION_DELETE:
                builder.setContentText(getString(R.string.tab_to_view_details));
                builder.setProgress(0, 0, true);
                // FLAG_ONE_SHOT lets the content intent fire only once.
                pendingIntentContent = PendingIntent.getActivity(mBIUApplication
                        , 0, intentStartApp, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                break;
            default:
                // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching broadcast
                // PendingIntent and replaces its extras.
                pendingIntentContent = PendingIntent.getBroadcast(mBIUApplication
                        , 0, intentStartApp, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setAutoCancel(true);
                break;
        }
        builder.setContentIntent(pendingIntentContent);

        CommonUtility.setBIUNotificationChannel((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        Notification notification = builder.build();
        return notification;
    }

    /**
     * At most one counter of each kind runs; a request while one is active is ignored, together
     * with its receiver. A finishing thread clears the field only if it still holds its own job,
     * so a job that was cancelled and replaced does not clear the new one. Cancel interrupts and
     * clears both kinds.
     */
    private void count(OperationType action, final ResultReceiver resultReceiver, final String deviceName) {
        switch (action) {
            case OPERATION_BACKUP:
                if (mBackupCounterJob == null) {
                    // generate backup counter job object
                    ArrayList<SourceType> sourceTypes = SourceType.getAllSourceTypes();
                    StorageType type = StorageService.getInstance().getCurrentStorage().getType();
                    mBackupCounterJob = new BackupCounterJob(mBIUApplication, sourceTypes, type, resultReceiver);
                    final BackupCounterJob backupCounterJob = mBackupCounterJob;

                    Thread counterThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (null == Looper.myLooper()) {
                                Looper.prepare();
                            }
                            // A backup count runs outside any try block, while a restore count
                            // catches and prints BIUException.
                            backupCounterJob.Count();
                            if (mBackupCounterJob == backupCounterJob) {
                                mBackupCounterJob = null;
                            }
                        }
                    });
                    counterThread.start();

                }
                break;
            case OPERATION_RESTORE:
                if (mRestoreCounterJob == null) {
                    // generate restore counter job object
                    ArrayList<SourceType> sourceTypes = SourceType.getAllSourceTypes();
                    StorageType type = StorageService.getInstance().getCurrentStorage().getType();
                    mRestoreCounterJob = new RestoreCounterJob(mBIUApplication, sourceTypes, type, deviceName, resultReceiver);
                    final RestoreCounterJob restoreCounterJob = mRestoreCounterJob;

                    Thread counterThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (null == Looper.myLooper()) {
                                Looper.prepare();
                            }
                            try {
                                restoreCounterJob.Count();
                            } catch (BIUException e) {
                                e.printStackTrace();
                            }
                            if (mRestoreCounterJob == restoreCounterJob) {
                                mRestoreCounterJob = null;
                            }
                        }
                    });
                    counterThread.start();
                }
                break;
            case OPERATION_CANCEL:
                if (mBackupCounterJob != null) {
                    mBackupCounterJob.interrupt();
                    mBackupCounterJob = null;
                }
                if (mRestoreCounterJob != null) {
                    mRestoreCounterJob.interrupt();
                    mRestoreCounterJob = null;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Changes info in place. A pending mandatory code, anything but 99, replaces the reported
     * code, and the detailed code is always taken from the argument. Example: the battery check
     * sets 101, the interrupted worker throws 107, the result is 101 and STATUS_PENDING, so a
     * later battery or charger event can resume it. 107 and 202 give STATUS_ABORTED, 0 keeps the
     * current state, and any other code gives STATUS_PENDING.
     */
    private HandlerStateInfo getFinalErrorCodeAndState(HandlerStateInfo info, int errorCode, int detailedErrorCode) {
        if (info == null) {
            return null;
        }
        // a pending mandatory error code overrides the reported one
        int finalErrorCode = getAndResetMandatoryErrorCode();
        if (finalErrorCode != 99) {
            info.mErrorCode = finalErrorCode;
        }
        else {
            info.mErrorCode = errorCode;
        }
        info.mDetailedErrorCode = detailedErrorCode;

        switch(info.mErrorCode) {
        case 107: // canceled, just abort
        case 202:
            info.mState = OperationState.STATUS_ABORTED;
            break;
        case 0: // success
            break;
        default:
            info.mState = OperationState.STATUS_PENDING;
            break;
        }
        return info;
    }

    /**
     * True only if a process named exactly like the package has foreground importance. A null
     * process list counts as background.
     */
    private boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) mBIUApplication
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = mBIUApplication.getPackageName();
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        if (appProcesses == null) {
            return false;
        }

        for (RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated
            // with.
            if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * A later call overwrites an earlier code that was never consumed.
     */
    private void setMandatoryErrorCode(int errorCode) {
        synchronized (mMandatoryErrorCodeLock) {
            mMandatoryErrorCode = errorCode;
        }
    }

    /**
     * Read and reset under one lock, so each mandatory code reaches only one merged result.
     */
    private int getAndResetMandatoryErrorCode() {
        synchronized (mMandatoryErrorCodeLock) {
            int errorCode = mMandatoryErrorCode;
            mMandatoryErrorCode = 99;
            return errorCode;
        }
    }

    /**
     * Checks a copy of the state: preparing or running counts as running.
     */
    private boolean isRunning() {
        OperationState state = getHandlerStateInfo().mState;
        return (OperationState.STATUS_PREPARING == state || OperationState.STATUS_RUNNING == state);
    }

    /**
     * Storage cancellation runs on its own thread so callers on the main thread do not wait. The
     * flag is only seen at the job's two checkpoints; a job already inside its transfer relies on
     * cancelAllOperations.
     */
    public void interrupt() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                StorageService.getInstance().cancelAllOperations();
            }
        }).start();
        mInterrupt.set(true);
    }

    /**
     * Does nothing when notifications are off, for a null state, or while running. The title
     * depends on the last operation and the text on the final state. A pending state whose error
     * code matches the last pending notification is skipped. Each post uses id 4 and replaces the
     * previous one.
     */
    private void showBackupNotification(HandlerStateInfo info) {
        if (mBIUApplication.getSettings().isEnableNotification()) {
            if (info == null || OperationState.STATUS_RUNNING == info.mState) {
                return;
            }
            String title = "";
            String text = "";
            Intent intent = null;
            String storageName = getStorageName(StorageService.getInstance().getCurrentStorage().getType());
            switch (mLastOperation) {
            case OPERATION_BACKUP:
                title = String.format(getString(R.string.backing_is_running), storageName);
                intent = new Intent(getApplicationContext(), MainActivityWithoutSlide.class);
                break;
            case OPERATION_RESTORE:
                title = String.format(getString(R.string.restoring_is_running), storageName);
                intent = new Intent(getApplicationContext(), RestoreBackupActivity.class);
                break;
            case OPERATION_DELETE:
                title = getString(R.string.deleting_is_running);
                intent = new Intent(getApplicationContext(), DeleteBackupActivity.class);
                text = getString(R.string.tab_to_view_details);
                break;
            default:
                return;
            }
            switch (info.mState) {
            case STATUS_ABORTED: // cancelled by user
                text = getLastCancelString();
                break;
            case STATUS_SUCCESS: // success
                text = getLastSuccessString();
                break;
            case STATUS_PENDING: // failed
                if (info.mErrorCode == mLastNotificationErrorID) {
                    return;
                }
                mLastNotificationErrorID = info.mErrorCode;
                text = getLastFailString();
                break;
            default:
                break;
            }
            TimeSchedulerReceiver.showNotification(getApplicationContext(), R.drawable.notification_biu, title, title,
                    text, 4, 0, intent);
        }
    }

    /**
     * Returns an empty string for any operation other than backup, restore or delete; the two
     * methods below follow the same pattern.
     */
    public String getLastSuccessString() {
        switch (mLastOperation) {
        case OPERATION_BACKUP:
            return getString(R.string.last_backup_success);
        case OPERATION_RESTORE:
            return getString(R.string.last_restore_success);
        case OPERATION_DELETE:
            return getString(R.string.last_delete_success);
        default:
            return "";
        }
    }

    public String getLastCancelString() {
        switch (mLastOperation) {
        case OPERATION_BACKUP:
            return getString(R.string.last_backup_cancelled);
        case OPERATION_RESTORE:
            return getString(R.string.last_restore_cancelled);
        case OPERATION_DELETE:
            return getString(R.string.last_delete_cancelled);
        default:
            return "";
        }
    }

    public String getLastFailString() {
        switch (mLastOperation) {
        case OPERATION_BACKUP:
            return getString(R.string.last_backup_failed);
        case OPERATION_RESTORE:
            return getString(R.string.last_restore_failed);
        case OPERATION_DELETE:
            return getString(R.string.last_delete_failed);
        default:
            return "";
        }
    }

    /**
     * Only backup work is restarted automatically. checkAndRun still refuses if another job is
     * running, and pending restores or deletes wait for the user.
     */
    private void resumePendingWork() {
        switch (mLastOperation) {
        case OPERATION_BACKUP:
            backup(true);
            break;
        case OPERATION_RESTORE:
        case OPERATION_DELETE:
        default:
            break;
        }
    }

    /**
     * Get string of storage device name by storage class type.
     * @param type - storage class type
     * @return localized storage name, or the type description for other types
     */
    public String getStorageName(StorageType type) {
        String storageName = "";
        // A null type gives an empty string, as for the helper notification in onStartCommand.
        if (type == null) {
            return storageName;
        }
        storageName = type.getDescription();
        switch(type) {
        case SDCARD:
            storageName = getString(R.string.local_storage);
            break;
        case PC:
            storageName = getString(R.string.pc);
            break;
        case CLOUD_POGO:
            storageName = getString(R.string.cloud);
            break;
        default:
            break;
        }
        return storageName;
    }

}
