/*
 * Lets the user pick a device whose backup is on the selected storage and delete it. When the
 * storage is not accessible, initContent opens a PC connection or sign-in screen for a result;
 * otherwise it asks DeviceModel for the device list, which comes back through onDeviceChanged.
 * Confirming in the dialog starts the deletion through BackupCore, and progress returns through
 * OnViewModelUpdated from the shared deletion state model, which is attached in onResume and
 * detached in onPause. setControlsStatus turns each DeviceUIState into a layout, and home and back
 * are refused while the model reports a running deletion.
 */
package com.obtazo.android.biu.ui.backup.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.ToastEx;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.ErrorStrings;
import com.obtazo.android.biu.core.backupcore.BackupCore;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationType;
import com.obtazo.android.biu.core.backupcore.listeners.HandlerStateInfo;
import com.obtazo.android.biu.ui.backup.activity.account.SignInActivity;
import com.obtazo.android.biu.ui.backup.activity.pconnection.PCConnectionActivity;
import com.obtazo.android.biu.ui.backup.listeners.OnDeviceChangeListener;
import com.obtazo.android.biu.ui.backup.listeners.OnViewModelUpdatedListener;
import com.obtazo.android.biu.ui.backup.model.DeviceItem;
import com.obtazo.android.biu.ui.backup.model.DeviceModel;
import com.obtazo.android.biu.ui.backup.model.StateItemBase;
import com.obtazo.android.biu.ui.backup.model.StateModelBase;
import com.obtazo.android.biu.ui.backup.model.StorageModel;
import com.obtazo.android.biu.ui.backup.view.Dialog;
import com.obtazo.android.biu.ui.backup.view.SelectDeviceListView;

import java.util.ArrayList;

public class DeleteBackupActivity extends ActivityWithTitleBar implements OnDeviceChangeListener, OnViewModelUpdatedListener {

	/**
	 * onActivityResult accepts either request code, and both lead to the same device re-query.
	 */
	private final int REQUEST_CODE_SIGNIN_CLOUD = 1;
	private final int REQUEST_CODE_SIGNIN_PC = 2;

	// Control
	private RelativeLayout mSelectDeviceLayout;
	private LinearLayout mSearchDeviceProgressLayout;
	private TextView mSearchDeviceProgressText;
	private ListView mListView;
	private LinearLayout mBlankLayout;
	private Button mButtonDelete;
	private RelativeLayout mDeletingLayout;
	private TextView mTextDeviceName;
	private RelativeLayout mDeleteResultLayout;
	private TextView mTextResult;
	private Button mButtonDone;

	/**
	 * Screen phases that setControlsStatus turns into layouts: the search outcomes come from
	 * onDeviceChanged, the start from the confirm dialog, and success or failure from
	 * OnViewModelUpdated.
	 */
	private enum DeviceUIState {
		DEVICE_SEARCH_UNKNOWN, 
		DEVICE_SEARCH_NOTEXIST, 
		DEVICE_SEARCH_EXIST, 
		DEVICE_SEARCH_EXCEPTION, 
		DEVICE_DELETE_START,
		DEVICE_DELETE_SUCCESS,
		DEVICE_DELETE_FAIL,
	};

	// ConfirmDeletionDialog
	private Dialog mConfirmDeletionDialog;

	// Items
	private ArrayList<DeviceItem> mDeviceList;
	private SelectDeviceListView mSelectDeviceListView;

	/**
	 * Deletion state model taken from the application object in onCreate; its isRunning result
	 * decides whether home, back and the delete button may leave or cancel.
	 */
	private StateModelBase mDeleteViewModel;

	// Functionality
	private BackupCore mBackupCore;
	
	/**
	 * Stays true until the user confirms a deletion, so onResume only asks BackupCore for the
	 * delete status once a deletion has been started from this instance.
	 */
	private boolean mIsInitState;

