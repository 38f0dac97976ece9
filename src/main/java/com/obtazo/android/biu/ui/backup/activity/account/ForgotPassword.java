/*
 * Takes an email and asks the cloud storage to reset that account's password, then shows a toast
 * with the outcome. The wait view is shown while the request runs and is hidden by the callback on
 * the UI thread. While it is visible, both the up button and the back key are ignored. The screen
 * stays open after both success and failure, so the user can retry or leave.
 */
package com.obtazo.android.biu.ui.backup.activity.account;

import android.view.MenuItem;
import android.view.View;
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

import org.json.JSONObject;

public class ForgotPassword extends ActivityWithTitleBar implements View.OnClickListener {

    @Override
    protected int getContentView() {
        return R.layout.cloud_forgot_password;
    }

    private View btnReset;
    private EditText edtName;
    private View waitView;

    @Override
    protected void initContent() {
        btnReset = findViewById(R.id.btnReset);
        btnReset.setOnClickListener(this);

        edtName = (EditText) findViewById(R.id.edtName);

        waitView = findViewById(R.id.wait);
        waitView.findViewById(R.id.description).setVisibility(View.GONE);
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        if(mActionBar != null) {
            mActionBar.setTitle(R.string.forgot_password_title);
        }
    }


    /**
     * Only the home (up) item is handled; it goes through the same guarded back() as the back key.
     * Other items are reported as unhandled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            back();
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnReset:
                // The keyboard is hidden before validation, so it is gone even when the email
                // check fails.
                HardwareUtils.hidekeyboard(ForgotPassword.this);
                if (!SignInActivity.isEmail(edtName.getText().toString())) {
                    edtName.requestFocusFromTouch();
                    ToastEx.show(ForgotPassword.this, R.string.enter_valid_email);
                    break;
                }
                waitView.setVisibility(View.VISIBLE);

                ((CloudStorage) StorageService.getInstance().getStorage(StorageType.CLOUD_POGO)).resetAccountPassword(edtName.getText().toString(), new OnResultListener() {
                    @Override
                    public void onResult(final boolean isSuccessful, JSONObject result, final BIUException exception, String id) {
                        // runOnUiThread runs the block at once on the UI thread and posts it from
                        // any other thread, so the view and toast calls stay on the main thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (waitView.getVisibility() != View.GONE) {
                                    waitView.setVisibility(View.GONE);
                                }
                                if (!isSuccessful) {
                                    ToastEx.showErrorMessage(ForgotPassword.this, exception.getErrorCode(), exception.getDetailedErrorCode());
                                } else {
                                    ToastEx.show(ForgotPassword.this, R.string.reset_password_success);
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

    private void back() {
        if (waitView != null && waitView.getVisibility() == View.VISIBLE) {
            return;
        }

        // Calls finish() directly, so the up button and the back key close the screen the same
        // way.
        finish();
    }

}
