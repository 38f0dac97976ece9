package com.obtazo.android.biu.ui.backup.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.ui.backup.fragment.RestoreFragment;

/**
 * Restore screen: hosts RestoreFragment, the restore circle. Started with the extras "StartRestore"
 * (RestoreFragment.KEY_START_RESTORE) and "Model" (the backup set) to begin a restore, which the
 * fragment reads from this activity's intent; the restore notification opens it without extras to
 * show the progress. Back and Up go to the fragment, which asks to cancel a running restore.
 */
public class RestoreBackupActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment);

        // A recreated activity gets its retained fragment back from the fragment manager.
        if (savedInstanceState == null) {
            RestoreFragment fragment = RestoreFragment.newInstance(getString(R.string.restore_backup_title));
            getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // RestoreFragment.onNewIntent reads the backup set from these preferences, where its
        // onCreate keeps the set it was started with.
        if (intent != null && intent.getBooleanExtra(RestoreFragment.KEY_START_RESTORE, false)
                && intent.getStringExtra(RestoreFragment.MODEL) != null) {
            getSharedPreferences("restore", Context.MODE_PRIVATE).edit()
                    .putString("Model", intent.getStringExtra(RestoreFragment.MODEL)).commit();
        }
        RestoreFragment fragment = getRestoreFragment();
        if (fragment != null) {
            fragment.onNewIntent(intent);
        }
    }

    @Override
    public void onBackPressed() {
        RestoreFragment fragment = getRestoreFragment();
        if (fragment != null) {
            fragment.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private RestoreFragment getRestoreFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        if (fragment instanceof RestoreFragment) {
            return (RestoreFragment) fragment;
        }
        return null;
    }
}
