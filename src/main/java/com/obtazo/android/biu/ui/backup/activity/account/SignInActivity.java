/*
 * Signs a user in to the cloud storage with an email and password, creating an account for the
 * email when the storage has no current account. A current account's email is prefilled and
 * locked, and the sign-up link is then hidden. Login results are handled on the UI thread. On
 * success the screen sets RESULT_OK and either finishes or, in the first-run guide, starts a
 * backup. Error 234 shows a dialog whose agree button runs the login again, and other errors show
 * a message and drop the current account.
 */
package com.obtazo.android.biu.ui.backup.activity.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.account.IAccount;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.CloudStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.HardwareUtils;
import com.obtazo.android.biu.common.ToastEx;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.listeners.OnResultListener;
import com.obtazo.android.biu.ui.backup.activity.ActivityWithTitleBar;
import com.obtazo.android.biu.ui.backup.fragment.BackupFragment;
import com.obtazo.android.biu.ui.backup.view.Dialog;

import org.json.JSONObject;

public class SignInActivity extends ActivityWithTitleBar {

	private EditText edtName;
	private EditText edtPassword;
	private View signup;
	private View waitView;
	private CloudStorage mStorage;
	private boolean mFirstGuide = false;

	@Override
	protected int getContentView() {
		return R.layout.cloud_signin;
	}

	private Dialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Always the cloud storage fetched by type, not whichever storage is current.
		mStorage = (CloudStorage) StorageService.getInstance().getStorage(StorageType.CLOUD_POGO);

		Intent intent = getIntent();
		if(intent != null) {
			// Defaults to 0 when the extra is absent, which leaves mFirstGuide false.
			int requestCode = intent.getIntExtra("activity_request_code", 0);
			// started from the first-run guide
			if(requestCode == 6023) {
				mFirstGuide = true;
			}
		}
	}

	@Override
	protected void initContent() {
		edtName = (EditText) findViewById(R.id.edtName);
		edtName.requestFocusFromTouch();
		HardwareUtils.showKeyboard(this, edtName);

		signup = findViewById(R.id.signup);
		signup.setOnClickListener(this);

		mStorage = (CloudStorage) StorageService.getInstance().getStorage(StorageType.CLOUD_POGO);
		IAccount currentAccount = mStorage.getCurrentAccount();
		// With no current account the name is null, and setText(null) leaves the field empty and
		// editable.
		String name = currentAccount != null ? currentAccount.getEmail() : null;
		edtName.setText(name);
		// A non-empty prefilled email is locked and the sign-up link is hidden, because login()
		// uses the current account whatever name is typed.
		if (!edtName.getText().toString().equals("")) {
			edtName.setEnabled(false);
			edtName.setFocusable(false);
			signup.setVisibility(View.GONE);
		}
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		findViewById(R.id.btnSignIn).setOnClickListener(this);
		findViewById(R.id.txtForgot).setOnClickListener(this);

		waitView = findViewById(R.id.wait);
		findViewById(R.id.description).setVisibility(View.GONE);

	}

	@Override
	protected void initTitle() {
		super.initTitle();
		if(mActionBar != null) {
			mActionBar.setTitle(R.string.settings_cloud_account);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			back();

			return true;
		}

		return false;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			// The first-guide flag is passed on, and a RESULT_OK from sign-up is forwarded by
			// onActivityResult.
			case R.id.signup: {
				Intent intent = new Intent(SignInActivity.this, SignUpActivity.class);
				intent.putExtra("FirstGuide",mFirstGuide);
				startActivityForResult(intent, 2);
				break;
			}
			case R.id.txtForgot:
				startActivity(new Intent(this, ForgotPassword.class));
				break;
			case R.id.btnSignIn:
				HardwareUtils.hidekeyboard(SignInActivity.this);
				if (!isEmail(edtName.getText().toString())) {
					edtName.requestFocusFromTouch();
					ToastEx.show(SignInActivity.this, R.string.enter_valid_email);
					break;
				}
				if (edtPassword.getText().length() == 0) {
					edtPassword.requestFocusFromTouch();
					ToastEx.show(SignInActivity.this, R.string.enter_password);
					break;
				}
				// The wait view is shown after login() is called. The login callback hides it on
				// the UI thread, and while it is visible back() does nothing.
				login(edtName.getText().toString(), edtPassword.getText().toString(), false);
				if(waitView != null) {
					waitView.setVisibility(View.VISIBLE);
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any RESULT_OK, whatever the request code, is passed on with its data and closes this
		// screen. Cancelled results keep it open.
		if (RESULT_OK == resultCode) {
			setResult(resultCode, data);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * Patterns.EMAIL_ADDRESS must match the whole string, so an address with leading or trailing
	 * spaces fails. ChangePassword and ForgotPassword use this same check.
	 */
	public static boolean isEmail(String email) {
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	void showNeedToAgreeDialog() {
		// At most one dialog exists at a time: mDialog is non-null while the dialog is shown, and
		// the dismiss listener clears it. Repeated 234 errors therefore never stack dialogs.
		if(mDialog == null) {
			mDialog = new Dialog(SignInActivity.this);
			mDialog.setMessage(R.string.need_to_agree_tos);
			mDialog.setOkButton(getString(R.string.i_agree), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();

					// Agreeing dismisses the dialog and calls login() again with the current field
					// values, showing the wait view as the sign-in button does.
					login(edtName.getText().toString(), edtPassword.getText().toString(), true);
					if(waitView != null) {
						waitView.setVisibility(View.VISIBLE);
					}
				}
			});
			mDialog.setCancelButton(getString(R.string.cancel), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mDialog != null) {
						mDialog.dismiss();
					}
				}
			});

			mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					mDialog = null;
				}
			});
			mDialog.show();
		}
	}
	private void back() {
		if(waitView != null && waitView.getVisibility() == View.VISIBLE) {
			return;
		}
		// Leaving by back reports RESULT_CANCELED, which CloudActivity treats as a reason to stay
		// open.
		setResult(RESULT_CANCELED);
		finish();
	}

	private void login(String user, String password, final boolean agreed) {
		// The current account is reused whatever name was typed. A new account is created from the
		// typed email only when there is no current account.
		IAccount account = mStorage.getCurrentAccount();
		if (account == null) {
			account = StorageService.getInstance().getAccountManager().createAccount(user);
		}

		account.login(password, new OnResultListener() {
			@Override
			public void onResult(final boolean isSuccess, JSONObject result, final BIUException exception, String id) {
				SignInActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(waitView != null) {
							waitView.setVisibility(View.GONE);
						}

						if (isSuccess) {
							setResult(RESULT_OK);
							// setResult runs before the branch, so RESULT_OK is set whether the
							// screen finishes or starts a backup.
							if(mFirstGuide){
								BackupFragment.startBackupImmediately(SignInActivity.this);
							}else {
								finish();
							}
						} else {
							// terms of service have to be accepted first
							if (exception.getErrorCode() == 234) {
								showNeedToAgreeDialog();
							} else {
								// Any other failure shows the error and drops the current account,
								// so the next login() creates a fresh account from the typed
								// email.
								ToastEx.showErrorMessage(SignInActivity.this, exception.getErrorCode(), exception.getDetailedErrorCode());
								if(mStorage != null) {
									mStorage.removeCurrentAccount();
								}
							}
						}
					}
				});
			}
		});
	}
}
