/*
 * Shows the cloud-account settings screen and rebuilds its preference list to match the current
 * cloud account's state: no account, signed out, or signed in. Clicking the link entry either
 * signs out through an asynchronous call covered by a busy dialog, or opens SignInActivity for a
 * result, after which the list and storage summary are rebuilt. The storage entry's summary is
 * filled first from the account's cached StorageSpace and then, for a signed-in account, from an
 * asynchronous server refresh whose result is applied on the UI thread. Every step looks the
 * account up again through getAccount, so it sees whichever account is current at that moment.
 */
package com.obtazo.android.biu.ui.backup.activity.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.account.IAccount;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.CloudStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageSpace;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.SpaceFormatUtil;
import com.obtazo.android.biu.common.ToastEx;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationType;
import com.obtazo.android.biu.core.backupcore.listeners.OnResultListener;
import com.obtazo.android.biu.ui.backup.activity.UiUtils;
import com.obtazo.android.biu.ui.backup.activity.account.ChangePassword;
import com.obtazo.android.biu.ui.backup.activity.account.SignInActivity;

import org.json.JSONObject;

/**
 * Handles preference clicks for the link, change-password and storage entries, and view clicks
 * from the title bar's back button.
 */
public class AccountSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, View.OnClickListener {
    /**
     * Lets onActivityResult recognise the return from SignInActivity.
     */
    private static final int REQUEST_CODE_LOGIN = 1;

    /**
     * Its children are removed and re-added on every refresh, so the four preference fields below
     * keep the entries alive while they are detached.
     */
    private PreferenceGroup mPreferenceGroup = null;
    Preference mPreferenceEmail;
    Preference mPreferenceWebBrowser;
    Preference mPreferenceChangePassword;
    Preference mPreferenceLogin;
    /**
     * Last known storage usage; it is written from the refresh callback and read on the UI thread.
     */
    private StorageSpace mStorageSpace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature can only be requested before content is set, so this must come before
        // super.onCreate and the preferences resource.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.layout.setting_cloud);

        SettingsActivity.setLayoutResource(getPreferenceScreen());
        // The custom title is applied after the content, so that R.id.back and R.id.title exist
        // when initTitle looks them up.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_main);
        initTitle();

        // Created hidden up front so that logout can simply show it.
        initBusyDialog();

        mPreferenceGroup = (PreferenceGroup) findPreference("parent");
        mPreferenceEmail = findPreference("email");
        // The email entry only displays the address and cannot be clicked.
        mPreferenceEmail.setEnabled(false);
        mPreferenceWebBrowser = findPreference("stroage");
        mPreferenceWebBrowser.setOnPreferenceClickListener(this);
        mPreferenceChangePassword = findPreference("change_password");
        mPreferenceChangePassword.setOnPreferenceClickListener(this);
        mPreferenceLogin = findPreference("link");
        mPreferenceLogin.setOnPreferenceClickListener(this);

        // The cached space is shown at once, before any network call returns.
        IAccount account = getAccount();
        if (account != null) {
            mStorageSpace = account.getStoageSpace();
            setStorageSummay(mStorageSpace);
        }

        refreshPreferenceGroup();

