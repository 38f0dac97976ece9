/*
 * Builds the backup settings screen and keeps it in step with the application settings and the
 * selected backup target. On every resume it empties the preference group and inflates it again
 * from XML, wires listeners and summaries through initPreference, applies custom layouts, picks
 * which storage-specific entries to show from the selected target's type, and disables the
 * management category while a backup runs. Clicks open child activities, most of them through
 * startActivityForResult with request codes that onActivityResult maps to follow-up actions.
 * Switch changes write straight into the application settings and restart the scheduler or
 * reminder. Restore and delete first check that the selected storage is accessible and, if not,
 * send the user to connect or sign in, going on with the operation once a successful result comes
 * back.
 */
package com.obtazo.android.biu.ui.backup.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.obtazo.android.biu.BIUApplication;
import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.SDCardStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageSpace;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageVolume;
import com.obtazo.android.biu.common.SpaceFormatUtil;
import com.obtazo.android.biu.common.ToastEx;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.BackupCore;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationType;
import com.obtazo.android.biu.ui.backup.activity.AboutActivity;
import com.obtazo.android.biu.ui.backup.activity.BackupSelectSourceActivity;
import com.obtazo.android.biu.ui.backup.activity.DeleteBackupActivity;
import com.obtazo.android.biu.ui.backup.activity.RestoreSelectDeviceActivity;
import com.obtazo.android.biu.ui.backup.activity.SelectStorageActivity;
import com.obtazo.android.biu.ui.backup.activity.account.SignInActivity;
import com.obtazo.android.biu.ui.backup.activity.pconnection.PCConnectionActivity;
import com.obtazo.android.biu.ui.backup.model.BackupSourceModel;
import com.obtazo.android.biu.ui.backup.model.BackupStateModel;
import com.obtazo.android.biu.ui.backup.model.SourceItem;
import com.obtazo.android.biu.ui.backup.model.StorageItem;
import com.obtazo.android.biu.ui.backup.model.StorageModel;
import com.obtazo.android.biu.ui.backup.view.SwitchPreference;

import java.util.Date;
import java.util.List;

