/*
 * Drives a restore from the circle screen: it keeps its own clones of the restore source items,
 * stores the chosen model name in the "restore" shared preferences, and tells mBackupCore to start
 * or cancel while mStateModel tracks the UI state. When a Message source is selected on a
 * telephony device, every restore after the first one in this fragment instance first asks the
 * user to make this app the default SMS app, using request code 4000. After a restore ends as
 * success, pending or aborted while this app is still the default, the user is offered a way to
 * give the SMS role back to the app named in the launching intent, using request code 3000 or a
 * result activity. Dialogs are built lazily, kept in fields and reused.
 */
package com.obtazo.android.biu.ui.backup.fragment;

import static android.content.pm.PackageManager.FEATURE_TELEPHONY;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.common.ToastEx;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationType;
import com.obtazo.android.biu.core.backupcore.listeners.HandlerStateInfo;
import com.obtazo.android.biu.core.backupcore.service.BackupService;
import com.obtazo.android.biu.ui.backup.activity.RestoreBackupActivity;
import com.obtazo.android.biu.ui.backup.activity.RestoreDialogActivity.BIUToDefaultSMSAppWhenFailedActivity;
import com.obtazo.android.biu.ui.backup.activity.RestoreDialogActivity.BIUToDefaultSMSAppWhenSuccessActivity;
import com.obtazo.android.biu.ui.backup.activity.RestoreSelectDeviceActivity;
import com.obtazo.android.biu.ui.backup.activity.setting.SettingsActivity;
import com.obtazo.android.biu.ui.backup.model.RestoreSourceModel;
import com.obtazo.android.biu.ui.backup.model.SourceItem;
import com.obtazo.android.biu.ui.backup.model.SourceType;
import com.obtazo.android.biu.ui.backup.model.StorageItem;
import com.obtazo.android.biu.ui.backup.model.StorageModel;
import com.obtazo.android.biu.ui.backup.view.Dialog;

import java.util.ArrayList;
import java.util.List;

public class RestoreFragment extends CircleFragment {

    public static final String KEY_START_INTENT_NAME = "StartIntent";

    /**
     * Intent extra flag checked by onCreate and onNewIntent; JumpToStartRestore sets it to true.
     */
    public static final String KEY_START_RESTORE = "StartRestore";

    /**
     * Intent extra key for the model name. Its value matches the "Model" key used in the "restore"
     * preferences.
     */
    public static final String MODEL = "Model";

    public static final String RESTORE_PARAMS = "Restore_Params";

    public static final String TARGET_TYPE = "TargetType";

    public static final String TARGET_ITEMS = "Items";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds in one day, which fits in int range before
     * widening to long.
     */
    public static final long MS_IN_DAY = 24 * 60 * 60 * 1000;

    /**
     * startRestore reloads this from the "restore" preferences on each call, so the stored
     * preference is what the restore actually uses.
     */
    private String mModelName;

    private Interpolator mInterpolator;

    /**
     * Makes the first restore with messages selected skip the default-SMS dialog. It becomes false
     * after that first start and stays false for this instance.
     */
    private boolean isFirstTimeRestore = true;

    private Dialog mCancelRestoreDialog;

    private Dialog mSwitchBIUToDefaultSMSAppWhenSuccessDialog = null;

    private Dialog mSwitchBIUToDefaultSMSAppWhenFailedDialog = null;

    private Dialog mSwitchBIUToDefaultSMSAppDialog = null;

    private Dialog mSwitchDefaultSMSAppToBIUDialog = null;

    /**
     * Written only when the switch-to-this-app dialog's OK button is pressed.
     */
    private String myPackageName = null;

    private String mDefaultSmsAppName = null;

    /**
     * Holds the default SMS package read at the moment OK is pressed in the switch-to-this-app
     * dialog.
     */
    private String mCurrentSmsAppNameName = null;

