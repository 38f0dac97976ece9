package com.obtazo.android.biu.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

/**
 * Facts about the phone this app runs on: its identity, model, country, user, free space and screen
 * class, plus the soft keyboard helpers the account screens use.
 */
public class HardwareUtils {
    private static final String PREFS_NAME = "hardware";
    private static final String KEY_INSTALLATION_ID = "installation_id";

    /**
     * The phone identity is also the name of the marker file in a backup device folder: "." plus
     * 32 lowercase hex characters, 33 characters in all. It is the MD5 of the Android ID. Without
     * an Android ID, a random id is made once and kept in this app's preferences.
     */
    public static String getPhoneIdentity(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String source;
        if (!TextUtils.isEmpty(androidId)) {
            source = androidId;
        } else {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            source = prefs.getString(KEY_INSTALLATION_ID, null);
            if (TextUtils.isEmpty(source)) {
                source = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_INSTALLATION_ID, source).commit();
            }
        }
        return "." + md5Hex(source);
    }

    private static String md5Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                builder.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The model name, used as the name of this phone's backup device folder.
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * Manufacturer and model, e.g. "Google Pixel 7". The manufacturer is left out when the model
     * already starts with it.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (TextUtils.isEmpty(manufacturer)
                || (model != null && model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US)))) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * The country code of the default locale, e.g. "DE".
     */
    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The serial number of the Android user this app runs as (0 for the owner).
     */
    public static long getUserSerial(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        if (userManager == null) {
            return 0;
        }
        return userManager.getSerialNumberForUser(Process.myUserHandle());
    }

    /**
     * Bytes this app may still write on the primary external storage, where restored files go. 0
     * when it cannot be reached.
     */
    public static long getAvailableExternalStorageSize() {
        File externalStorage = Environment.getExternalStorageDirectory();
        return externalStorage == null ? 0 : externalStorage.getUsableSpace();
    }

    /**
     * Large and extra-large screens count as tablets.
     */
    public static boolean isTablet(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The system locale can be backed up and restored only where this app may change the system
     * configuration and the platform still has ActivityManagerNative, which the restorer calls.
     */
    public static boolean supportLocales(Context context) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.CHANGE_CONFIGURATION)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            Class.forName("android.app.ActivityManagerNative").getMethod("getDefault");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void hidekeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focuses the field and shows the keyboard. The window's soft input mode also asks for it, so
     * this works before the field is attached (e.g. from onCreate).
     */
    public static void showKeyboard(Activity activity, EditText editText) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
