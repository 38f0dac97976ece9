/*
 * Defines the backup-side storage for contacts as seven tables: accounts, groups, the user
 * profile, the profile's raw contact, raw contacts, their data rows and per-account settings. Each
 * table has a column description that names every column with its Java type and the columns that
 * identify a row for updates; some descriptions also name compare columns. The descriptions are
 * public static, so ContactsMetaDB builds its meta tables from the very same objects, and the
 * constructor hands each one to ensureDataTableExists. count reports how many stored raw contacts
 * have an account type that ContactsRestorer says needs sync.
 */
package com.obtazo.android.biu.core.backupcore.database;

import android.database.Cursor;

import com.obtazo.android.biu.common.exception.DatabaseException;
import com.obtazo.android.biu.core.backupcore.restorer.ContactsRestorer;

import java.io.File;

public class ContactsDataDB extends AbstractDataDB {
    /**
     * Table names are shared with ContactsMetaDB, which passes them to ensureMetaTableExists and
     * getLastRowMapping, so renaming one changes both databases.
     */
    public static final String TBL_ACCOUNTS = "accounts";
    public static final String TBL_GROUPS = "groups";
    public static final String TBL_PROFILE = "profile";
    public static final String TBL_PROFILE_RAW_CONTACT = "profileRawContact";
    public static final String TBL_RAW_CONTACTS = "rawContacts";
    public static final String TBL_RAW_CONTACTS_DATA = "rawContactsData";
    public static final String TBL_SETTINGS = "settings";

    /**
     * Each description is built once, when the class is initialised, in declaration order. The
     * builder methods read no other static field, so that order does not matter now, but a builder
     * that read a later field would see null.
     */
    public static final ColumnsDescription accountsColumnsDescription = prepareAccountColumnDescription();
    public static final ColumnsDescription groupsColumnsDescription = groupsColumnsColumnDescription();
    public static final ColumnsDescription profileColumnsDescription = profileColumnsDescription();
    public static final ColumnsDescription profileRawContactColumnsDescription = profileRawContactColumnsDescription();
    public static final ColumnsDescription rawContactMetaInfoColumnsDescription = prepareRawColumnsColumnDescription();
    public static final ColumnsDescription rawContactDataDefaultColumnsDescription = rawContactDataDefaultColumnsDescription();
    public static final ColumnsDescription settingsColumnsDescription = settingsColumnsDescription();

    /**
     * Accounts have no _id; a row is identified and compared by the pair of account name and
     * account type, so two accounts with the same name but different types stay distinct.
     */
    private static ColumnsDescription prepareAccountColumnDescription() {
        ColumnsDescription r = new ColumnsDescription();

        r.put("account_name", String.class);
        r.put("account_type", String.class);

        //Primary for update
        r.addPrimaryColumn("account_name");
        r.addPrimaryColumn("account_type");

        //For compare
        r.addCompareColumn("account_name");
        r.addCompareColumn("account_type");

        return r;
    }

    /**
     * Groups are keyed by _id alone and get no compare columns, unlike accounts and settings;
     * account_name and account_type are ordinary columns here.
     */
    private static ColumnsDescription groupsColumnsColumnDescription() {
        ColumnsDescription r = new ColumnsDescription();

        // _id is the one Integer column; every other group column, including flags such as deleted
        // and group_visible, is kept as a String.
        r.put("_id", Integer.class);
        r.put("title", String.class);
        r.put("notes", String.class);
        r.put("system_id", String.class);
        r.put("group_visible", String.class);
        r.put("deleted", String.class);
        r.put("should_sync", String.class);
        r.put("account_name", String.class);
        r.put("account_type", String.class);

        //Primary for update
        r.addPrimaryColumn("_id");

        return r;
    }

