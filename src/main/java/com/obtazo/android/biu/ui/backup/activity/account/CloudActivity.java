/*
 * Entry screen that offers sign-in or sign-up. Each button starts the matching activity for a
 * result, and a RESULT_OK from either one closes this screen with RESULT_OK for its own caller.
 */
package com.obtazo.android.biu.ui.backup.activity.account;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.ui.backup.activity.ActivityWithTitleBar;

public class CloudActivity extends ActivityWithTitleBar implements View.OnClickListener {

    @Override
    protected int getContentView() {
        return R.layout.cloud;
    }

    @Override
    protected void initContent() {
        Button btnSignIn = (Button) findViewById(R.id.btnSignIn);
        btnSignIn.setOnClickListener(this);

        Button btnSignUp = (Button) findViewById(R.id.btnSignUp);
        btnSignUp.setOnClickListener(this);
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        if(mActionBar != null) {
            mActionBar.setTitle(R.string.cloud);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1 and 2 are the ones onClick uses for SignInActivity and SignUpActivity.
        // Cancelled or other results keep this screen open and go to the superclass.
        if (RESULT_OK == resultCode && (2 == requestCode || 1 == requestCode)) {
            setResult(RESULT_OK);
            finish();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSignIn:
                startActivityForResult(new Intent(this, SignInActivity.class), 1);
                break;

            case R.id.btnSignUp:
                startActivityForResult(new Intent(this, SignUpActivity.class), 2);
                break;
        }
    }
}