/**
 * One instance serves as click listener, change listener and back-button listener, so the handlers
 * below tell sources apart by comparing identity against the stored fields.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener, View.OnClickListener {
    /**
     * Looked up again on every resume by initDynamicCategory; backupSettingCategory gets the
     * storage-specific entries removed and added back, while backupManagmentCategory is enabled or
     * disabled as a whole.
     */
    private PreferenceCategory backupSettingCategory;
    private PreferenceCategory backupManagmentCategory;

    private Preference mSelect_target;
    private Preference mSelect_source;
    private Preference mBackupAndBattery;
    private Preference mDelete;
    private Preference mRestore;
    private Preference mAbout;
    private Preference mFeedBack;
    private Preference mAccount;
    private Preference mPc;
    private SwitchPreference mBackupSchdule;
    private SwitchPreference mEnableNotification;
    private SwitchPreference mOnlyWifi;

    /**
     * Total SD card space in 100 MB steps, so a card of 32000 MB gives 320.
     */
    private int allSizeSeekBar;

    private BackupStateModel mBackupStateModel;

    /**
     * Codes in the 1xx range open setting screens directly; the 2xx codes below tell
     * onActivityResult whether restore or delete should go on after the user connects to a PC or
     * signs in.
     */
    private static final int REQUEST_CODE_PC = 101;
    private static final int REQUEST_CODE_BACKUP_SCHEDULE = 102;
    private static final int REQUEST_CODE_SOURCE = 103;
    private static final int REQUEST_CODE_TARGET = 104;
    private static final int REQUEST_CODE_LOCALSTORAGE = 105;
    private static final int REQUEST_CODE_BATTERY = 106;
    private static final int REQUEST_CODE_STORAGEPATH = 107;

    private static final int REQUEST_CODE_RESTORE_CONNECT_PC = 201;
    private static final int REQUEST_CODE_RESTORE_SIGNIN_CLOUD = 202;
    private static final int REQUEST_CODE_DELETE_CONNECT_PC = 203;
    private static final int REQUEST_CODE_DELETE_SIGNIN_CLOUD = 204;

    /**
     * Reset and then set by setSupportMenu from the selected target's type; at most one of the
     * three is true at a time.
     */
    private boolean mSupportCloudMenu = false;
    private boolean mSupportPcMenu = false;
    private boolean mSupportSdcardMenu = false;

    private Resources res;
    /**
     * Filled in initDynamicCategory from the freshly inflated XML; they are added to or removed
     * from backupSettingCategory depending on whether the target is an SD card.
     */
    private Preference sdcardRootPreference = null;
    private Preference sdcardStoragePreference = null;

    private BIUApplication mApplication;

    /**
     * Group from the last inflation, kept so that the next onResume can empty it before the XML is
     * inflated again.
     */
    PreferenceGroup mParent = null;

    /**
     * Last enabled state pushed by updatePreferenceOrDisable. onResume resets it to false so that,
     * on the newly inflated preferences, only a running backup leads to a change.
     */
    private boolean oldDisableSetting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before the content view exists, and
        // PreferenceActivity's onCreate sets that content. This call must therefore come before
        // super.onCreate, and setFeatureInt must come after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_main);

        mApplication = BIUApplication.getInstance();

        initTitle();
        res = this.getResources();

        // Consulted on each resume to decide whether backup management should be disabled.
        mBackupStateModel = (BackupStateModel) mApplication.getBackupStateModel();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Everything below runs on each resume, so summaries changed in a child screen appear when
        // the user comes back.
        oldDisableSetting = false;

        if (mParent != null) {
            mParent.removeAll();
        }
        // Inflated again on each resume, so every preference field is replaced by a fresh object
        // before the init methods run.
        addPreferencesFromResource(R.xml.activity_settings);
        mParent = (PreferenceGroup) findPreference("parent");

        initPreference();

        // Runs while every storage-specific entry is still in the tree, before
        // updatePreferenceOrRemove takes some out, so entries added back later already carry the
        // custom layout.
        SettingsActivity.setLayoutResource(this.getPreferenceScreen());

        // Has to run before updatePreferenceOrRemove, which reads the flags this sets.
        setSupportMenu();
        updatePreferenceOrRemove();
        updatePreferenceOrDisable(mBackupStateModel.isRunning());
    }

    protected void initTitle() {
        // The views come from the custom title layout set in onCreate; the null checks leave the
        // title as it is when that layout lacks them.
        View backbutton = findViewById(R.id.back);
        if (backbutton != null) {
            backbutton.setOnClickListener(this);
            backbutton.setVisibility(View.VISIBLE);
        }
        TextView title = (TextView) findViewById(R.id.title);
        if (title != null) {
            title.setText(R.string.settings);
            title.setVisibility(View.VISIBLE);
        }
    }

    private void initPreference() {
        // Has to run first: initBackupManagment removes entries from backupManagmentCategory, and
        // updatePreferenceOrRemove edits backupSettingCategory, and both categories are looked up
        // here.
        initDynamicCategory();
        // Backup Source
        initBackupManagment();
        // Backup Setting
        initBackupSetting();
        // General
        initGeneral();
    }

    private void setSupportMenu(){
        setDefaultMenu();
        // Any type ID other than 1, 2 or 3 leaves all three flags false, and
        // updatePreferenceOrRemove then shows no storage-specific entries.
        int targetControlType = this.getCurrentTargetItem().getOriginalTypeID();
        // 1 = cloud, 2 = PC, 3 = SD card
        if(targetControlType == 1){
            mSupportCloudMenu = true;
        }else if(targetControlType == 2){
            mSupportPcMenu = true;
        }else if(targetControlType == 3){
            mSupportSdcardMenu = true;
        }
    }

    private void setDefaultMenu(){
        mSupportCloudMenu = false;
        mSupportPcMenu = false;
        mSupportSdcardMenu = false;
    }

    /**
     * Removes all five storage entries and then adds back only the group for the active target; a
     * cloud target, for example, gets the account entry and the Wi-Fi-only switch. Returns false
     * when no target type matched.
     */
    private boolean updatePreferenceOrRemove(){
        setDefaultPreference();
        if(isSupportCloudMenu()){
            backupSettingCategory.addPreference(mAccount);
            backupSettingCategory.addPreference(mOnlyWifi);
        }else if(isSupportPcMenu()){
            backupSettingCategory.addPreference(mPc);
        }else if(isSupportSdcardMenu()){
            backupSettingCategory.addPreference(sdcardRootPreference);
            backupSettingCategory.addPreference(sdcardStoragePreference);
        }else {
            return false;
        }

        return true;
    }

    private void updatePreferenceOrDisable(boolean isDisable){
        // Acts only when the state changes, so repeated calls with the same value do nothing.
        if(oldDisableSetting != isDisable){
            oldDisableSetting = isDisable;
            if(isDisable){
                // The whole management category is switched, so source, target, restore and delete
                // all follow the running state together.
                if(backupManagmentCategory !=null){
                    backupManagmentCategory.setEnabled(false);
                }
                if(sdcardRootPreference != null){
                    sdcardRootPreference.setEnabled(false);
                }
            }else{
                if(backupManagmentCategory !=null){
                    backupManagmentCategory.setEnabled(true);
                }
                if(sdcardRootPreference != null){
                    sdcardRootPreference.setEnabled(true);
                }
            }
        }

    }

    private void setDefaultPreference(){
        backupSettingCategory.removePreference(mAccount);
        backupSettingCategory.removePreference(mPc);
        backupSettingCategory.removePreference(sdcardRootPreference);
        backupSettingCategory.removePreference(sdcardStoragePreference);
        backupSettingCategory.removePreference(mOnlyWifi);
    }

    public boolean isSupportCloudMenu(){
        return mSupportCloudMenu;
    }

    public boolean isSupportPcMenu(){
        return mSupportPcMenu;
    }

    public boolean isSupportSdcardMenu(){
        return mSupportSdcardMenu;
    }

    /**
     * Walks the tree depth first: screens and categories get their own layout and then recurse
     * into their children, while leaf preferences get the plain layout.
     */
    public static void setLayoutResource(Preference pref) {
        if (pref instanceof PreferenceScreen) {
            PreferenceScreen ps = (PreferenceScreen) pref;
            ps.setLayoutResource(R.layout.preference_screen);
            for (int i = 0, count = ps.getPreferenceCount(); i < count; ++i) {
                setLayoutResource(ps.getPreference(i));
            }
        } else if (pref instanceof PreferenceCategory) {
            PreferenceCategory pc = (PreferenceCategory) pref;
            pc.setLayoutResource(R.layout.preference_category);
            for (int i = 0, count = pc.getPreferenceCount(); i < count; ++i) {
                setLayoutResource(pc.getPreference(i));
            }
        } else {
            pref.setLayoutResource(R.layout.preference);
        }
    }

    void updateBackupScheduleSummary() {

        // The schedule is stored as minutes after midnight, so 570 gives hour 570 / 60 = 9 and
        // minute 570 % 60 = 30, shown in the device's time format; only the time part of the Date
        // is used.
        String time = DateFormat.getTimeFormat(this).format(new 

        Date(2013, 1, 1, mApplication.getSettings().getBackupSchedule() / 60, mApplication.getSettings()
                .getBackupSchedule() % 60, 0));

        String dayofweeks = mApplication.getSettings().isEnableAutoBackup() ? getString(R.string.settings_backup_schedule_summary)
                : getString(R.string.settings_backup_schedule_summary_2);
        // With auto backup on, the summary format takes the time, the day count and a day word;
        // with it off, the second string is used as it stands.
        int days = mApplication.getSettings().getBackupDays();

        // A count of 0 or 1 picks the singular word; 2 or more picks the plural.
        String day = days <= 1 ? getString(R.string.day) : getString(R.string.days);

        dayofweeks = mApplication.getSettings().isEnableAutoBackup() ? String.format(dayofweeks, time, days, day) 
                : dayofweeks;

        mBackupSchdule.setSummary(dayofweeks);
        mBackupSchdule.setChecked(mApplication.getSettings().isEnableAutoBackup());

    }

    /**
     * Pads values below 10 with a leading zero, so 7 becomes "07" and 12 stays "12".
     */
    public StringBuilder formatNumber(int val) {
        StringBuilder sb = new StringBuilder();
        if (val < 10) {
            sb.append("0").append(val);
        } else {
            sb.append(val);
        }
        return sb;
    }

    void updateBackupAndBatterySummary() {
        // Puts the stored battery threshold into the localized summary format.
        String summary = String.format(getString(R.string.settings_backup_and_battery_summary), mApplication.getSettings()
                .getStopBackupWhenBatteryBelow());
        if (mBackupAndBattery != null) {
            mBackupAndBattery.setSummary(summary);
        }
    }

    void updateSourceSummary() {
        List<SourceItem> selectedItems = BackupSourceModel.getInstance().getSelectedItems();

        StringBuilder stringBuilder = new StringBuilder();

        int size = selectedItems.size();
        // When every item is selected, a single default summary is shown instead of the full list.
        if (size == BackupSourceModel.getInstance().getItems().size()) {
            stringBuilder.append(res.getString(R.string.source_default_summary));
        } else {
            for (SourceItem item : selectedItems) {
                stringBuilder.append(res.getString(item.getName()));
                // Items are compared by identity with the last selected item, so no comma follows
                // it: A and B give "A, B". An empty selection gives an empty summary unless the
                // item list is empty too.
                if (item != selectedItems.get(size - 1)) {
                    stringBuilder.append(", ");
                }
            }
        }

        if (mSelect_source != null) {
            mSelect_source.setSummary(stringBuilder.toString());
        }
    }

    void updateTargetSummary() {
        StorageItem item = getCurrentTargetItem();
        // With no selected item the name is empty, and the restore and delete summaries still get
        // the from_target format with that empty name.
        String summary = (item != null) ? item.getName() : "";
        if (mSelect_target != null) {
            mSelect_target.setSummary(summary);
        }

        summary = String.format(getString(R.string.from_target), summary);

        if (mRestore != null) {
            mRestore.setSummary(summary);
        }

        if (mDelete != null) {
            mDelete.setSummary(summary);
        }
    }

    private void initPcPreference() {
        mPc = (Preference) findPreference("pc");
        if (mPc != null) {
            updatePcSummary();
            mPc.setOnPreferenceClickListener(this);
        }
    }

    private void updatePcSummary() {
        PCStorage pcStorage = (PCStorage) StorageService.getInstance().getStorage(StorageType.PC);
        // The summary changes only while the PC storage is accessible; otherwise the text already
        // on the preference stays.
        String name = pcStorage.isAccessible() ? pcStorage.getServerName() : null;
        if (name != null && mPc != null) {
            mPc.setSummary(name);
        }
    }

    void updateUsageReach() {
        // Returns when the usage preference has not been found yet, for example during the first
        // call from updateStoragePath before initDynamicCategory has looked it up.
        if (sdcardStoragePreference == null) {
            return;
        }

        updateUsageDefault();

        String dayofweeks = res.getString(R.string.sdcard_usage_reach_summary);

        // Usage is stored in 100 MB steps, so multiplying by 100 gives megabytes: a stored 96 is
        // shown as 9600.
        int ps = mApplication.getSettings().getSdcardUsage() * 100;

        dayofweeks = String.format(dayofweeks, ps);

        if (sdcardStoragePreference != null) {
            sdcardStoragePreference.setSummary(dayofweeks);
        }

    }

    private void updateUsageDefault() {
        StorageSpace space = null;
        try {
            // A BIUException is printed and treated like missing space information, leaving the
            // stored settings as they were.
            space = StorageService.getInstance().getStorage(StorageType.SDCARD).getSpace();
        } catch (BIUException e) {
            e.printStackTrace();
        }

        // With no space data, or a total of zero, nothing is recalculated and the stored values
        // stay.
        if (space == null || space.mTotalSpace == 0) return;

        // The division truncates, so 32050 MB gives 320 steps.
        allSizeSeekBar = (int) (SpaceFormatUtil.getMB(space.mTotalSpace) / 100.0f);

        // Only when the card size differs from the stored one is usage reset to 30 percent of the
        // steps, so 320 steps give 96. A limit the user chose stays in place while the same card
        // remains.
        if (allSizeSeekBar != mApplication.getSettings().getAllSizeSeekBar()) {
            mApplication.getSettings().setSdcardUsage((int) (allSizeSeekBar * 0.3));
            mApplication.getSettings().setAllSizeSeekBar(allSizeSeekBar);
        }
    }

    private void showScheduleSettings() {
        startActivityForResult(new Intent(this, SettingBackupScheduleActivity.class), REQUEST_CODE_BACKUP_SCHEDULE);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == mBackupSchdule) {
            showScheduleSettings();

            return true;
        } else if (preference == mBackupAndBattery) {
            startActivityForResult(new Intent(this, SettingBatteryActivity.class), REQUEST_CODE_BATTERY);

            return true;
        } else if (preference == mPc) {
            startActivityForResult(new Intent(this, PCConnectionActivity.class), REQUEST_CODE_PC);
            return true;
        } else if (preference == mSelect_source) {
            Intent intent = new Intent(this, BackupSelectSourceActivity.class);
            intent.putExtra("fromSetting", true);
            startActivityForResult(intent, REQUEST_CODE_SOURCE);
            return true;
        } else if (preference == mSelect_target) {
            Intent intent = new Intent(this, SelectStorageActivity.class);
            intent.putExtra("fromSetting", true);
            startActivityForResult(intent, REQUEST_CODE_TARGET);
            return true;
        } else if (preference == mRestore) {
            // An inaccessible SD card only shows error toast 102, since there is nothing to
            // connect to. Other storage types prompt for a PC connection or sign-in, and
            // onActivityResult goes on from there.
            if (!StorageModel.getInstance().getSelectedStorage().isAccessible()) {
                if (StorageModel.getInstance().getSelectedStorage().getType() == StorageType.SDCARD) {
                    ToastEx.showErrorMessage(this, 102);
                } else {
                    askStorageAccessableForRestore();
                }
                return true;
            }
            startActivity(new Intent(this, RestoreSelectDeviceActivity.class));
            return true;
        } else if (preference == mDelete) {
            if (!StorageModel.getInstance().getSelectedStorage().isAccessible()) {
                if (StorageModel.getInstance().getSelectedStorage().getType() == StorageType.SDCARD) {
                    ToastEx.showErrorMessage(this, 102);
                } else {
                    askStorageAccessableForDelete();
                }
                return true;
            }

            startActivity(new Intent(this, DeleteBackupActivity.class));
            return true;
        } else if (preference == mAbout) {
            startActivity(new Intent(this, AboutActivity.class));
            return true;
        } else if (preference == mFeedBack) {
            showFeedbackActivity();
            return true;
        } else if (preference == mAccount) {
            startActivity(new Intent(this, AccountSettingsActivity.class));
            return true;
        } else if (preference == sdcardStoragePreference) {
            startActivityForResult(new Intent(this, SettingLocalStorageActivity.class), REQUEST_CODE_LOCALSTORAGE);
            return true;
        } else if (preference == sdcardRootPreference) {
            startActivityForResult(new Intent(this, SettingStoragePathActivity.class), REQUEST_CODE_STORAGEPATH);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful PC connection screen may have changed the server, so the summary is read
        // again.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_PC) {
            updatePcSummary();
        }

        if ((requestCode == REQUEST_CODE_RESTORE_CONNECT_PC
                || requestCode == REQUEST_CODE_RESTORE_SIGNIN_CLOUD)&& resultCode == RESULT_OK) {
            // A successful result alone is not enough; accessibility is checked again before the
            // restore screen opens.
            if (StorageModel.getInstance().getSelectedStorage().isAccessible()) {
                startActivity(new Intent(this, RestoreSelectDeviceActivity.class));
            }
        }

         if ((requestCode == REQUEST_CODE_DELETE_CONNECT_PC
                || requestCode == REQUEST_CODE_DELETE_SIGNIN_CLOUD) && resultCode == RESULT_OK) {
            if (StorageModel.getInstance().getSelectedStorage().isAccessible()) {
                startActivity(new Intent(this, DeleteBackupActivity.class));
            }

        }

        // Called last so the platform still sees every result after this class's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == mEnableNotification) {
            mApplication.getSettings().setEnableNotification((Boolean) newValue);
            BackupCore.getInstance().startReminder();
            return true;
        } else if (preference == mBackupSchdule) {
            mApplication.getSettings().setEnableAutoBackup((Boolean) newValue);
            // The summary is rebuilt at once because its text differs between auto backup on and
            // off.
            updateBackupScheduleSummary();
            mBackupSchdule.setChecked((Boolean) newValue);
            // Restarts scheduling so the new enabled state takes effect without leaving the
            // screen.
            BackupCore.getInstance().startSchedule();
            return true;
        } else if(preference == mOnlyWifi){
            mApplication.getSettings().setCloudOnlyWifi((Boolean) newValue);
            return true;
        }
        return false;
    }

    private void updateStoragePath() {

        SDCardStorage sdcardStorage = (SDCardStorage) StorageService.getInstance().getStorage(StorageType.SDCARD);

        StorageVolume workingVolume = null;
        try {
            // A BIUException leaves the volume null, and the method returns without touching the
            // summary.
            workingVolume = sdcardStorage.getWorkingVolume();
        } catch (BIUException e) {
            e.printStackTrace();
        }

        if (workingVolume == null) {
            return;
        }

        // Update summary
        if (sdcardRootPreference != null) {
            if (sdcardRootPreference != null) {
                // Shows the working volume's description and refreshes the usage summary, which
                // depends on the same card.
                sdcardRootPreference.setSummary(workingVolume.mDescription);
                updateUsageReach();
            }
        }
    }

    public void showFeedbackActivity() {
    }

    private void initDynamicCategory() {
        // Looked up inside the parent group from the current inflation, so these references match
        // the preferences now on screen.
        backupSettingCategory = (PreferenceCategory) mParent.findPreference("backup_setting");
        backupManagmentCategory = (PreferenceCategory) mParent.findPreference("backup_managment");

        sdcardRootPreference = (Preference) findPreference("backup_folder");
        sdcardRootPreference.setOnPreferenceClickListener(this);
        // Runs before sdcardStoragePreference is found on the lines below, so the explicit
        // updateUsageReach call after the lookup is what sets the usage summary on the new
        // preference.
        updateStoragePath();

        sdcardStoragePreference = (Preference) findPreference("usage_reach");
        if (sdcardStoragePreference != null) {
            updateUsageReach();
            sdcardStoragePreference.setOnPreferenceClickListener(this);
        }
    }

    private void initGeneral() {
        mAbout = (Preference) findPreference("about");
        // The feedback entry gets a listener and is then removed from the general group when that
        // group exists, so it does not appear on screen.
        mAbout.setOnPreferenceClickListener(this);

        mFeedBack = (Preference) findPreference("feedback");
        mFeedBack.setOnPreferenceClickListener(this);

        PreferenceGroup g = (PreferenceGroup) findPreference("general_group");
        if (g != null && mFeedBack != null) {
            g.removePreference(mFeedBack);
        }
    }

    private void initBackupSetting() {
        mAccount = (Preference) findPreference("account");
        mAccount.setOnPreferenceClickListener(this);

        mOnlyWifi = (SwitchPreference) findPreference("only_wifi");
        mOnlyWifi.setOnPreferenceChangeListener(this);
        mOnlyWifi.setChecked(mApplication.getSettings().isCloudOnlyWifi());

        mBackupSchdule = (SwitchPreference) findPreference("backup_schedule");
        // The schedule switch has both listeners: toggling goes through onPreferenceChange, while
        // a click opens the schedule settings screen.
        mBackupSchdule.setOnPreferenceChangeListener(this);
        mBackupSchdule.setOnPreferenceClickListener(this);
        mBackupSchdule.setChecked(mApplication.getSettings().isEnableAutoBackup());
        updateBackupScheduleSummary();

        mBackupAndBattery = findPreference("backup_and_battery");
        mBackupAndBattery.setOnPreferenceClickListener(this);
        updateBackupAndBatterySummary();

        mEnableNotification = (SwitchPreference) findPreference("enable_notification");
        mEnableNotification.setChecked(mApplication.getSettings().isEnableNotification());
        mEnableNotification.setOnPreferenceChangeListener(this);

        // Finds the PC preference and sets its summary from the current connection.
        initPcPreference();
    }
    private void initBackupManagment() {
        mSelect_source = (Preference) findPreference("select_source");
        mSelect_source.setOnPreferenceClickListener(this);
        updateSourceSummary();

        mSelect_target = (Preference) findPreference("select_target");
        mSelect_target.setOnPreferenceClickListener(this);

        mRestore = (Preference) findPreference("restore");
        mRestore.setOnPreferenceClickListener(this);
        // The restore preference is hidden on API 30 and above
        if (Build.VERSION.SDK_INT >= 30) {
            if(backupManagmentCategory != null){
                backupManagmentCategory.removePreference(mRestore);
            }
        }

        mDelete = (Preference) findPreference("delete");
        mDelete.setOnPreferenceClickListener(this);

        // Runs after mRestore and mDelete are assigned, because it writes their summaries as well
        // as the target summary.
        updateTargetSummary();
    }

    @Override
    public void onClick(View v) {
        // Only the title back button is registered with this listener, so any click closes the
        // screen.
        finish();
    }

    @Override
    public void finish() {
        // The transition is overridden after finish so the screen slides out to the right.
        super.finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private StorageItem getCurrentTargetItem() {
        // Shared by setSupportMenu and updateTargetSummary, so the shown entries and the target
        // summary come from the same selected item.
        return StorageModel.getInstance().getSelectedItem();
    }

    // restore intent
    private void askStorageAccessableForRestore() {
        // The type comes from StorageService's current storage. A PC opens the connection screen,
        // a cloud target opens sign-in, and any other type starts nothing.
        StorageType type = StorageService.getInstance().getCurrentStorage().getType();
        if (type == StorageType.PC) {
            startPCConnection(this, REQUEST_CODE_RESTORE_CONNECT_PC, OperationType.OPERATION_RESTORE.getIndex(), true);
        } else if (type == StorageType.CLOUD_POGO) {
            startLogin(this, REQUEST_CODE_RESTORE_SIGNIN_CLOUD, OperationType.OPERATION_RESTORE.getIndex(), true);
        }
    }

    // Delete intent
    private void askStorageAccessableForDelete() {

        // Same routing as for restore, but with the delete request codes, so onActivityResult
        // opens the delete screen afterwards.
        StorageType type = StorageService.getInstance().getCurrentStorage().getType();
        if(type == StorageType.PC){
            startPCConnection(this, REQUEST_CODE_DELETE_CONNECT_PC, OperationType.OPERATION_DELETE.getIndex(), true);
        }else if(type == StorageType.CLOUD_POGO){
            startLogin(this, REQUEST_CODE_DELETE_SIGNIN_CLOUD, OperationType.OPERATION_DELETE.getIndex(), true);
        }
    }

    private void startPCConnection(Activity activity, int requestCode, int operation, boolean forFinish){
        Intent intent = new Intent(activity, PCConnectionActivity.class);
        // The operation index goes along as the "operation" extra, while the request code brings
        // the result back to onActivityResult.
        intent.putExtra("operation", operation);
        activity.startActivityForResult(intent, requestCode);
    }

    private void startLogin(Activity activity, int requestCode, int operation, boolean forFinish){
        // No operation extra is sent to sign-in, so only the request code tells restore from
        // delete when the result returns.
        activity.startActivityForResult(new Intent(activity, SignInActivity.class), requestCode);
    }
}