        // Only a signed-in account asks the server for fresh usage numbers.
        if (account != null && account.isLoggedIn()) {
            refreshStorageSpace();
        }
    }

    @Override
    protected void onResume() {
        // The sign-in state can change while another screen is on top, so the list is rebuilt on
        // every resume.
        refreshPreferenceGroup();
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's back view registers this listener, so any click closes the screen.
        finish();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        IAccount account = getAccount();
        // The link entry toggles: a signed-in account is logged out; otherwise, with no account or
        // a signed-out one, the sign-in screen opens. Returning true marks every click as handled.
        if (preference == mPreferenceLogin) {
            if (account != null && account.isLoggedIn()) {
                logout(account);
            } else {
                startLoginActivityForResult(this, REQUEST_CODE_LOGIN, OperationType.OPERATION_IDLE.getIndex(), false);
            }
        } else if (preference == mPreferenceChangePassword) {
            startSetPasswordActivityForResult(account);
        } else if (preference == mPreferenceWebBrowser) {
            startWebBrowserActivity(account);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are passed straight to super.
        if (requestCode == REQUEST_CODE_LOGIN) {
            refreshPreferenceGroup();
            IAccount account = getAccount();
            if (account != null) {
                mStorageSpace = account.getStoageSpace();
                setStorageSummay(mStorageSpace);
            }
            // Asks the server only when the account supplied no cached space.
            if (mStorageSpace == null) {
                refreshStorageSpace();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The dialog is dismissed rather than hidden so that its window is released with the
        // activity.
        if (mBusyDialog != null) {
            mBusyDialog.dismiss();
            mBusyDialog = null;
        }
    }

    private void initTitle() {
        {
            View view =  findViewById(R.id.back);
            if (view != null) {
                view.setOnClickListener(this);
                view.setVisibility(View.VISIBLE);
            }
        }

        {
            TextView tv = (TextView)findViewById(R.id.title);
            if (tv != null) {
                tv.setText(R.string.settings_cloud_account);
                tv.setVisibility(View.VISIBLE);
            }
        }
    }

    private void refreshPreferenceGroup() {
        // Clearing first means the add order below alone sets the layout; for example, a
        // signed-out account shows email, then link.
        mPreferenceGroup.removeAll();

        IAccount account = getAccount();

        if (account == null) {
            mPreferenceLogin.setTitle(R.string.link_cloud);
            mPreferenceGroup.addPreference(mPreferenceLogin);
        } else {
            if (account.isLoggedIn()) {
                String userName = account.getEmail();
                // An empty address leaves the entry's previous title in place.
                if (!TextUtils.isEmpty(userName)) {
                    mPreferenceEmail.setTitle(userName);
                }
                mPreferenceLogin.setTitle(R.string.unlink_cloud);
                mPreferenceGroup.addPreference(mPreferenceEmail);
                mPreferenceGroup.addPreference(mPreferenceWebBrowser);
                mPreferenceGroup.addPreference(mPreferenceChangePassword);
                mPreferenceGroup.addPreference(mPreferenceLogin);
            } else {
                mPreferenceLogin.setTitle(R.string.link_cloud);
                String userName = account.getEmail();
                if (!TextUtils.isEmpty(userName)) {
                    mPreferenceEmail.setTitle(userName);
                }
                mPreferenceGroup.addPreference(mPreferenceEmail);
                mPreferenceGroup.addPreference(mPreferenceLogin);
            }
        }
    }

    private void startLoginActivityForResult(Activity activity, int requestCode, int opType, boolean bFirstGuide) {
        Intent intent = new Intent(activity, SignInActivity.class);
        // The extra is added only when true, so false leaves it absent.
        if (bFirstGuide) {
            intent.putExtra("FirstGuide", bFirstGuide);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    private void startSetPasswordActivityForResult(IAccount account) {
        // With no account, a null "UserName" is passed.
        String userName = account == null ? null : account.getEmail();

        Intent intent = new Intent(this, ChangePassword.class);
        intent.putExtra("UserName", userName);
        startActivity(intent);
    }

    /**
     * start web browser of represented cloud drive
     */
    private void startWebBrowserActivity(IAccount account) {
        Uri uri = Uri.parse(account == null ? "" : account.getWebClientURL());
        if (uri != null) {
            Intent in = new Intent(Intent.ACTION_VIEW, uri);
            try {
                // With no activity to handle the view intent, ActivityNotFoundException is caught
                // and shown as a toast rather than ending the screen.
                startActivity(in);
            } catch (ActivityNotFoundException e) {
                ToastEx.show(this,R.string.error_can_not_open);
            }
        }
    }

    /**
     * Created in initBusyDialog and cleared in onDestroy; the null checks let show and hide be
     * called after teardown.
     */
    private Dialog mBusyDialog;

    private void showBusyDialog() {
        if (mBusyDialog != null) {
            mBusyDialog.show();
        }
    }

    private void hideBusyDialog() {
        if (mBusyDialog != null) {
            mBusyDialog.hide();
        }
    }

    private void initBusyDialog() {
        // The guard keeps a single dialog per activity.
        if (mBusyDialog == null) {
            mBusyDialog = UiUtils.createProgressDialog(this);
            // Not cancelable, so the user cannot close it while logout is pending.
            mBusyDialog.setCancelable(false);
            mBusyDialog.hide();
        }
    }

    private void logout(IAccount account) {
        showBusyDialog();
        // The callback ignores success and error, so the local account is removed whatever the
        // server answers.
        account.logout(new OnResultListener() {
            @Override
            public void onResult(final boolean success, JSONObject jsonObject, BIUException error, String stackTrace) {
                // The callback's thread is not known, so the removal and the UI changes are posted
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs before refreshPreferenceGroup, so the list is rebuilt after the
                        // account manager has dropped the account.
                        StorageService.getInstance().getAccountManager().removeCurrentAccount();
                        refreshPreferenceGroup();
                        hideBusyDialog();
                    }
                });
            }
        });
    }

    private void refreshStorageSpace() {
        // Held final so that the callback reads from the same account that made the request.
        final IAccount account = getAccount();
        if (account != null && account.isLoggedIn()) {
            account.refreshStorageInfo(new OnResultListener() {
                @Override
                public void onResult(boolean success, JSONObject jsonObject,
                                     BIUException exception, String stackTrace) {
                    // On failure the summary keeps its earlier value.
                    if (success) {
                        mStorageSpace = account.getStoageSpace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checks again because the user may have signed out while the
                                // request was running.
                                IAccount current = getAccount();
                                if (current != null && current.isLoggedIn()) {
                                    setStorageSummay(mStorageSpace);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    private IAccount getAccount() {
    	// The CLOUD_POGO storage is cast to CloudStorage, so any other storage type there would
    	// throw ClassCastException.
    	CloudStorage onlieStorage = (CloudStorage)StorageService.getInstance().getStorage(StorageType.CLOUD_POGO);
        return onlieStorage.getCurrentAccount();
    }

    private void setStorageSummay(StorageSpace space) {
        // A null space leaves the summary unchanged.
        if (space == null) return;

        // a total space of 100 TB or more is shown as unlimited
        String totalString = space.mTotalSpace >= 100000000000000L ?
                getString(R.string.unlimited) : SpaceFormatUtil.toString(space.mTotalSpace, SpaceFormatUtil.UNIT_1000);

        // The used amount goes in as the first argument and the total (or the unlimited text) as
        // the second; both are formatted in base 1000.
        String summary = String.format(getString(R.string.stroage_format),
                SpaceFormatUtil.toString(space.mUsedSpace, SpaceFormatUtil.UNIT_1000),
                totalString);
        mPreferenceWebBrowser.setSummary(summary);
    }
}
