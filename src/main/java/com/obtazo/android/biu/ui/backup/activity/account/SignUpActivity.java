/*
 * Runs a sign-up screen for cloud storage. It collects an email and password, checks them and the
 * terms checkbox, then asks the CLOUD_POGO storage to register the account. The waiting view
 * doubles as a busy flag: while a request is in flight it blocks repeat submits and closing
 * through back(). On success the screen either returns RESULT_OK to its caller or, when started
 * with the FirstGuide extra, logs the new account in and starts a backup. The back key, the up
 * button and the back control all remove the storage's current account, if there is one, before
 * trying to close.
 */
package com.obtazo.android.biu.ui.backup.activity.account;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.CloudStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.HardwareUtils;
import com.obtazo.android.biu.common.ToastEx;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.listeners.OnResultListener;
import com.obtazo.android.biu.ui.backup.activity.ActivityWithTitleBar;
import com.obtazo.android.biu.ui.backup.fragment.BackupFragment;
import com.obtazo.android.biu.ui.backup.view.UrlTextView;

import java.util.Locale;

import org.json.JSONObject;

public class SignUpActivity extends ActivityWithTitleBar {

	private EditText edtName = null;
	private EditText edtPassword = null;
    private CloudStorage mStorage;
	private Button btnRegister = null;
	private View viewWaiting = null;
	private CheckBox chkAgree = null;
	private UrlTextView txtViewAgreeTo = null;

	/**
	 * Set from the FirstGuide intent extra, defaulting to false. When true, a successful sign-up
	 * logs in and starts a backup instead of finishing with RESULT_OK.
	 */
	private boolean mFirstGuide = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			mFirstGuide = intent.getBooleanExtra("FirstGuide", false);
		}
		mStorage = (CloudStorage) StorageService.getInstance().getStorage(StorageType.CLOUD_POGO);
	}

	@Override
	protected void initContent() {
		edtName = (EditText) findViewById(R.id.edtName);
		edtName.setText("");
		edtPassword = (EditText) findViewById(R.id.edtPassword);
		edtPassword.setText("");

		btnRegister = (Button) findViewById(R.id.btnRegister);
		btnRegister.setOnClickListener(this);

		// onClick and back() later read this view's visibility as the in-flight flag.
		viewWaiting = findViewById(R.id.wait);
		viewWaiting.findViewById(R.id.description).setVisibility(View.GONE);

		chkAgree = (CheckBox) findViewById(R.id.chkAgree);

		txtViewAgreeTo = (UrlTextView) findViewById(R.id.agree_to);

		mStorage = (CloudStorage) StorageService.getInstance().getStorage(StorageType.CLOUD_POGO);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The link text is rebuilt on every resume, so its paths follow the current default
		// locale.
		updateLocalLink();
	}

	@Override
	public void onBackPressed() {
		back();
	}

	protected void initTitle() {
		super.initTitle();
		if (null != mActionBar) {
			mActionBar.setTitle(R.string.signup_title);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btnRegister:
				if (checkInputValid()) {
					final String email = edtName.getText().toString();
					final String password = edtPassword.getText().toString();
					// Registration starts only while the waiting view is GONE, so repeat taps are
					// ignored until the request's callback hides it again.
					if (null != viewWaiting && viewWaiting.getVisibility() == View.GONE) {
						viewWaiting.setVisibility(View.VISIBLE);
						mStorage.registerAccount(email, password, new OnResultListener() {
							@Override
							public void onResult(final boolean succeed, JSONObject parames, final BIUException exception, String prompt) {
								// On the first-run guide, log the new account in and start a backup right away
								if(succeed && mFirstGuide) {
									// Logs in with the password just registered. The waiting view
									// stays visible until this login answers.
									mStorage.getCurrentAccount().login(password, new OnResultListener() {
										@Override
										public void onResult(final boolean success, JSONObject params, final BIUException exception, String prompt) {
											// runOnUiThread posts the view and toast work to the
											// main thread, whichever thread calls the listener.
											runOnUiThread(new Runnable() {
												@Override public void run() {
													if(null != viewWaiting) {
														viewWaiting.setVisibility(View.GONE);
													}

													if(success) {
														// On this path no result code is set for the caller.
														BackupFragment.startBackupImmediately(SignUpActivity.this);
													} else {
														ToastEx.showErrorMessage(SignUpActivity.this,exception.getErrorCode(),exception.getDetailedErrorCode());
													}
												}
											});
										}
									});
								} else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											if (null != viewWaiting) {
												viewWaiting.setVisibility(View.GONE);
											}
											if (succeed) {
												// Reports success to the starting activity and
												// closes this screen.
												setResult(Activity.RESULT_OK);
												finish();
											} else {
												ToastEx.showErrorMessage(SignUpActivity.this,exception.getErrorCode(),exception.getDetailedErrorCode());
											}
										}
									});
								}
							}
						});
					}
				}
				break;
			case R.id.back:
				back();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				back();
				break;
		}
		// Returns true for every item, so all menu selections count as handled, not only home.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When an activity started from here finishes with RESULT_OK, this one closes too and
		// passes the same result code up.
		if(Activity.RESULT_OK == resultCode) {
			setResult(resultCode);
			finish();
		}
	}

	@Override protected int getContentView() {
		return R.layout.cloud_signup;
	}

	private void updateLocalLink(){
		Resources rs = getResources();
		// This three-letter ISO 639-2 code, for example eng for an English locale, goes into both
		// link paths.
		String lang =  Locale.getDefault().getISO3Language();
		String s =rs.getString(R.string.i_agree_tos) + " <a href=\"http://www.cloudsafe.example/" + lang + "/corp-legal/terms-conditions/\"> "
				+ rs.getString(R.string.Terms_of_Service) + "</a> "
				+ rs.getString(R.string.and_the) +" <a href=\"http://www.cloudsafe.example/" + lang + "/corp-legal/privacy/\"> " + rs.getString(R.string.privacy_policy) + "</a> ";
		// Html.fromHtml turns the anchor tags into link spans, and LinkMovementMethod makes them
		// tappable.
		txtViewAgreeTo.setText(Html.fromHtml(s));
		txtViewAgreeTo.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void back() {
		// The current account is removed even when the check below then keeps the screen open.
		if(null != mStorage.getCurrentAccount()) {
			mStorage.removeCurrentAccount();
		}

		// While a request is in flight the activity stays open, so the pending callback still has
		// views to update.
		if (null != viewWaiting && viewWaiting.getVisibility() == View.VISIBLE) {
			return;
		} else {
			finish();
		}
	}

	/**
	 * Checks the email, then the password, then the agreement box. The first failure shows a toast
	 * and returns false, and a failing text field also takes focus. Email format is judged by
	 * SignInActivity.isEmail, and the password only has to be non-empty.
	 */
	private boolean checkInputValid() {
		HardwareUtils.hidekeyboard(this);
		String email = edtName.getText().toString();
		if (!SignInActivity.isEmail(email)) {
			edtName.requestFocusFromTouch();
			ToastEx.show(this, R.string.enter_valid_email);
			return false;
		}

		String password = edtPassword.getText().toString();
		if (TextUtils.isEmpty(password)) {
			edtPassword.requestFocusFromTouch();
			ToastEx.show(this, R.string.setup_password);
			return false;
		}

		if (!chkAgree.isChecked()) {
			ToastEx.show(this, R.string.please_accept_pp);
			return false;
		}
		return true;
	}
}
