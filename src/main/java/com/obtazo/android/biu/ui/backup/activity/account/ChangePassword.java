/*
 * Collects an email, the current password and a new password typed twice, checks them on the
 * device, then asks the cloud storage's current account to change the password. Intent extras can
 * prefill and hide the name and old-password fields. The FirstGuide extra decides whether a
 * success starts a backup or finishes this screen with RESULT_OK. The wait view also works as a
 * busy flag: while it is visible, button taps and back presses are ignored, and the account
 * callback hides it again on the UI thread.
 */
package com.obtazo.android.biu.ui.backup.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.CloudStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.IStorageAccountManager;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.HardwareUtils;
import com.obtazo.android.biu.common.ToastEx;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.listeners.OnResultListener;
import com.obtazo.android.biu.ui.backup.activity.ActivityWithTitleBar;
import com.obtazo.android.biu.ui.backup.fragment.BackupFragment;

import org.json.JSONObject;

public class ChangePassword extends ActivityWithTitleBar implements View.OnClickListener {

	public static final String KEY_USERNAME = "UserName";
	public static final String KEY_OLDPASSWORD = "OldPassword";

	/**
	 * Request code for relaunching SignInActivity after the account is dropped; onActivityResult
	 * only hands results to the superclass.
	 */
	private static final int REQUEST_CODE_SIGNIN_CLOUD_ONCHANGEPASSWORD = 7653;

	/**
	 * Read from the FirstGuide extra. On success it makes the screen start a backup instead of
	 * finishing.
	 */
	private boolean mFirstGuide = false;

	@Override
	protected int getContentView() {
		return R.layout.cloud_change_password;
	}

	View waitView;
	View btnChange;

	EditText edtName;
	EditText oldPassword;
	EditText newPassword;
	EditText confirmPassword;

	@Override
	protected void initContent() {
		waitView = findViewById(R.id.wait);
		// Only the description inside the wait view is hidden here. Later, the wait view's own
		// visibility marks whether a change request is in flight.
		waitView.findViewById(R.id.description).setVisibility(View.GONE);

		btnChange = findViewById(R.id.btnReset);
		btnChange.setOnClickListener(this);

		edtName = (EditText) findViewById(R.id.edtName);
		oldPassword = (EditText) findViewById(R.id.oldPassword);
		newPassword = (EditText) findViewById(R.id.newPassword);
		confirmPassword = (EditText) findViewById(R.id.confirmPassword);

		Intent intent = getIntent();

		// Without extras, all four fields stay visible and empty, and mFirstGuide stays false.
		if (intent != null && intent.getExtras() != null) {
			Bundle bundle = intent.getExtras();

			String userName = bundle.getString(KEY_USERNAME);
			mFirstGuide =  bundle.getBoolean("FirstGuide");

			// A username is prefilled and hidden only when it passes the email check. Otherwise
			// the user types it, and the click handler validates edtName whether or not it is
			// visible.
			if (userName != null && SignInActivity.isEmail(userName)) {
				edtName.setText(userName);
				edtName.setVisibility(View.GONE);
			}

			String old_Password = bundle.getString(KEY_OLDPASSWORD);

			// Any non-null old password hides the field, including an empty string.
			if (old_Password != null) {
				oldPassword.setText(old_Password);
				oldPassword.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void initTitle() {
		super.initTitle();
		if(mActionBar != null) {
			mActionBar.setTitle(R.string.change_password);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			back();
			break;

		case R.id.btnReset:
			// A visible wait view means a change request is already pending, so repeated taps do
			// nothing.
			if (waitView.getVisibility() == View.VISIBLE) {
				break;
			}

			// Checks run in field order and stop at the first failure, which focuses that field
			// and shows a single toast.
			if (edtName != null && !SignInActivity.isEmail(edtName.getText().toString())) {
				edtName.requestFocusFromTouch();
				ToastEx.show(this, R.string.enter_valid_email);
				break;
			}

			if (oldPassword.getText().length() == 0) {
				oldPassword.requestFocusFromTouch();
				ToastEx.show(this, R.string.enter_password);
				break;
			}
			if (newPassword.getText().length() == 0) {
				newPassword.requestFocusFromTouch();
				ToastEx.show(this, R.string.enter_password);
				break;
			}

			if (confirmPassword.getText().length() == 0) {
				confirmPassword.requestFocusFromTouch();
				ToastEx.show(this, R.string.enter_password);
				break;
			}

			// compareTo returns zero only for identical strings, so the match is exact and
			// case-sensitive; for example, "Abc1" and "abc1" are rejected.
			if (newPassword.getText().toString().compareTo(confirmPassword.getText().toString()) != 0) {
				newPassword.requestFocusFromTouch();
				ToastEx.show(this, R.string.password_not_same);
				break;
			}

			HardwareUtils.hidekeyboard(ChangePassword.this);
			// The cast below needs the current storage to be the cloud one, so the current storage
			// is switched first when another type is active.
			if (StorageService.getInstance().getCurrentStorage().getType() != StorageType.CLOUD_POGO) {
				StorageService.getInstance().setCurrentStorage(StorageType.CLOUD_POGO);
			}

			waitView.setVisibility(View.VISIBLE);
			((CloudStorage) StorageService.getInstance().getCurrentStorage()).getCurrentAccount()
					.changePassword(oldPassword.getText().toString(), newPassword.getText().toString(), new OnResultListener() {
						@Override
						public void onResult(final boolean isSuccessful, JSONObject result, final BIUException exception, String id) {
							// runOnUiThread runs the block at once when already on the UI thread
							// and posts it otherwise, so the view updates work whichever thread
							// calls back.
							runOnUiThread(new Runnable() {
								public void run() {
									if (waitView.getVisibility() != View.GONE) {
										waitView.setVisibility(View.GONE);
									}
									if (!isSuccessful) {
										// A failure without an exception shows no message and
										// leaves the screen open with the wait view hidden.
										if (exception != null) {
											int errorCode = exception.getErrorCode();
											ToastEx.showErrorMessage(ChangePassword.this, exception.getErrorCode(),
													exception.getDetailedErrorCode());
											// drop the current account and ask the user to sign in again
											if (errorCode == 204) {
												getAccountManager().removeCurrentAccount();
												startActivityForResult(new Intent(ChangePassword.this, SignInActivity.class), REQUEST_CODE_SIGNIN_CLOUD_ONCHANGEPASSWORD);
											}
										}
									} else {
										setResult(RESULT_OK);
                                        // In the first-run guide, success hands off to
                                        // BackupFragment to start a backup instead of finishing
                                        // here.
                                        if(mFirstGuide){
                                            BackupFragment.startBackupImmediately(ChangePassword.this);
                                        }else {
                                            setResult(RESULT_OK);
                                            finish();
                                        }
									}
								}
							});
						}
					});
			break;
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void back() {
		// Back presses are ignored while the wait view is visible, that is, while a change request
		// is pending.
		if (waitView != null && waitView.getVisibility() == View.VISIBLE) {
			return;
		}

		super.onBackPressed();
	}

	private IStorageAccountManager getAccountManager() {
		// Returns the cloud storage fetched by type, whatever storage is current, typed as the
		// account manager that CloudStorage implements.
		return (CloudStorage) StorageService.getInstance().getStorage(StorageType.CLOUD_POGO);
	}

}