    /**
     * Describes the user profile contact row: _id is an Integer and is the only primary column,
     * and all other columns, timestamps and flags included, are Strings.
     */
    private static ColumnsDescription profileColumnsDescription() {
        ColumnsDescription r = new ColumnsDescription();

        r.put("_id", Integer.class);
        r.put("times_contacted", String.class);
        r.put("contact_status", String.class);
        r.put("phonetic_name", String.class);
        r.put("phonetic_name_style", String.class);
        r.put("is_user_profile", String.class);
        r.put("lookup", String.class);
        r.put("contact_status_icon", String.class);
        r.put("last_time_contacted", String.class);
        r.put("display_name_source", String.class);
        r.put("photo_uri", String.class);
        r.put("photo_thumb_uri", String.class);
        r.put("contact_chat_capability", String.class);
        r.put("photo_id", String.class);
        r.put("send_to_voicemail", String.class);
        r.put("custom_ringtone", String.class);
        r.put("name_raw_contact_id", String.class);
        r.put("photo_file_id", String.class);
        r.put("has_phone_number", String.class);
        r.put("contact_status_label", String.class);
        r.put("display_name", String.class);
        r.put("sort_key_alt", String.class);
        r.put("in_visible_group", String.class);
        r.put("starred", String.class);
        r.put("display_name_alt", String.class);
        r.put("sort_key", String.class);
        r.put("contact_presence", String.class);
        r.put("contact_status_res_package", String.class);
        r.put("contact_status_ts", String.class);

        //Primary for update
        r.addPrimaryColumn("_id");

        return r;
    }

    /**
     * Same shape for the raw contact behind the profile; it also carries the sync1 to sync4
     * columns, the account fields and raw_contact_is_user_profile, and is again keyed only by _id.
     */
    private static ColumnsDescription profileRawContactColumnsDescription() {
        ColumnsDescription r = new ColumnsDescription();

        r.put("_id", Integer.class);
        r.put("times_contacted", String.class);
        r.put("phonetic_name", String.class);
        r.put("data_set", String.class);
        r.put("phonetic_name_style", String.class);
        r.put("contact_id", String.class);
        r.put("version", String.class);
        r.put("last_time_contacted", String.class);
        r.put("aggregation_mode", String.class);
        r.put("name_verified", String.class);
        r.put("dirty", String.class);
        r.put("display_name_source", String.class);
        r.put("send_to_voicemail", String.class);
        r.put("account_type", String.class);
        r.put("account_type_and_data_set", String.class);
        r.put("custom_ringtone", String.class);
        r.put("sync4", String.class);
        r.put("sync3", String.class);
        r.put("sync2", String.class);
        r.put("sync1", String.class);
        r.put("deleted", String.class);
        r.put("account_name", String.class);
        r.put("display_name", String.class);
        r.put("raw_contact_is_user_profile", String.class);
        r.put("sort_key_alt", String.class);
        r.put("starred", String.class);
        r.put("sort_key", String.class);
        r.put("display_name_alt", String.class);
        r.put("sourceid", String.class);

        //Primary for update
        r.addPrimaryColumn("_id");

        return r;
    }

    /**
     * Describes ordinary raw contacts, the table the count method reads; account_type here is the
     * value passed to ContactsRestorer.isAccountTypeNeedSync.
     */
    private static ColumnsDescription prepareRawColumnsColumnDescription() {
        ColumnsDescription r = new ColumnsDescription();

        r.put("_id", Integer.class);
        r.put("contact_id", String.class);
        r.put("aggregation_mode", String.class);
        r.put("deleted", String.class);
        r.put("times_contacted", String.class);
        r.put("last_time_contacted", String.class);
        r.put("starred", String.class);
        r.put("custom_ringtone", String.class);
        r.put("send_to_voicemail", String.class);
        r.put("sourceid", String.class);
        r.put("dirty", String.class);
        r.put("sync1", String.class);
        r.put("sync2", String.class);
        r.put("sync3", String.class);
        r.put("sync4", String.class);
        r.put("account_name", String.class);
        r.put("account_type", String.class);

        //Primary for update
        r.addPrimaryColumn("_id");

        return r;
    }

