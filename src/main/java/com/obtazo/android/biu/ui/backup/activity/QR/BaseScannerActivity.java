package com.obtazo.android.biu.ui.backup.activity.QR;

import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the QR scanner screen. The screen keeps the activity's own action bar as its toolbar:
 * setupToolbar gives it the title and an Up button, and Up leaves without a result, as Back does.
 */
public class BaseScannerActivity extends AppCompatActivity {

    public void setupToolbar(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