    /**
     * Spins the circle button through a full turn from 359 down to 0 degrees around its own
     * center, so it turns counter-clockwise. Each turn takes 3000 ms at constant speed, and it
     * repeats without end.
     */
    @Override
    protected void initAnimation() {
        mRotateAnimation = new RotateAnimation(359, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setRepeatMode(Animation.RESTART);
        mRotateAnimation.setDuration(3000);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        if (this.mInterpolator == null) {
            this.mInterpolator = new LinearInterpolator();
        }
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mRotateAnimation.startNow();
        mIsAnimationStart = true;
    }

    /**
     * Stores the activity_main layout id and the given title in the fragment arguments under the
     * keys "layout" and "title".
     */
    public static RestoreFragment newInstance(String title) {
        RestoreFragment fragment = new RestoreFragment();
        Bundle bundle = new Bundle(2);
        bundle.putInt("layout", R.layout.activity_main);
        bundle.putString("title", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Later code works on this fragment's own list of cloned items rather than the shared
        // model's list. isMessageSourceSelected checks this list.
        mSourceItems = new ArrayList<SourceItem>();
        // The retained fragment keeps isFirstTimeRestore, the model name and the cached SMS dialogs
        // across configuration changes.
        setRetainInstance(true);
        List<SourceItem> sourceItems = RestoreSourceModel.getInstance().getItems();
        for (SourceItem item : sourceItems) {
            SourceItem newItem = item.clone();
            mSourceItems.add(newItem);
        }
        Intent intent = mParentActivity.getIntent();
        mStateModel = mApplication.getRestoreStateModel();
        if (null != intent && null != intent.getExtras()) {
            Bundle bundle = intent.getExtras();
            // Only a launch that has KEY_START_RESTORE set to true starts a restore here. Any
            // other launch just shows the screen.
            if (bundle != null && bundle.getBoolean(KEY_START_RESTORE)) {
                mModelName = intent.getExtras().getString(MODEL);
                // The name is saved before startRestore because startRestore reads it back from
                // these preferences instead of from the field.
                SharedPreferences.Editor e = mParentActivity.getSharedPreferences("restore", Context.MODE_PRIVATE)
                        .edit();
                e.putString("Model", mModelName);
                e.commit();
                startRestore();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the core for the current restore status. showExtraStateUI accepts both query
        // callbacks and status-change callbacks.
        mBackupCore.queryRestoreStatus();
        mOp = OperationType.OPERATION_RESTORE.getIndex();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        // The dialog is tied to the parent activity, so it is dismissed and cleared here. The next
        // call to showCancelRestoreDialog then builds a new one for the current activity.
        if (mCancelRestoreDialog != null) {
            mCancelRestoreDialog.dismiss();
            mCancelRestoreDialog = null;
        }
        super.onDetach();
    }

    @Override
    protected void initContent() {
        super.initContent();
        mTextBackup.setText(getStringSafely(R.string.restore_now));
        mBtnBackup.setDrawingCacheEnabled(true);
        mBtnBackup.setAnimation(mRotateAnimation);
        // The package that held the SMS role before, passed by the launching activity. If it is
        // null or empty, returnDefaultSmsApp does nothing.
        mDefaultSmsAppName = getActivity().getIntent().getStringExtra("defaultSmsApp");
    }

    /**
     * Unlike onCreate, this ignores any MODEL extra in the new intent and reuses the name already
     * stored in the "restore" preferences.
     */
    public void onNewIntent(Intent intent) {
        if (null != intent && null != intent.getExtras()) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.getBoolean(KEY_START_RESTORE)) {
                mModelName = mParentActivity.getSharedPreferences("restore", Context.MODE_PRIVATE)
                        .getString("Model", "");
                startRestore();
            }
        }
    }

    /**
     * Both branches check which package is the default SMS app now, not resultCode. If the user
     * declined the role change, nothing happens for 4000.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String packname = this.getActivity().getPackageName();
        String def = Telephony.Sms.getDefaultSmsPackage(this.getActivity().getApplicationContext());
        // 4000 is the request made by the switch-to-this-app dialog. The restore starts only if
        // this app actually became the default.
        if (requestCode == 4000) {
            if (packname.equals(def)) {
                mStateModel.updateUIState(OperationState.STATUS_START, 0, OperationType.OPERATION_RESTORE);
                mBackupCore.startRestore(mModelName);
            }
        } else if (requestCode == 3000) {
            if (packname.equals(def)) {
                showSwitchBIUToDefaultSMSAppDialog();
            }
        }
    }

    /**
     * Acts only on status-change or query callbacks, and only while this app is still the default
     * SMS app. ABORTED shows the in-place switch-back dialog. SUCCESS opens the success activity.
     * PENDING opens the failed activity, because it passes false.
     */
    @Override
    public void showExtraStateUI(HandlerStateInfo stateInfo) {
        if (stateInfo != null && (stateInfo.mInfoFrom == BackupService.StatusCallbackType.FromStatusChange.ordinal() || stateInfo.mInfoFrom == BackupService.StatusCallbackType.FromQuery.ordinal())) {
            if (stateInfo.mState == OperationState.STATUS_SUCCESS || stateInfo.mState == OperationState.STATUS_PENDING || stateInfo.mState == OperationState.STATUS_ABORTED) {
                String packname = getActivity().getPackageName();
                String def = Telephony.Sms.getDefaultSmsPackage(getActivity().getApplicationContext());
                if (packname.equals(def)) {
                    if (stateInfo.mState == OperationState.STATUS_ABORTED) {
                        showSwitchBIUToDefaultSMSAppDialog();
                    } else if (stateInfo.mState == OperationState.STATUS_SUCCESS) {
                        showSwitchBIUToDefaultSMSAppDialogOnResult(true);
                    } else if (stateInfo.mState == OperationState.STATUS_PENDING) {
                        showSwitchBIUToDefaultSMSAppDialogOnResult(false);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The checks run in order. A running restore asks to cancel. STATUS_STOP means a cancel is
        // already under way, so only a toast is shown. If nothing is selected in the shared
        // RestoreSourceModel, the user is sent to pick a device. Otherwise the restore starts.
        switch (view.getId()) {
            case R.id.circle:
                if (mStateModel.isRunning()) {
                    // show alert dialog for cancel
                    showCancelRestoreDialog();
                } else if (mStateModel.getState() == OperationState.STATUS_STOP) {
                    ToastEx.show(mParentActivity, R.string.restore_cancelling);
                } else if (RestoreSourceModel.getInstance().getSelectedItems().size() == 0) {
                    Intent intent = new Intent(mParentActivity, RestoreSelectDeviceActivity.class);
                    intent.putExtra("fromCircle", true);
                    startActivity(intent);
                } else {
                    startRestore();
                }
                break;
        }
    }

    /**
     * Mirrors the click handling for running and stopping restores. When idle, it returns to
     * SettingsActivity and finishes this screen.
     */
    public void onBackPressed() {
        if (mStateModel.isRunning()) {
            // show alert dialog for cancel
            showCancelRestoreDialog();
        } else if (mStateModel.getState() == OperationState.STATUS_STOP) {
            ToastEx.show(mParentActivity, R.string.restore_cancelling);
        } else {
            // Go to main settings page
            Intent intentHome = new Intent(mParentActivity, SettingsActivity.class);
            // CLEAR_TOP together with SINGLE_TOP removes the activities above an existing
            // SettingsActivity and hands it the intent, so no second copy is created.
            intentHome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentHome.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intentHome);
            finish();
        }
    }

    /**
     * Forwards the caller's MODEL extra and sets KEY_START_RESTORE, so the restore screen's
     * onCreate or onNewIntent path starts restoring.
     */
    public static void JumpToStartRestore(Activity activity) {
        Intent intent = new Intent(activity, RestoreBackupActivity.class);
        intent.putExtra(KEY_START_RESTORE, true);
        intent.putExtra(MODEL, activity.getIntent().getStringExtra(MODEL));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Asks the system to give the SMS role back to mDefaultSmsAppName, but only if a name is known
     * and this app is the current default. The outcome arrives in onActivityResult as request
     * 3000.
     */
    private void returnDefaultSmsApp() {
        if (!TextUtils.isEmpty(mDefaultSmsAppName)) {
            String packname = this.getActivity().getPackageName();
            String def = Telephony.Sms.getDefaultSmsPackage(this.getActivity().getApplicationContext());
            if (packname.equals(def)) {
                final String action = "android.provider.Telephony.ACTION_CHANGE_DEFAULT";
                Intent intent = new Intent(action);
                intent.putExtra("package", mDefaultSmsAppName);
                startActivityForResult(intent, 3000);
            }
        }

    }

    /**
     * popup dialog to alert user to cancel the restore.
     */
    private void showCancelRestoreDialog() {
        if (mCancelRestoreDialog == null) {
            mCancelRestoreDialog = new Dialog(mParentActivity);
        }
        mCancelRestoreDialog.setMessage(getStringSafely(R.string.cancel_restore));
        mCancelRestoreDialog.setCanceledOnTouchOutside(false);
        // Both listeners are set again on every show, including when the dialog is reused.
        mCancelRestoreDialog.setOkButton(getStringSafely(R.string.yes),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // STATUS_STOP is set before cancelRestore, so clicks and back presses made
                        // during the cancel show the "cancelling" toast instead of another dialog.
                        mStateModel.updateUIState(OperationState.STATUS_STOP, 0, OperationType.OPERATION_RESTORE);
                        mBackupCore.cancelRestore();
                        mCancelRestoreDialog.dismiss();
                    }
                }

        );
        mCancelRestoreDialog.setCancelButton(getStringSafely(R.string.no),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mCancelRestoreDialog.dismiss();
                    }
                }

        );
        mCancelRestoreDialog.show();
    }


    /**
     * Uses the same guard as startRestore: a Message source must be selected and the device must
     * have telephony. true opens the success screen and false opens the failed screen, and both
     * get the previous default app under "DefaultSmsAppName".
     */
    private void showSwitchBIUToDefaultSMSAppDialogOnResult(boolean result) {
        if (isMessageSourceSelected(mSourceItems) && getActivity().getPackageManager().hasSystemFeature(FEATURE_TELEPHONY)) {
            if (result) {
                Intent intent = new Intent(mParentActivity, BIUToDefaultSMSAppWhenSuccessActivity.class);
                intent.putExtra("DefaultSmsAppName", mDefaultSmsAppName);
                // NEW_TASK is set on the intent before the result activity is started.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(mParentActivity, BIUToDefaultSMSAppWhenFailedActivity.class);
                intent.putExtra("DefaultSmsAppName", mDefaultSmsAppName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    /*
     * Displays the dialog asking to switch the default SMS app back.
     * The dialog is created once and reused.
     */
    private void showSwitchBIUToDefaultSMSAppDialog() {
        if (mSwitchBIUToDefaultSMSAppDialog == null ){
            mSwitchBIUToDefaultSMSAppDialog = new Dialog(getActivity());
            // It cannot be cancelled, so the dialog closes only through OK, and OK always tries to
            // switch the SMS role back.
            mSwitchBIUToDefaultSMSAppDialog.setCancelable(false);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_sms, null);
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(R.string.warning_title);
            TextView msg = (TextView) view.findViewById(R.id.msg);
            msg.setText(R.string.switch_to_default_alert);
            mSwitchBIUToDefaultSMSAppDialog.setView(view);
            mSwitchBIUToDefaultSMSAppDialog.setOkButton(getStringSafely(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSwitchBIUToDefaultSMSAppDialog.dismiss();
                    returnDefaultSmsApp();
                }
            });
        }
        mSwitchBIUToDefaultSMSAppDialog.show();
    }

    /**
     * Built once and cached like the other dialogs. OK reads the default SMS package at click
     * time. If this app is not the default, it requests the role with code 4000 and the restore
     * continues in onActivityResult. If it already is the default, the restore starts at once.
     * Cancel only closes the dialog, so no restore starts.
     */
    private void showSwitchDefaultSMSAppToBIUDialog() {
        if (mSwitchDefaultSMSAppToBIUDialog == null) {
            mSwitchDefaultSMSAppToBIUDialog = new Dialog(getActivity());
            mSwitchDefaultSMSAppToBIUDialog.setCancelable(false);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_sms, null);
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(R.string.warning_title);
            String app_name = getResources().getString(R.string.app_name);
            // The alert text is a format string filled in with the app's own name.
            String message = String.format(getResources().getString(R.string.switch_to_biu_alert), app_name);
            TextView msg = (TextView) view.findViewById(R.id.msg);
            msg.setText(message);
            mSwitchDefaultSMSAppToBIUDialog.setView(view);
            mSwitchDefaultSMSAppToBIUDialog.setOkButton(getStringSafely(R.string.ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSwitchDefaultSMSAppToBIUDialog.dismiss();
                    myPackageName = getActivity().getPackageName();
                    mCurrentSmsAppNameName  = Telephony.Sms.getDefaultSmsPackage(getActivity().getApplicationContext());

                    if(! myPackageName.equals(mCurrentSmsAppNameName)) {
                        final String action = "android.provider.Telephony.ACTION_CHANGE_DEFAULT";
                        Intent intent = new Intent(action);
                        intent.putExtra("package", myPackageName);
                        startActivityForResult(intent, 4000);
                    } else {
                        mStateModel.updateUIState(OperationState.STATUS_START, 0, OperationType.OPERATION_RESTORE);
                        mBackupCore.startRestore(mModelName);
                    }
                }
            });
            mSwitchDefaultSMSAppToBIUDialog.setCancelButton(getStringSafely(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSwitchDefaultSMSAppToBIUDialog.dismiss();
                }
            });
        }
        mSwitchDefaultSMSAppToBIUDialog.show();
    }

    /**
     * The model name is null if nothing was ever stored. Example: with a Message source selected
     * on a phone, the first call sets isFirstTimeRestore to false and starts directly, while the
     * second call only shows the switch dialog and returns. Without a Message source, or without
     * telephony, every call starts directly and the flag stays unchanged.
     */
    private void startRestore() {
        mModelName = mParentActivity.getSharedPreferences("restore", Context.MODE_PRIVATE).getString("Model", null);
        if (isMessageSourceSelected(mSourceItems) && getActivity().getPackageManager().hasSystemFeature(FEATURE_TELEPHONY)) {
            if (!isFirstTimeRestore) {
                showSwitchDefaultSMSAppToBIUDialog();
                return;
            } else {
                isFirstTimeRestore = false;
            }
        }
        mStateModel.updateUIState(OperationState.STATUS_START, 0, OperationType.OPERATION_RESTORE);
        mBackupCore.startRestore(mModelName);
    }

    /**
     * Returns true as soon as one item is both selected and of type Message. A null or empty list
     * gives false.
     */
    private boolean isMessageSourceSelected(List<SourceItem> sourceItems) {
        if (sourceItems != null && sourceItems.size() != 0) {
            for (SourceItem item : sourceItems) {
                if (item.getSelected() && item.getType() == SourceType.Message) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Update the storage item UI info
     */
    @Override
    protected void refreshStorageItem() {
        // Leaves the text unchanged when the view is absent or no storage item is selected.
        if (mRestoreTargetText != null) {
            StorageItem item = StorageModel.getInstance().getSelectedItem();
            if (item != null) {
                mRestoreTargetText.setText(String.format(getStringSafely(R.string.restore_to_target), item.getName()));
            }
        }

    }
}