	@Override
	protected void initTitle() {
		super.initTitle();
		if (mActionBar != null) {
			mActionBar.setTitle(R.string.delete_title);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDeleteViewModel = mApplication.getDeletionStateModel();
		mBackupCore = BackupCore.getInstance();
		mIsInitState = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Detaches this activity from the model so no UI updates are pushed while paused; onResume
		// attaches it again.
		mDeleteViewModel.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mDeleteViewModel.onResume(this);
		// The first resume after onCreate skips the query; later resumes after a confirmed
		// deletion refresh the status so OnViewModelUpdated can set the result layout.
		if(!mIsInitState) {
			mBackupCore.queryDeleteStatus();
		}
	}
	
	@Override
	protected int getContentView() {
		return R.layout.activity_delete_backup;
	}

	@Override
	protected void initContent() {
		setupControls();

		// If the storage is not accessible, the device search waits for the launched screen to
		// return through onActivityResult instead of running here.
		boolean accessible = StorageModel.getInstance().getSelectedStorage().isAccessible();
		if (!accessible) {
			askStorageAccessable();
		}
		if(accessible){
			DeviceModel.getDevices(this, StorageModel.getInstance().getSelectedStorage().getType(), this);
		}

		// Shows the searching layout until onDeviceChanged replaces it with one of the search
		// outcomes.
		setControlsStatus(DeviceUIState.DEVICE_SEARCH_UNKNOWN);
	}



	private void setupControls() {
		mSelectDeviceLayout = (RelativeLayout) findViewById(R.id.delete_select_target_layout);
		mSearchDeviceProgressLayout = (LinearLayout) findViewById(R.id.refresh);
		mSearchDeviceProgressText = (TextView) findViewById(R.id.looking);
		mListView = (ListView) findViewById(R.id.listView);
		mBlankLayout = (LinearLayout) findViewById(R.id.nobackup);
		mButtonDelete = (Button) findViewById(R.id.btnDelete);
		mButtonDelete.setOnClickListener(this);

		mDeletingLayout = (RelativeLayout) findViewById(R.id.deleting_layout);
		mTextDeviceName = (TextView) findViewById(R.id.delete_which_target);
		mDeleteResultLayout = (RelativeLayout) findViewById(R.id.delete_result_layout);
		mTextResult = (TextView) findViewById(R.id.tv_delete_result);
		mButtonDone = (Button) findViewById(R.id.done);
		mButtonDone.setOnClickListener(this);
	}

	/**
	 * Each case sets the visibility of both the selection controls and the deleting or result
	 * controls, so the layout depends only on the state passed in.
	 */
	public void setControlsStatus(DeviceUIState status) {
		switch (status) {
		case DEVICE_SEARCH_UNKNOWN:
			mSelectDeviceLayout.setVisibility(View.VISIBLE);
			mSearchDeviceProgressLayout.setVisibility(View.VISIBLE);
			// Fills the storage's display name, taken from getStorageNameID, into the
			// looking_delete_target format.
			mSearchDeviceProgressText.setText(String.format(getString(R.string.looking_delete_target), getString(getStorageNameID())));
			mListView.setVisibility(View.GONE);
			mBlankLayout.setVisibility(View.GONE);
			mButtonDelete.setEnabled(false);

			mDeletingLayout.setVisibility(View.GONE);
			mTextDeviceName.setVisibility(View.GONE);
			mDeleteResultLayout.setVisibility(View.GONE);
			mTextResult.setVisibility(View.GONE);
			mButtonDone.setVisibility(View.GONE);
			break;
		case DEVICE_SEARCH_NOTEXIST:
			mSelectDeviceLayout.setVisibility(View.VISIBLE);
			mSearchDeviceProgressLayout.setVisibility(View.GONE);
			mSearchDeviceProgressText.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			mBlankLayout.setVisibility(View.VISIBLE);
			mButtonDelete.setEnabled(false);

			mDeletingLayout.setVisibility(View.GONE);
			mTextDeviceName.setVisibility(View.GONE);
			mDeleteResultLayout.setVisibility(View.GONE);
			mTextResult.setVisibility(View.GONE);
			mButtonDone.setVisibility(View.GONE);

			break;
		case DEVICE_SEARCH_EXIST:
			mSelectDeviceLayout.setVisibility(View.VISIBLE);
			mSearchDeviceProgressLayout.setVisibility(View.GONE);
			mSearchDeviceProgressText.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mBlankLayout.setVisibility(View.GONE);
			mButtonDelete.setEnabled(true);

			mDeletingLayout.setVisibility(View.GONE);
			mTextDeviceName.setVisibility(View.GONE);
			mDeleteResultLayout.setVisibility(View.GONE);
			mTextResult.setVisibility(View.GONE);
			mButtonDone.setVisibility(View.GONE);

			break;
		case DEVICE_SEARCH_EXCEPTION:
			mSelectDeviceLayout.setVisibility(View.VISIBLE);
			mSearchDeviceProgressLayout.setVisibility(View.GONE);
			mSearchDeviceProgressText.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			mBlankLayout.setVisibility(View.VISIBLE);
			mButtonDelete.setEnabled(false);

			mDeletingLayout.setVisibility(View.GONE);
			mTextDeviceName.setVisibility(View.GONE);
			mDeleteResultLayout.setVisibility(View.GONE);
			mTextResult.setVisibility(View.GONE);
			mButtonDone.setVisibility(View.GONE);
			break;
		case DEVICE_DELETE_START:
			mSelectDeviceLayout.setVisibility(View.GONE);
			mSearchDeviceProgressLayout.setVisibility(View.GONE);
			mSearchDeviceProgressText.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			mBlankLayout.setVisibility(View.GONE);
			mButtonDelete.setVisibility(View.GONE);

			// Reachable only from the confirm dialog, which the delete button opens; that button
			// is enabled only in DEVICE_SEARCH_EXIST, after mDeviceList has been set.
			DeviceItem deviceItem = DeviceModel.getSelectedItem(mDeviceList);
			String deviceName = deviceItem.getName();
			String text = String.format(getResources().getString(R.string.delete_info), deviceName);
			mDeletingLayout.setVisibility(View.VISIBLE);
			mTextDeviceName.setVisibility(View.VISIBLE);
			mTextDeviceName.setText(text);
			mDeleteResultLayout.setVisibility(View.GONE);
			mTextResult.setVisibility(View.GONE);
			mButtonDone.setVisibility(View.GONE);
			break;
		// Success and failure show the same layout; the message differs because OnViewModelUpdated
		// writes it into the blank layout's nobackuptv before calling this.
		case DEVICE_DELETE_SUCCESS:
			mSelectDeviceLayout.setVisibility(View.VISIBLE);
			mSearchDeviceProgressLayout.setVisibility(View.GONE);
			mSearchDeviceProgressText.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			mBlankLayout.setVisibility(View.VISIBLE);
			mButtonDelete.setVisibility(View.GONE);

			mDeletingLayout.setVisibility(View.GONE);
			mTextDeviceName.setVisibility(View.GONE);
			mDeleteResultLayout.setVisibility(View.VISIBLE);
			mTextResult.setVisibility(View.GONE);
			mButtonDone.setVisibility(View.VISIBLE);
			mButtonDone.setEnabled(true);
			break;
		case DEVICE_DELETE_FAIL:
			mSelectDeviceLayout.setVisibility(View.VISIBLE);
			mSearchDeviceProgressLayout.setVisibility(View.GONE);
			mSearchDeviceProgressText.setVisibility(View.GONE);
			mListView.setVisibility(View.GONE);
			mBlankLayout.setVisibility(View.VISIBLE);
			mButtonDelete.setVisibility(View.GONE);

			mDeletingLayout.setVisibility(View.GONE);
			mTextDeviceName.setVisibility(View.GONE);
			mDeleteResultLayout.setVisibility(View.VISIBLE);
			mTextResult.setVisibility(View.GONE);
			mButtonDone.setVisibility(View.VISIBLE);
			mButtonDone.setEnabled(true);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Same rule as onBackPressed: while the deletion runs, the user gets a toast instead
			// of leaving.
			if (mDeleteViewModel.isRunning()) {
				ToastEx.show(this, R.string.deleting_is_running);
			} else {
				finish();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case android.R.id.home:
			if (mDeleteViewModel.isRunning()) {
				ToastEx.show(this, R.string.deleting_is_running);
			} else {
				finish();
			}
			break;
		case R.id.btnDelete:
			// While running, the button cancels: the model is set to STATUS_STOP with progress 0
			// before BackupCore.cancelDelete; otherwise it asks for confirmation first.
			if (mDeleteViewModel.isRunning()) {
				mDeleteViewModel.updateUIState(OperationState.STATUS_STOP, 0, OperationType.OPERATION_DELETE);
				mBackupCore.cancelDelete();
			} else {
				showConfirmDeletionDialog();
			}
			break;
		case R.id.done:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Starts the core deletion only when the selected device has a name, after writing that name
	 * into the deleting text and setting the model to STATUS_START with progress 0.
	 */
	private void startDelete() {
		DeviceItem deviceItem = DeviceModel.getSelectedItem(mDeviceList);
		String deviceName = deviceItem.getName();
		if (deviceName != null) {
			String text = String.format(getResources().getString(R.string.delete_info), deviceName);
			mTextDeviceName.setText(text);
			mDeleteViewModel.updateUIState(OperationState.STATUS_START, 0, OperationType.OPERATION_DELETE);
			mBackupCore.startDelete(deviceName);
		}
	}

	private void showConfirmDeletionDialog() {

		// The dialog object is reused across clicks, but its view is inflated again each time so
		// it shows the currently selected device.
		if (mConfirmDeletionDialog == null)
			mConfirmDeletionDialog = new Dialog(DeleteBackupActivity.this);
		mConfirmDeletionDialog.setCanceledOnTouchOutside(false);

		DeviceItem deviceItem = DeviceModel.getSelectedItem(mDeviceList);
		String deviceName = deviceItem.getName();

		LayoutInflater inflater = LayoutInflater.from(DeleteBackupActivity.this);
		View view = inflater.inflate(R.layout.dialog_backup_delete, null);
		if (deviceName != null) {
			((TextView) view.findViewById(R.id.target_name)).setText(deviceName);
		}
		mConfirmDeletionDialog.setView(view);

		mConfirmDeletionDialog.setOkButton(getString(R.string.ok), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches to the deleting layout, starts the deletion, then clears mIsInitState
				// so later resumes query the status, and finally dismisses the dialog.
				setControlsStatus(DeviceUIState.DEVICE_DELETE_START);
				startDelete();
				mIsInitState = false;
				mConfirmDeletionDialog.dismiss();
			}
		});

		mConfirmDeletionDialog.setCancelButton(getString(R.string.cancel), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mConfirmDeletionDialog.dismiss();
			}
		});

		mConfirmDeletionDialog.show();
	}