    /**
     * Holds one row per contact data item: mimetype tells what the generic data1 to data15 columns
     * hold, and raw_contact_id links the row to a raw contact.
     */
    private static ColumnsDescription rawContactDataDefaultColumnsDescription() {
        ColumnsDescription r = new ColumnsDescription();

        r.put("_id", Integer.class);
        r.put("mimetype", String.class);
        r.put("raw_contact_id", String.class);
        r.put("is_primary", String.class);
        r.put("is_super_primary", String.class);
        r.put("data_version", String.class);
        r.put("data_sync1", String.class);
        r.put("data_sync2", String.class);
        r.put("data_sync3", String.class);
        r.put("data_sync4", String.class);
        r.put("data1", String.class);
        r.put("data2", String.class);
        r.put("data3", String.class);
        r.put("data4", String.class);
        r.put("data5", String.class);
        r.put("data6", String.class);
        r.put("data7", String.class);
        r.put("data8", String.class);
        r.put("data9", String.class);
        r.put("data10", String.class);
        r.put("data11", String.class);
        r.put("data12", String.class);
        r.put("data13", String.class);
        r.put("data14", String.class);
        r.put("data15", Object.class);//Untyped column

        //Primary for update
        r.addPrimaryColumn("_id");

        return r;
    }

    /**
     * Per-account sync and visibility settings, keyed and compared like the accounts table on
     * account_name plus account_type; summ_count and summ_phones are stored as String like the
     * rest.
     */
    private static ColumnsDescription settingsColumnsDescription() {
        ColumnsDescription r = new ColumnsDescription();

        r.put("account_name", String.class);
        r.put("account_type", String.class);
        r.put("should_sync", String.class);
        r.put("ungrouped_visible", String.class);
        r.put("any_unsynced", String.class);
        r.put("summ_count", String.class);
        r.put("summ_phones", String.class);

        //Primary for update
        r.addPrimaryColumn("account_name");
        r.addPrimaryColumn("account_type");

        //For compare
        r.addCompareColumn("account_name");
        r.addCompareColumn("account_type");

        return r;
    }

    /* One instance of ContactsDataDB handle one instance of database at instancing */
    public ContactsDataDB(File file) throws DatabaseException {
        // Java requires super(file) to come first. The seven ensure calls then run in a fixed
        // order, and if any of them throws DatabaseException, the constructor fails and no
        // instance is returned.
        super(file);

        ensureDataTableExists(TBL_ACCOUNTS, accountsColumnsDescription);
        ensureDataTableExists(TBL_GROUPS, groupsColumnsDescription);
        ensureDataTableExists(TBL_PROFILE, profileColumnsDescription);
        ensureDataTableExists(TBL_PROFILE_RAW_CONTACT, profileRawContactColumnsDescription);
        ensureDataTableExists(TBL_RAW_CONTACTS, rawContactMetaInfoColumnsDescription);
        ensureDataTableExists(TBL_RAW_CONTACTS_DATA, rawContactDataDefaultColumnsDescription);
        ensureDataTableExists(TBL_SETTINGS, settingsColumnsDescription);
    }

    @Override
    public int count() throws DatabaseException {
        // Projects only account_type, with no selection, ordering or grouping, so every raw
        // contact row is read and column index 0 is that account type.
        Cursor cursor = query(TBL_RAW_CONTACTS, new String[]{"account_type"}, null, null, null, null, null);
        try {
            // A null cursor and an empty table both fall through to return 0.
            if (cursor != null && cursor.moveToFirst()) {
                int r = 0;
                do {
                    // Only rows whose account type needs sync are counted; for three rows typed A,
                    // B, A where only A qualifies, the result is 2.
                    if (ContactsRestorer.isAccountTypeNeedSync(cursor.getString(0))) {
                        r++;
                    }
                } while (cursor.moveToNext());

                return r;
            }

            return 0;
        } finally {
            // The return inside try still runs this finally block, so the cursor is closed on
            // every path, including an exception thrown by the restorer check.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
