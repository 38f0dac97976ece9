/*
 * Copies the device's contacts provider content (accounts, groups, profile, profile raw contacts,
 * raw contacts, their data rows and sync settings) into a ContactsDataDB file, one table at a
 * time. index() runs seven steps in a fixed order. Each step records its table's source URI with
 * insertTableUrl, reads a cursor, turns each row into ContentValues and passes them to the
 * inherited index(table, description, list) in batches of 50. The raw contacts step fills
 * mRawContactsWhiteList, and the data step keeps only rows whose raw contact is in it, so that
 * order must hold. In counting mode only the raw contacts step does work, and its count is what
 * index() reports.
 */
package com.obtazo.android.biu.core.backupcore.indexer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.DatabaseException;
import com.obtazo.android.biu.core.backupcore.database.ContactsDataDB;
import com.obtazo.android.biu.core.backupcore.restorer.ContactsRestorer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactsIndexer extends AbsDataIndexer {
    /**
     * Columns read from the groups table; the cursor's column names become the keys of each copied
     * row, and every value is read as a string.
     */
    private static final String[] projectionGroups = {
            ContactsContract.Groups._ID,
            ContactsContract.Groups.TITLE,
            ContactsContract.Groups.NOTES,
            ContactsContract.Groups.SYSTEM_ID,
            ContactsContract.Groups.GROUP_VISIBLE,
            ContactsContract.Groups.DELETED,
            ContactsContract.Groups.SHOULD_SYNC,
            ContactsContract.Groups.ACCOUNT_NAME,
            ContactsContract.Groups.ACCOUNT_TYPE
    };
    /**
     * Raw contact columns; _ID and ACCOUNT_TYPE are found by name in indexRawContacts, so
     * reordering this list does not break those lookups.
     */
    private static final String[] projectionRawContactMetaInfo = {
            // MetaInfo
            ContactsContract.RawContacts._ID, /* 0 for contact */
            ContactsContract.RawContacts.CONTACT_ID,
            ContactsContract.RawContacts.AGGREGATION_MODE,
            ContactsContract.RawContacts.DELETED,
            ContactsContract.RawContacts.TIMES_CONTACTED,
            ContactsContract.RawContacts.LAST_TIME_CONTACTED, /* 5 for contact */
            ContactsContract.RawContacts.STARRED,
            ContactsContract.RawContacts.CUSTOM_RINGTONE,
            ContactsContract.RawContacts.SEND_TO_VOICEMAIL,
            ContactsContract.RawContacts.SOURCE_ID,
            ContactsContract.RawContacts.DIRTY,/* 10 for contact */
            ContactsContract.RawContacts.SYNC1,
            ContactsContract.RawContacts.SYNC2,
            ContactsContract.RawContacts.SYNC3,
            ContactsContract.RawContacts.SYNC4,
            ContactsContract.RawContacts.ACCOUNT_NAME,/* 15 for contact */
            ContactsContract.RawContacts.ACCOUNT_TYPE,
    };
    /**
     * Data table columns; apart from _ID, a column is copied only if
     * rawContactDataDefaultColumnsDescription knows its type, so a column added here but absent
     * there is dropped from every row.
     */
    public static final String[] projectionRawContactData = {
            // Data
            ContactsContract.Data._ID,/* 0 for contact */
            ContactsContract.Data.MIMETYPE,
            ContactsContract.Data.RAW_CONTACT_ID,
            ContactsContract.Data.IS_PRIMARY,
            ContactsContract.Data.IS_SUPER_PRIMARY,
            ContactsContract.Data.DATA_VERSION, /* 5 for contact */
            ContactsContract.Data.DATA1,
            ContactsContract.Data.DATA2,
            ContactsContract.Data.DATA3,
            ContactsContract.Data.DATA4,
            ContactsContract.Data.DATA5, /* 10 for contact */
            ContactsContract.Data.DATA6,
            ContactsContract.Data.DATA7,
            ContactsContract.Data.DATA8,
            ContactsContract.Data.DATA9,
            ContactsContract.Data.DATA10,/* 15 for contact */
            ContactsContract.Data.DATA11,
            ContactsContract.Data.DATA12,
            ContactsContract.Data.DATA13,
            ContactsContract.Data.DATA14,
            ContactsContract.Data.DATA15,/* 20 for contact */
            ContactsContract.Data.SYNC1,
            ContactsContract.Data.SYNC2,
            ContactsContract.Data.SYNC3,
            ContactsContract.Data.SYNC4
    };
    /**
     * Per-account settings columns, all copied as strings.
     */
    private static final String[] projectionSettings = {
            // Settings
            ContactsContract.Settings.ACCOUNT_NAME,
            ContactsContract.Settings.ACCOUNT_TYPE,
            ContactsContract.Settings.SHOULD_SYNC,
            ContactsContract.Settings.UNGROUPED_VISIBLE,
            ContactsContract.Settings.ANY_UNSYNCED,
            ContactsContract.Settings.UNGROUPED_COUNT,
            ContactsContract.Settings.UNGROUPED_WITH_PHONES
    };
    /**
     * Keys are the raw contact ids read by the last non-counting indexRawContacts run; values are
     * always 0L and only key membership is used. It is cleared at the start of every
     * indexRawContacts call, so after a counting run it is empty.
     */
    private HashMap<Long, Long> mRawContactsWhiteList = new HashMap<Long, Long>();

    public ContactsIndexer(File externalStorageDataTypeDir, File newDataDBDir, Context context) throws DatabaseException {
        super(externalStorageDataTypeDir, newDataDBDir, context);
        // The data database is opened on mNewDataDBFile, inherited from the base class; every
        // index step writes through this object.
        mNewDataDB = new ContactsDataDB(mNewDataDBFile);
    }

    @Override
    public IndexedInfo index(boolean countingOnly) throws BIUException, SQLiteException {
        int tableRawContactsCount = 0;
        IndexedInfo indexedInfo = new IndexedInfo();

        indexAccounts(countingOnly);
        indexGroups(countingOnly);
        indexProfile(countingOnly);
        indexProfileRawContact(countingOnly);
        // Must run before indexRawContactsData, which filters data rows by the whitelist this call
        // builds; in the other order no data row would match.
        tableRawContactsCount = indexRawContacts(countingOnly);
        indexRawContactsData(countingOnly);
        indexSettings(countingOnly);

        indexedInfo.mTotalCount = tableRawContactsCount;
        // With zero raw contacts the file is not listed, even if accounts, groups or settings were
        // written to it.
        if (indexedInfo.mTotalCount > 0) {
            if (!compareDataDBFileMD5()) {
                indexedInfo.mIndexedFiles = new ArrayList<File>();
                indexedInfo.mIndexedFiles.add(mNewDataDBFile);
            }
        }

        return indexedInfo;
    }

    /**
     * Writes one row (name and type) per device account into "accounts" and returns the number of
     * accounts, a value index() does not use.
     */
    private int indexAccounts(boolean countingOnly) throws BIUException {
        int accountsCount = 0;
        if (countingOnly) {
            return 0;
        }
        // The URL is recorded as null because accounts come from AccountManager, not from a
        // content provider.
        mNewDataDB.insertTableUrl("accounts", null);
        AccountManager accountManager = (AccountManager) mContext.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] accounts = accountManager.getAccounts();
        accountsCount = accounts.length;
        if (accounts != null && accounts.length > 0) {
            List<ContentValues> cvList = new ArrayList<ContentValues>();

            for (Account acc : accounts) {
                ContentValues values = new ContentValues();
                values.put("account_name", acc.name);
                values.put("account_type", acc.type);
                cvList.add(values);

                // Flushes every 50 rows. The list is cleared right after index() returns, so
                // index() must be finished with the values by then. With 120 accounts the batches
                // are 50, 50 and, at the flush below, 20.
                if (50 == cvList.size()) {
                    index("accounts", ContactsDataDB.accountsColumnsDescription, cvList);
                    cvList.clear();
                }
            }

            // Writes the last partial batch; skipped when the count is an exact multiple of 50.
            if (!cvList.isEmpty()) {
                index("accounts", ContactsDataDB.accountsColumnsDescription, cvList);
            }
        }
        return accountsCount;
    }

    /**
     * Copies every group row, all columns as strings, into "groups" in batches of 50. Returns the
     * row count, or 0 when the cursor is null or empty.
     */
    private int indexGroups(boolean countingOnly) throws BIUException {
        int groupsCount = 0;
        if (countingOnly) {
            return 0;
        }
        mNewDataDB.insertTableUrl("groups", ContactsContract.Groups.CONTENT_URI.toString());
        Cursor cursorGroups = null;
        try {
            cursorGroups = mContext.getContentResolver().query(ContactsContract.Groups.CONTENT_URI, projectionGroups, null, null, null);
            if (cursorGroups != null) {
                if (cursorGroups.getCount() > 0) {
                    groupsCount = cursorGroups.getCount();
                    List<ContentValues> cvList = new ArrayList<ContentValues>();
                    // Safe because getCount() > 0 was just checked; the do/while then visits each
                    // row exactly once.
                    cursorGroups.moveToFirst();
                    do {
                        ContentValues values = new ContentValues();
                        int count = cursorGroups.getColumnCount();
                        for (int i = 0; i < count; i++) {
                            // getString turns numeric columns such as GROUP_VISIBLE into their
                            // text form.
                            values.put(cursorGroups.getColumnName(i), cursorGroups.getString(i));
                        }
                        cvList.add(values);

                        if (50 == cvList.size()) {
                            index("groups", ContactsDataDB.groupsColumnsDescription, cvList);
                            cvList.clear();
                        }
                    } while (cursorGroups.moveToNext());

                    if (!cvList.isEmpty()) {
                        index("groups", ContactsDataDB.groupsColumnsDescription, cvList);
                    }
                }
            }
        } finally {
            if (cursorGroups != null) {
                cursorGroups.close();
            }
        }
        return groupsCount;
    }

    /**
     * Copies the user's own profile contact from the contacts provider's profile URI into
     * "profile"; the null projection means every column the provider returns is copied as a
     * string.
     */
    private int indexProfile(boolean countingOnly) throws BIUException {
        int profileCount = 0;
        if (countingOnly) {
            return 0;
        }
        Uri PROFILE_CONTENT_URI = Uri.parse("content://com.android.contacts/" + "profile");
        mNewDataDB.insertTableUrl("profile", PROFILE_CONTENT_URI.toString());
        Cursor cursorProfile = null;
        try {
            cursorProfile = mContext.getContentResolver().query(PROFILE_CONTENT_URI, null, null, null, null);
            if (cursorProfile != null) {
                if (cursorProfile.getCount() > 0) {
                    profileCount = cursorProfile.getCount();
                    List<ContentValues> cvList = new ArrayList<ContentValues>();
                    cursorProfile.moveToFirst();
                    do {
                        ContentValues values = new ContentValues();
                        int count = cursorProfile.getColumnCount();
                        for (int i = 0; i < count; i++) {
                            values.put(cursorProfile.getColumnName(i), cursorProfile.getString(i));
                        }

                        cvList.add(values);

                        if (50 == cvList.size()) {
                            index("profile", ContactsDataDB.profileColumnsDescription, cvList);
                            cvList.clear();
                        }
                    } while (cursorProfile.moveToNext());

                    if (!cvList.isEmpty()) {
                        index("profile", ContactsDataDB.profileColumnsDescription, cvList);
                    }
                }
            }
        } finally {
            if (cursorProfile != null) {
                cursorProfile.close();
            }
        }
        return profileCount;
    }

    /**
     * Same flow as indexProfile, for the profile's raw contacts, written to "profileRawContact" in
     * batches of 50.
     */
    private int indexProfileRawContact(boolean countingOnly) throws BIUException {
        int profileRawContactCount = 0;
        if (countingOnly) {
            return 0;
        }
        Uri PROFILE_CONTENT_URI = Uri.parse("content://com.android.contacts/" + "profile/raw_contacts");
        mNewDataDB.insertTableUrl("profileRawContact", PROFILE_CONTENT_URI.toString());
        Cursor cursorProfileRawContact = null;
        try {
            cursorProfileRawContact = mContext.getContentResolver().query(PROFILE_CONTENT_URI, null, null, null, null);
            if (cursorProfileRawContact != null) {
                if (cursorProfileRawContact.getCount() > 0) {
                    profileRawContactCount = cursorProfileRawContact.getCount();
                    List<ContentValues> cvList = new ArrayList<ContentValues>();
                    cursorProfileRawContact.moveToFirst();
                    do {
                        ContentValues values = new ContentValues();
                        int count = cursorProfileRawContact.getColumnCount();
                        for (int i = 0; i < count; i++) {
                            values.put(cursorProfileRawContact.getColumnName(i), cursorProfileRawContact.getString(i));
                        }
                        cvList.add(values);

                        if (50 == cvList.size()) {
                            index("profileRawContact", ContactsDataDB.profileRawContactColumnsDescription, cvList);
                            cvList.clear();
                        }
                    } while (cursorProfileRawContact.moveToNext());

                    if (!cvList.isEmpty()) {
                        index("profileRawContact", ContactsDataDB.profileRawContactColumnsDescription, cvList);
                    }
                }
            }
        } finally {
            if (cursorProfileRawContact != null) {
                cursorProfileRawContact.close();
            }
        }
        return profileRawContactCount;
    }

    /**
     * Unlike the other steps, this one also runs in counting mode. There it writes no rows and
     * counts only raw contacts whose account type ContactsRestorer.isAccountTypeNeedSync accepts.
     * Otherwise it counts every non-deleted raw contact, copies its columns as strings and adds
     * its id to the whitelist. Example: one raw contact of an accepted type and one of a rejected
     * type give 1 when counting and 2 when indexing.
     */
    private int indexRawContacts(boolean countingOnly) throws BIUException {
        int rawContactsCount = 0;
        // The table URL is recorded even in counting mode.
        mNewDataDB.insertTableUrl("rawContacts", ContactsContract.RawContacts.CONTENT_URI.toString());
        // Clearing first stops ids from an earlier call from letting stale data rows through.
        mRawContactsWhiteList.clear();
        Cursor cursorRawContacts = null;
        try {
            // Deleted raw contacts are excluded here, and because of the whitelist their data rows
            // are excluded too.
            cursorRawContacts = mContext.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projectionRawContactMetaInfo, ContactsContract.RawContacts.DELETED + " != 1", null, null);

            if (cursorRawContacts != null) {
                if (cursorRawContacts.getCount() > 0) {
                    // Column positions are looked up by name once, before the loop.
                    int idx = cursorRawContacts.getColumnIndex(ContactsContract.RawContacts._ID);
                    int idxAccountType = cursorRawContacts.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
                    List<ContentValues> cvList = new ArrayList<ContentValues>();

                    cursorRawContacts.moveToFirst();
                    do {
                        if (countingOnly) {
                            // In counting mode nothing is added to cvList, so the final flush
                            // below does nothing.
                            String accountType = cursorRawContacts.getString(idxAccountType);
                            if (ContactsRestorer.isAccountTypeNeedSync(accountType)) {
                                rawContactsCount++;
                            }
                        } else {
                            rawContactsCount++;
                            Long rawContactId = cursorRawContacts.getLong(idx);
                            // Only the key matters; the 0L value is never read.
                            mRawContactsWhiteList.put(rawContactId, 0L);
                            ContentValues values = new ContentValues();
                            int count = cursorRawContacts.getColumnCount();
                            for (int i = 0; i < count; i++) {
                                values.put(cursorRawContacts.getColumnName(i), cursorRawContacts.getString(i));
                            }

                            cvList.add(values);
                            if (50 == cvList.size()) {
                                index("rawContacts", ContactsDataDB.rawContactMetaInfoColumnsDescription, cvList);
                                cvList.clear();
                            }
                        }
                    } while (cursorRawContacts.moveToNext());

                    if (!cvList.isEmpty()) {
                        index("rawContacts", ContactsDataDB.rawContactMetaInfoColumnsDescription, cvList);
                    }
                }
            }
        } finally {
            if (cursorRawContacts != null) {
                cursorRawContacts.close();
            }
        }
        return rawContactsCount;
    }

    /**
     * Copies data rows of whitelisted raw contacts into "rawContactsData", taking each column's
     * type from rawContactDataDefaultColumnsDescription, and returns how many rows were copied.
     * The query has no selection, so rows of deleted raw contacts are read and then skipped in the
     * loop.
     */
    private int indexRawContactsData(boolean countingOnly) throws BIUException {
        int rawContactsDataCount = 0;
        if (countingOnly) {
            return 0;
        }
        mNewDataDB.insertTableUrl("rawContactsData", ContactsContract.Data.CONTENT_URI.toString());

        Cursor cursorData = null;
        try {
            cursorData = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projectionRawContactData, null, null, null);
            if (cursorData != null) {
                if (cursorData.getCount() > 0) {
                    int idx = cursorData.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID);
                    List<ContentValues> cvList = new ArrayList<ContentValues>();
                    cursorData.moveToFirst();
                    do {
                        // Boxed to Long so that containsKey matches the Long keys stored by
                        // indexRawContacts.
                        Long rawContactId = cursorData.getLong(idx);
                        if (mRawContactsWhiteList.containsKey(rawContactId)) {
                            rawContactsDataCount++;

                            ContentValues values = new ContentValues();
                            int count = cursorData.getColumnCount();
                            for (int i = 0; i < count; i++) {
                                String columnName = cursorData.getColumnName(i);
                                // _ID is always stored as a string, whatever the description says
                                // about it.
                                if (TextUtils.equals(columnName, ContactsContract.Data._ID)) {
                                    values.put(columnName, cursorData.getString(i));
                                } else {
                                    // A column the description does not list gets a null type and
                                    // is left out of the row.
                                    Class<?> columnType = ContactsDataDB.rawContactDataDefaultColumnsDescription.getColumnType(columnName);
                                    if (columnType != null) {
                                        final String stringClassName = String.class.getName();
                                        if (stringClassName.equals(columnType.getName())) {
                                            try {
                                                // If reading as text throws SQLiteException, the raw
                                                // bytes are kept instead, so the value is still
                                                // copied.
                                                values.put(columnName, cursorData.getString(i));
                                            } catch (SQLiteException e) {
                                                values.put(columnName, cursorData.getBlob(i));
                                            }
                                        } else {
                                            // Any type other than String is stored as bytes
                                            // through getBlob.
                                            values.put(columnName, cursorData.getBlob(i));
                                        }
                                    }
                                }
                            }
                            cvList.add(values);

                            if (50 == cvList.size()) {
                                index("rawContactsData", ContactsDataDB.rawContactDataDefaultColumnsDescription, cvList);
                                cvList.clear();
                            }
                        }
                    } while (cursorData.moveToNext());

                    if (!cvList.isEmpty()) {
                        index("rawContactsData", ContactsDataDB.rawContactDataDefaultColumnsDescription, cvList);
                    }
                }
            }
        } finally {
            if (cursorData != null) {
                cursorData.close();
            }
        }
        return rawContactsDataCount;
    }

    /**
     * Copies the per-account contact settings rows into "settings" as strings in batches of 50,
     * and returns the row count.
     */
    private int indexSettings(boolean countingOnly) throws BIUException {
        int settingsCount = 0;
        if (countingOnly) {
            return 0;
        }
        mNewDataDB.insertTableUrl("settings", ContactsContract.Settings.CONTENT_URI.toString());
        Cursor cursorSetting = null;
        try {
            cursorSetting = mContext.getContentResolver().query(ContactsContract.Settings.CONTENT_URI, projectionSettings, null, null, null);
            if (cursorSetting != null) {
                if (cursorSetting.getCount() > 0) {
                    settingsCount = cursorSetting.getCount();
                    List<ContentValues> cvList = new ArrayList<ContentValues>();
                    cursorSetting.moveToFirst();
                    do {
                        ContentValues values = new ContentValues();
                        int count = cursorSetting.getColumnCount();
                        for (int i = 0; i < count; i++) {
                            values.put(cursorSetting.getColumnName(i), cursorSetting.getString(i));
                        }
                        cvList.add(values);

                        if (50 == cvList.size()) {
                            index("settings", ContactsDataDB.settingsColumnsDescription, cvList);
                            cvList.clear();
                        }
                    } while (cursorSetting.moveToNext());

                    if (!cvList.isEmpty()) {
                        index("settings", ContactsDataDB.settingsColumnsDescription, cvList);
                    }
                }
            }
        } finally {
            if (cursorSetting != null) {
                cursorSetting.close();
            }
        }
        return settingsCount;
    }
}