	@Override
	public void onBackPressed() {
		if (mDeleteViewModel.isRunning()) {
			ToastEx.show(this, R.string.deleting_is_running);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onDeviceChanged(final boolean isSuccessful, final ArrayList<DeviceItem> devices, final BIUException e) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (isSuccessful) {
					int size = (devices != null) ? devices.size() : 0;
					if (size == 0) {
						setControlsStatus(DeviceUIState.DEVICE_SEARCH_NOTEXIST);
					} else {
						mDeviceList = devices;
						setControlsStatus(DeviceUIState.DEVICE_SEARCH_EXIST);
						if (mSelectDeviceListView == null)
							mSelectDeviceListView = new SelectDeviceListView(mListView, DeleteBackupActivity.this, mDeviceList);
						else
							mSelectDeviceListView.setDeviceList(mDeviceList);
					}

				} else {
					if (e != null) {
						// Message resolution: default code 99; error 107 on CLOUD_POGO storage
						// clears the interrupt flag and uses 407, while 107 on any other storage
						// keeps 99; every other code uses its code and detailed code.
						String exceptionText = ErrorStrings.getErrorString(DeleteBackupActivity.this, 99);

						if (e.getErrorCode() == 107) {
							if (StorageService.getInstance().getCurrentStorage().getType() == StorageType.CLOUD_POGO) {
								StorageService.getInstance().getCurrentStorage().setInterrupt(false);
								exceptionText = ErrorStrings.getErrorString(DeleteBackupActivity.this, 407);
							}
						} else {
							exceptionText = ErrorStrings.getErrorString(DeleteBackupActivity.this, e.getErrorCode(), e.getDetailedErrorCode());
						}

						// The error goes into the same nobackuptv used for deletion results; when
						// no exception is given, its text is left unchanged before the exception
						// layout is shown.
						TextView errorText = (TextView) mBlankLayout.findViewById(R.id.nobackuptv);
						errorText.setText(exceptionText);
					}
					setControlsStatus(DeviceUIState.DEVICE_SEARCH_EXCEPTION);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A non-OK result for any request, for example a cancelled sign-in, closes this screen,
		// because nothing can be deleted without access.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_CODE_SIGNIN_CLOUD || requestCode == REQUEST_CODE_SIGNIN_PC) {
				// After a successful connection or sign-in the search starts again, but only if
				// the storage now reports itself accessible; otherwise the searching layout stays.
				setControlsStatus(DeviceUIState.DEVICE_SEARCH_UNKNOWN);
				if (StorageModel.getInstance().getSelectedStorage().isAccessible()) {
					DeviceModel.getDevices(this, StorageModel.getInstance().getSelectedStorage().getType(), this);
				}
			}
		} else {
			finish();
		}
	}

