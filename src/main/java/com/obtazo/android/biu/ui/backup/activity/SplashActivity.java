/*
 * Shows the animated splash view, gates the app on privacy consent and runtime permissions, then
 * opens MainActivityWithoutSlide and finishes. On first launch a PrivacyDialog must be accepted,
 * which is stored, or the process exits; with consent, analytics is initialised and
 * requirePermissions builds permission groups for the device's API level. When any listed
 * permission is missing, PermissionsDialog asks for them and the process exits unless all are
 * granted. The boolean flags are set by getPermission, requirePatchPermissions and the animation
 * listener and read by WaitPermissonRunnable, a one-second polling loop.
 */
package com.obtazo.android.biu.ui.backup.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.backupcore.PreferenceFirstLaunch;
import com.obtazo.android.biu.ui.backup.dialog.PermissionsDialog;
import com.obtazo.android.biu.ui.backup.dialog.PrivacyDialog;
import com.obtazo.android.biu.ui.backup.model.PermissionGroupItem;
import com.obtazo.android.biu.ui.backup.model.PermissionItem;
import com.obtazo.utm4j.AnalyticsConfig;
import com.obtazo.utm4j.NeroAnalyticsManager;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends FragmentActivity {
    private Context mContext;

    /**
     * Created in onCreate on the main thread, so anything posted to it from another thread runs on
     * the main thread.
     */
    private Handler m_handler;
    /**
     * Filled in onCreate and read on focus change for the display height.
     */
    private DisplayMetrics m_metric = new DisplayMetrics();

    /**
     * State read by WaitPermissonRunnable: whether the checked permissions are granted, whether a
     * request was needed, whether the user has answered it, and whether the splash animation has
     * finished.
     */
    private boolean mIsPermissonAllowed = false;
    private boolean mIsNeedRequirePermission = false;
    private boolean mIsUserAnswerPermissionRequirement = false;
    private boolean mIsAnimationEnd = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Must come before setContentView, as Android rejects window features once content has
        // been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View splashView = LayoutInflater.from(this).inflate(R.layout.activity_splash, null);

        setContentView(splashView);
        mContext = this;

        getWindowManager().getDefaultDisplay().getMetrics(m_metric);

        m_handler = new Handler();

        // The animation only sets mIsAnimationEnd; the dialog paths below navigate without waiting
        // for it.
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.splash_show);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mIsAnimationEnd = true;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        splashView.startAnimation(animation);

        // Consent is asked only until it has been stored; declining ends the whole process with
        // System.exit rather than just finishing the activity.
        if (!PreferenceFirstLaunch.getAllowAppPrivacy(this)) {

            PrivacyDialog dialog = PrivacyDialog.newInstance();
            dialog.setOnPrivacyDialogListener((e) -> {
                if (!e.AllowPrivacy) {
                    System.exit(0);
                } else {
                    PreferenceFirstLaunch.setAllowAppPrivacy(this, true);
                    initComponentsAfterAllowPrivacy();
                    requirePermissions();
                }
            });
            dialog.show(getSupportFragmentManager(), "Privacy");
        } else {
            // Consent already stored: the same two steps as after accepting, in the same order.
            initComponentsAfterAllowPrivacy();
            requirePermissions();
        }
    }


    private void initComponentsAfterAllowPrivacy() {
        // Initialises analytics with the application context, which outlives this activity; called
        // only once privacy consent exists.
        NeroAnalyticsManager.getInstance().init(this.getApplicationContext(), AnalyticsConfig.builder()
                .subtitle("Nero BackItUp Android").
                        analysisCollector(1).build());

    }

    private void requirePermissions() {
        // Flattens every group's items into one list for the granted check.
        ArrayList<PermissionItem> allPermissions = new ArrayList<>();

        ArrayList<PermissionGroupItem> validPermissionGroups = createPermissionGroups();
        for (PermissionGroupItem g :
                validPermissionGroups) {
            for (PermissionItem item :
                    g.getPermissionItems()) {
                allPermissions.add(item);
            }
        }

        // An empty list, as below API 23, skips the check and goes straight on; otherwise the
        // dialog appears only when PermissionsDialog.checkPatchPermissionItems reports false, and
        // anything short of all granted exits the process.
        if (allPermissions.size() > 0 && !PermissionsDialog.checkPatchPermissionItems(this, allPermissions)) {
            PermissionsDialog dialog = PermissionsDialog.newInstance(validPermissionGroups);
            dialog.setOnPermissionsDialogListener((e) -> {
                if (e.IsAllGranted) {
                    gotoMainActivity();
                } else {
                    System.exit(0);
                }
            });
            dialog.show(getSupportFragmentManager(), "Permissions");
        } else {
            gotoMainActivity();
        }
    }

    public class WaitPermissonRunnable implements Runnable {

        /**
         * Each round sleeps one second on a fresh thread, then decides: it exits the process when
         * the user has answered and permissions are not allowed, starts another round while the
         * animation runs or while a needed request is unanswered or not allowed, and otherwise
         * opens the main screen.
         */
        @Override
        public void run() {
            try {
                Thread.sleep(1000);

                if (isUserDenied()) {
                    System.exit(0);
                } else {
                    if (!mIsAnimationEnd) {
                        new Thread(new WaitPermissonRunnable()).start();
                    } else {
                        if (!mIsNeedRequirePermission) {
                            gotoMainActivity();
                        } else {
                            if (mIsPermissonAllowed && mIsUserAnswerPermissionRequirement) {
                                gotoMainActivity();
                            } else {
                                new Thread(new WaitPermissonRunnable()).start();
                            }
                        }

                    }
                }
            } catch (InterruptedException e) {
                // An interrupted sleep ends the polling without a decision, since no new round is
                // started.
                e.printStackTrace();
            }
        }

    }

    private boolean isUserDenied() {
        // Denied means the user has answered and permissions are still not allowed; an unanswered
        // request is not a denial.
        if (!mIsPermissonAllowed && mIsUserAnswerPermissionRequirement) {
            return true;
        }
        return false;
    }

    private void gotoMainActivity() {
        // Posted to the main-thread handler so this may be called from WaitPermissonRunnable's
        // background thread; finishing means Back does not return to the splash.
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, MainActivityWithoutSlide.class);
                SplashActivity.this.startActivity(intent);
                SplashActivity.this.finish();
            }
        });
    }

    private void gotoIntentSetting() {
        // Opens the system details page for this package; a failure to start it is only logged.
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        intent.setData(uri);
        try {
            mContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestWriteSettings() {
        // WRITE_SETTINGS is granted through a settings screen, not a runtime prompt, so from API
        // 23 the user is sent there when canWrite is false; the result returns with request code
        // 1002.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(getApplicationContext())) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 1002);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only 1002 is handled here: if writing system settings is still not allowed, a long toast
        // warns that system-setting backup and restore will fail.
        if (1002 == requestCode) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (!Settings.System.canWrite(getApplicationContext())) {
                    Toast.makeText(mContext, "System setting permission Denied. backup/restore system setting will be failed", Toast.LENGTH_LONG).show();
                }
            }
        }

        // Every result, 1002 included, is then handed to each attached fragment, skipping null
        // entries.
        List<Fragment> backupFragments = this.getSupportFragmentManager().getFragments();
        for (Fragment fragment : backupFragments) {
            if (null != fragment) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs each time focus is gained; by then the layout is done, so getLocationOnScreen
        // returns real coordinates.
        if (hasFocus) {
            int h = m_metric.heightPixels;
            int density = m_metric.densityDpi;
            float scaleFactor = m_metric.density;

            View line = findViewById(R.id.spliteLine);

            ImageView logo = (ImageView) findViewById(R.id.splashBottomLogo);
            if (logo != null && line != null) {
                int[] localtion = new int[2];
                line.getLocationOnScreen(localtion);

                int lineX = localtion[0];
                int lineY = localtion[1];

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) logo
                        .getLayoutParams();
                // The logo's bottom margin is the display height minus the line's top y minus 50
                // px. Example: height 1920 and lineY 1500 give 370, which puts the logo's bottom
                // 50 px below the line when its parent spans the whole display.
                layoutParams.bottomMargin = h - lineY - 50;
                logo.setLayoutParams(layoutParams);
            }
        }
    }

    private ArrayList<PermissionGroupItem> createPermissionGroups() {
        // Returns no groups below API 23, where permissions are granted at install. From API 33
        // the media read permissions replace the two external storage ones and a notification
        // group is added: 5 groups with 9 permissions, against 4 groups with 7 permissions on API
        // 23 to 32.
        ArrayList<PermissionGroupItem> groups = new ArrayList<>();

        final int sdkverion = Build.VERSION.SDK_INT;
        if (sdkverion >= 23) {

            PermissionGroupItem contactGroup = new PermissionGroupItem(getString(R.string.contacts),
                    getString(R.string.permission_contacts_required_explain));
            contactGroup.getPermissionItems().add(new PermissionItem(Manifest.permission.GET_ACCOUNTS));
            contactGroup.getPermissionItems().add(new PermissionItem(Manifest.permission.READ_CONTACTS));
            contactGroup.getPermissionItems().add(new PermissionItem(Manifest.permission.WRITE_CONTACTS));
            groups.add(contactGroup);


            PermissionGroupItem phoneGroup = new PermissionGroupItem(getString(R.string.phone),
                    getString(R.string.permission_phone_required_explain));
            phoneGroup.getPermissionItems().add(new PermissionItem(Manifest.permission.READ_PHONE_STATE));
            groups.add(phoneGroup);


            PermissionGroupItem storageGroup = new PermissionGroupItem(getString(R.string.storage),
                    getString(R.string.permission_storage_required_explain));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                storageGroup.getPermissionItems().add(new PermissionItem(Manifest.permission.READ_MEDIA_AUDIO));
                storageGroup.getPermissionItems().add(new PermissionItem(Manifest.permission.READ_MEDIA_VIDEO));
                storageGroup.getPermissionItems().add(new PermissionItem(Manifest.permission.READ_MEDIA_IMAGES));
            } else {
                storageGroup.getPermissionItems().add(new PermissionItem(Manifest.permission.WRITE_EXTERNAL_STORAGE));
                storageGroup.getPermissionItems().add(new PermissionItem(Manifest.permission.READ_EXTERNAL_STORAGE));
            }
            groups.add(storageGroup);

            PermissionGroupItem locationGroup = new PermissionGroupItem(getString(R.string.location),
                    getString(R.string.permission_location_required_explain));
            locationGroup.getPermissionItems().add(new PermissionItem(Manifest.permission.ACCESS_FINE_LOCATION));
            groups.add(locationGroup);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionGroupItem notificationGroup = new PermissionGroupItem(getString(R.string.settings_enable_notification),
                        getString(R.string.notification_summary));
                notificationGroup.getPermissionItems().add(new PermissionItem(Manifest.permission.POST_NOTIFICATIONS));
                groups.add(notificationGroup);
            }
        }
        return groups;
    }

    private void getPermission() {

        // Builds the same list as createPermissionGroups minus notifications; when all are
        // granted, or below API 23, it sets mIsPermissonAllowed, otherwise it marks a request as
        // needed and asks with request code 1001.
        final int sdkverion = Build.VERSION.SDK_INT;
        if (sdkverion >= 23) {
            ArrayList<String> validPermissions = new ArrayList<>();
            validPermissions.add(Manifest.permission.GET_ACCOUNTS);
            validPermissions.add(Manifest.permission.READ_CONTACTS);
            validPermissions.add(Manifest.permission.WRITE_CONTACTS);


            validPermissions.add(Manifest.permission.READ_PHONE_STATE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                validPermissions.add(Manifest.permission.READ_MEDIA_AUDIO);
                validPermissions.add(Manifest.permission.READ_MEDIA_VIDEO);
                validPermissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            } else {
                validPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                validPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            validPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

            boolean isCheckedAll = checkPatchPermissions(validPermissions);
            if (!isCheckedAll) {

                mIsNeedRequirePermission = true;
                requirePatchPermissions(validPermissions, 1001);

            } else {
                mIsPermissonAllowed = true;
            }
        } else {
            mIsPermissonAllowed = true;
        }
    }

    private boolean checkPatchPermissions(ArrayList<String> permissions) {
        // Stops at the first permission not granted; an empty list counts as all granted.
        for (String item : permissions) {
            int result = checkSelfPermission(item);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requirePatchPermissions(ArrayList<String> permissions, int requestCode) {
        // Clears the answered flag before asking, so WaitPermissonRunnable keeps polling until a
        // new answer is recorded.
        mIsUserAnswerPermissionRequirement = false;
        requestPermissions(permissions.toArray(new String[permissions.size()]), requestCode);
    }

}
