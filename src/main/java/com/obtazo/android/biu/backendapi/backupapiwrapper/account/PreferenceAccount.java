/*
 * Keeps the account's email, backend access token and cached storage space figures in one named
 * preference file, through the static helpers of BasePreference. Every method is static and takes
 * a Context, so callers share the stored values rather than instance state. Token and space each
 * have a save, get and clear method, and email has a save and get pair.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.account;

import android.content.Context;
import android.text.TextUtils;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageSpace;
import com.obtazo.android.biu.common.BasePreference;
import com.obtazo.android.cloudapis.BackendToken;

public class PreferenceAccount extends BasePreference {

    private static final String PREFERENCES_NAME_ACCOUNT = "pogoplug";

    private static final String KEY_ACCOUNTNAME = "AccountName";
    private static final String KEY_EMAIL = "Email";
    private static final String KEY_ACCESSTOKEN_TYPE = "AccessTokenType";
    private static final String KEY_ACCESSTOKEN = "AccessToken";
    private static final String KEY_FREESPACE = "FreeSpace";
    private static final String KEY_TOTALSPACE = "TotalSpace";
    private static final String KEY_STORAGE_TYPE = "StorageType";

    public static String getEmailFromPreference(Context context) {
        return getStringFromPreference(context, PREFERENCES_NAME_ACCOUNT, KEY_EMAIL, "");
    }

    /**
     * The storage type is written on every call, even when the email is empty. A non-empty email
     * goes under both the account-name and email keys, while an empty one leaves any earlier email
     * untouched.
     */
    public static void saveEmailToPreference(Context context, String email) {
        saveStringToPreference(context, PREFERENCES_NAME_ACCOUNT, KEY_STORAGE_TYPE, "CLOUD_POGO");
        if (!TextUtils.isEmpty(email)) {
            saveStringToPreference(context, PREFERENCES_NAME_ACCOUNT, KEY_ACCOUNTNAME, email);
            saveStringToPreference(context, PREFERENCES_NAME_ACCOUNT, KEY_EMAIL, email);
        }
    }

    /**
     * Never returns null: absent keys fall back to empty strings, so a missing token shows up as
     * empty parts, not as a null reference.
     */
    public static BackendToken getAccessTokenFromPreference(Context context) {
        String type = getStringFromPreference(context, PREFERENCES_NAME_ACCOUNT, KEY_ACCESSTOKEN_TYPE, "");
        String value = getStringFromPreference(context, PREFERENCES_NAME_ACCOUNT, KEY_ACCESSTOKEN, "");
        return new BackendToken(type, value);
    }

    /**
     * A null token is ignored, and each part is saved only when non-empty, so an empty type or
     * value keeps whatever was stored earlier under that key.
     */
    public static void saveAccessTokenToPreference(Context context, BackendToken token) {
        if (token != null) {
            if (!TextUtils.isEmpty(token.mType)) {
                saveStringToPreference(context, PREFERENCES_NAME_ACCOUNT, KEY_ACCESSTOKEN_TYPE, token.mType);
            }
            if (!TextUtils.isEmpty(token.mValue)) {
                saveStringToPreference(context, PREFERENCES_NAME_ACCOUNT, KEY_ACCESSTOKEN, token.mValue);
            }
        }
    }

    public static void clearAccessTokenFromPreference(Context context) {
        clearStringToPreference(context, PREFERENCES_NAME_ACCOUNT, KEY_ACCESSTOKEN_TYPE);
        clearStringToPreference(context, PREFERENCES_NAME_ACCOUNT, KEY_ACCESSTOKEN);
    }

    /**
     * Free and total are stored, and used space is rebuilt as total minus free; with nothing
     * stored both read as 0. Example: saving total 100 and used 30 stores free 70, and reading
     * back gives used 100 - 70 = 30.
     */
    public static StorageSpace getStorageSpaceFromPreference(Context context) {
        long free = getLongFromPreference(context, PREFERENCES_NAME_ACCOUNT, KEY_FREESPACE, 0L);
        long total = getLongFromPreference(context, PREFERENCES_NAME_ACCOUNT, KEY_TOTALSPACE, 0L);
        return new StorageSpace(total, total - free);
    }

    public static void saveStorageSpaceToPreference(Context context, StorageSpace storageSpace) {
        if (storageSpace == null) {
            return;
        }
        saveLongToPreference(context, PREFERENCES_NAME_ACCOUNT, KEY_FREESPACE, storageSpace.mTotalSpace - storageSpace.mUsedSpace);
        saveLongToPreference(context, PREFERENCES_NAME_ACCOUNT, KEY_TOTALSPACE, storageSpace.mTotalSpace);
    }

    public static void clearStorageSpaceFromPreference(Context context) {
        clearLongToPreference(context, PREFERENCES_NAME_ACCOUNT, KEY_FREESPACE);
        clearLongToPreference(context, PREFERENCES_NAME_ACCOUNT, KEY_TOTALSPACE);
    }
}