	/**
	 * Display-name string resource of the storage item selected in StorageModel, used in the
	 * searching text.
	 */
	private int getStorageNameID() {
		return StorageModel.getInstance().getSelectedItem().getNameID();
	}

	/**
	 * A null stateInfo is ignored. STATUS_SUCCESS shows delete_finished; STATUS_PENDING is shown
	 * as a failure, with its message built from the error code and detailed code; any other state
	 * leaves the screen unchanged.
	 */
	@Override
	public void OnViewModelUpdated(StateItemBase stateItem, final HandlerStateInfo stateInfo) {
		if (stateInfo == null) {
			return;
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TextView deleteResult = (TextView) mBlankLayout.findViewById(R.id.nobackuptv);
				if (stateInfo.mState == OperationState.STATUS_SUCCESS) {
					deleteResult.setText(R.string.delete_finished);
					setControlsStatus(DeviceUIState.DEVICE_DELETE_SUCCESS);
				} else if (stateInfo.mState == OperationState.STATUS_PENDING){
					String msg = ErrorStrings.getErrorString(DeleteBackupActivity.this, stateInfo.mErrorCode, stateInfo.mDetailedErrorCode);
					deleteResult.setText(msg);
					setControlsStatus(DeviceUIState.DEVICE_DELETE_FAIL);
				}
			}
		});
	}

	/**
	 * Reads the type from StorageService's current storage, not from StorageModel. PC opens
	 * PCConnectionActivity, passing the delete operation index as the "operation" extra;
	 * CLOUD_POGO opens SignInActivity; for other types nothing is launched and the screen keeps
	 * its searching layout.
	 */
	private void askStorageAccessable() {
		StorageType type = StorageService.getInstance().getCurrentStorage().getType();
		if (type == StorageType.PC) {
			Intent intent = new Intent(this, PCConnectionActivity.class);
			intent.putExtra("operation", OperationType.OPERATION_DELETE.getIndex());
			startActivityForResult(intent, REQUEST_CODE_SIGNIN_PC);
		} else if (type == StorageType.CLOUD_POGO) {
			Intent intent = new Intent(this, SignInActivity.class);
			startActivityForResult(intent, REQUEST_CODE_SIGNIN_CLOUD);
		}
	}
}
