package com.obtazo.android.biu.ui.backup.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.ui.backup.fragment.BackupFragment;
import com.obtazo.android.biu.ui.backup.model.DrawerItemType;
import com.obtazo.android.biu.ui.backup.model.DrawerModel;
import com.obtazo.android.biu.ui.backup.view.MenuAdapter;
import com.obtazo.android.biu.ui.browser.fragment.DocumentsFragment;
import com.obtazo.android.biu.ui.browser.fragment.FilesFragment;
import com.obtazo.android.biu.ui.browser.fragment.MusicPagerSlidingTabFragment;
import com.obtazo.android.biu.ui.browser.fragment.PhotoVideoPagerSlidingTabFragment;

/**
 * Main screen. Its content (R.id.frame_container) shows BackupFragment, the backup circle, or one
 * of the online browser's screens, picked in a navigation drawer built from DrawerModel and shown
 * by MenuAdapter: the cloud account row, Backup, then Photos, Music, Files and Documents.
 * The extra "StartBackup" (BackupFragment.KEY_START_BACKUP) starts a backup, read by BackupFragment
 * from this activity's intent when it is created, or passed to it through onNewIntent when the
 * screen is already open (singleTop, with FLAG_ACTIVITY_CLEAR_TOP).
 */
public class MainActivityWithoutSlide extends AppCompatActivity {

    private static final String KEY_SELECTED_POSITION = "SelectedDrawerPosition";

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerModel mDrawerModel;
    private MenuAdapter mMenuAdapter;

    /**
     * Drawer position of the screen shown in the content, -1 before the first is shown.
     */
    private int mSelectedPosition = -1;

    /**
     * Kept apart from the toggle, because fragments restored in super.onCreate may set it before
     * the toggle exists.
     */
    private boolean mDrawerIndicatorEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_without_slide);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mDrawerModel = new DrawerModel();
        mMenuAdapter = new MenuAdapter(this, mDrawerModel.getItems());
        mDrawerList.setAdapter(mMenuAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
                mDrawerLayout.closeDrawer(mDrawerList);
            }
        });

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.main_drawer_open, R.string.main_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The account row shows the signed-in cloud account, which may have changed.
                mMenuAdapter.notifyDataSetChanged();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        setDrawerIndicatorEnabled(mDrawerIndicatorEnabled);

        if (savedInstanceState == null) {
            selectItem(DrawerItemType.Backup.getIndex());
        } else {
            mSelectedPosition = savedInstanceState.getInt(KEY_SELECTED_POSITION, DrawerItemType.Backup.getIndex());
            mMenuAdapter.setSelectItem(mSelectedPosition);
            mMenuAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_POSITION, mSelectedPosition);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Every new intent (a backup start, the backup notification) brings the backup screen to
        // the front. A new BackupFragment reads the intent in its onCreate; one already shown
        // gets it here.
        BackupFragment backupFragment = getBackupFragment();
        if (backupFragment == null) {
            selectItem(DrawerItemType.Backup.getIndex());
        } else {
            backupFragment.onNewIntent(intent);
            consumeStartExtras();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        BackupFragment backupFragment = getBackupFragment();
        if (backupFragment != null) {
            backupFragment.onRestart();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes Home only while the drawer indicator is shown; otherwise Home is Up.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back closes an open drawer first, then leaves a sub-folder, then returns from a browser
     * screen to the backup screen. On the backup screen a running backup asks to be cancelled
     * instead of closing the app.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
            mDrawerLayout.closeDrawer(mDrawerList);
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
            return;
        }
        BackupFragment backupFragment = getBackupFragment();
        if (backupFragment == null) {
            selectItem(DrawerItemType.Backup.getIndex());
        } else if (backupFragment.onBackPressed() != BackupFragment.mCancelBackup) {
            super.onBackPressed();
        }
    }

    /**
     * Shows or hides the drawer icon on the action bar's Home button. Hidden, Home shows the Up
     * arrow and acts as Back.
     */
    public void setDrawerIndicatorEnabled(boolean enabled) {
        mDrawerIndicatorEnabled = enabled;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        if (mDrawerToggle != null) {
            mDrawerToggle.setDrawerIndicatorEnabled(enabled);
        }
    }

    /**
     * Shows the screen that the drawer row at this position names. The rows that are not enabled
     * (account, headings) show nothing. Picking the shown screen again only leaves its
     * sub-folders.
     */
    private void selectItem(int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (position == mSelectedPosition && fragmentManager.findFragmentById(R.id.frame_container) != null) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }

        Fragment fragment = null;
        DrawerItemType type = mDrawerModel.getItems().get(position).getType();
        switch (type) {
            case Backup:
                fragment = BackupFragment.newInstance(getString(R.string.backup));
                break;
            case Photo:
                fragment = new PhotoVideoPagerSlidingTabFragment();
                break;
            case Music:
                fragment = new MusicPagerSlidingTabFragment();
                break;
            case File:
                // Without a folder argument FilesFragment shows the files root.
                fragment = new FilesFragment();
                break;
            case Document:
                fragment = new DocumentsFragment();
                break;
            default:
                return;
        }

        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // Run at once, so a new BackupFragment has read the start extras before they are dropped.
        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commitNow();
        if (type == DrawerItemType.Backup) {
            consumeStartExtras();
        }

        mSelectedPosition = position;
        mMenuAdapter.setSelectItem(position);
        mMenuAdapter.notifyDataSetChanged();
        setDrawerIndicatorEnabled(true);
    }

    /**
     * Drops the start requests from the intent once BackupFragment has acted on them, so a backup
     * screen opened again from the drawer does not start another backup.
     */
    private void consumeStartExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            intent.removeExtra(BackupFragment.KEY_START_BACKUP);
            intent.removeExtra(BackupFragment.KEY_START_INTENT_NAME);
        }
    }

    private BackupFragment getBackupFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (fragment instanceof BackupFragment) {
            return (BackupFragment) fragment;
        }
        return null;
    }
}
