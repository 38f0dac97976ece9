package host.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It keeps contacts, raw contacts, data rows, groups, settings and the (empty) user
 * profile in an in-memory SQLite database and answers the URIs of ContactsContract that the app
 * reads and writes: contacts, raw_contacts, data, groups, settings, profile and
 * profile/raw_contacts, each also with /#.
 * <p>
 * As on a phone, a new raw contact gets its own aggregate contact, a structured name sets the
 * display name of both, deleting a raw contact marks it deleted unless the caller is a sync
 * adapter (caller_is_syncadapter=true), and every write notifies observers of the URI.
 */
public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int RAW_CONTACTS = 3;
    private static final int RAW_CONTACTS_ID = 4;
    private static final int DATA = 5;
    private static final int DATA_ID = 6;
    private static final int GROUPS = 7;
    private static final int GROUPS_ID = 8;
    private static final int SETTINGS = 9;
    private static final int PROFILE = 10;
    private static final int PROFILE_RAW_CONTACTS = 11;

    private static final String[] TABLES = {null, "contacts", "contacts", "raw_contacts", "raw_contacts", "data", "data",
            "groups", "groups", "settings", "profile", "profile_raw_contacts"};

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        String authority = ContactsContract.AUTHORITY;
        mMatcher.addURI(authority, "contacts", CONTACTS);
        mMatcher.addURI(authority, "contacts/#", CONTACTS_ID);
        mMatcher.addURI(authority, "raw_contacts", RAW_CONTACTS);
        mMatcher.addURI(authority, "raw_contacts/#", RAW_CONTACTS_ID);
        mMatcher.addURI(authority, "data", DATA);
        mMatcher.addURI(authority, "data/#", DATA_ID);
        mMatcher.addURI(authority, "groups", GROUPS);
        mMatcher.addURI(authority, "groups/#", GROUPS_ID);
        mMatcher.addURI(authority, "settings", SETTINGS);
        mMatcher.addURI(authority, "profile", PROFILE);
        mMatcher.addURI(authority, "profile/raw_contacts", PROFILE_RAW_CONTACTS);
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0, starred INTEGER DEFAULT 0,"
                        + " times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER, lookup TEXT,"
                        + " has_phone_number INTEGER DEFAULT 0, photo_id INTEGER, in_visible_group INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " aggregation_mode INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0,"
                        + " last_time_contacted INTEGER, starred INTEGER DEFAULT 0, custom_ringtone TEXT,"
                        + " send_to_voicemail INTEGER DEFAULT 0, sourceid TEXT, dirty INTEGER DEFAULT 1, version INTEGER DEFAULT 1,"
                        + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT, account_name TEXT, account_type TEXT,"
                        + " data_set TEXT, display_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, mimetype TEXT NOT NULL,"
                        + " raw_contact_id INTEGER NOT NULL, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
                        + " data_version INTEGER DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT,"
                        + " data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT,"
                        + " data13 TEXT, data14 TEXT, data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT,"
                        + " data_sync4 TEXT)");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT,"
                        + " system_id TEXT, group_visible INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0,"
                        + " should_sync INTEGER DEFAULT 1, account_name TEXT, account_type TEXT, sourceid TEXT,"
                        + " dirty INTEGER DEFAULT 0, version INTEGER DEFAULT 1)");
                db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, data_set TEXT,"
                        + " should_sync INTEGER DEFAULT 1, ungrouped_visible INTEGER DEFAULT 0,"
                        + " any_unsynced INTEGER DEFAULT 0, summ_count INTEGER DEFAULT 0, summ_phones INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE profile (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " is_user_profile INTEGER DEFAULT 1, lookup TEXT, starred INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE profile_raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " deleted INTEGER DEFAULT 0, account_name TEXT, account_type TEXT, display_name TEXT,"
                        + " raw_contact_is_user_profile INTEGER DEFAULT 1)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (match(uri)) {
        case CONTACTS:
            return ContactsContract.Contacts.CONTENT_TYPE;
        case CONTACTS_ID:
            return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
        case RAW_CONTACTS:
            return ContactsContract.RawContacts.CONTENT_TYPE;
        case RAW_CONTACTS_ID:
            return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
        case DATA:
            return ContactsContract.Data.CONTENT_TYPE;
        case GROUPS:
            return ContactsContract.Groups.CONTENT_TYPE;
        case GROUPS_ID:
            return ContactsContract.Groups.CONTENT_ITEM_TYPE;
        // A data/# URI falls through to here and gets null in this stub, while the platform's
        // contacts provider answers with that data row's own MIME type.
        default:
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        Cursor cursor = mHelper.getReadableDatabase().query(TABLES[code], projection, withId(code, uri, selection),
                selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        long id;
        switch (code) {
        case RAW_CONTACTS: {
            // each new raw contact gets its own aggregate; a contact id handed in is not the caller's to choose
            row.remove(ContactsContract.RawContacts.CONTACT_ID);
            ContentValues contact = new ContentValues();
            contact.put("starred", row.getAsInteger(ContactsContract.RawContacts.STARRED));
            contact.put("custom_ringtone", row.getAsString(ContactsContract.RawContacts.CUSTOM_RINGTONE));
            long contactId = db.insertOrThrow("contacts", null, contact);
            row.put(ContactsContract.RawContacts.CONTACT_ID, contactId);
            id = db.insertOrThrow("raw_contacts", null, row);
            break;
        }
        case DATA: {
            Long rawContactId = row.getAsLong(ContactsContract.Data.RAW_CONTACT_ID);
            if (rawContactId == null || TextUtils.isEmpty(row.getAsString(ContactsContract.Data.MIMETYPE))) {
                throw new IllegalArgumentException("raw_contact_id and mimetype are required");
            }
            id = db.insertOrThrow("data", null, row);
            aggregate(db, rawContactId);
            break;
        }
        case CONTACTS:
            id = db.insertOrThrow("contacts", "display_name", row);
            break;
        case GROUPS:
            id = db.insertOrThrow("groups", "title", row);
            break;
        case SETTINGS:
            id = db.insertOrThrow("settings", "account_name", row);
            break;
        default:
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        if (code == PROFILE || code == PROFILE_RAW_CONTACTS) {
            throw new UnsupportedOperationException("Cannot update " + uri);
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        // Updating raw contacts here changes only the given columns and leaves dirty as it was,
        // while the platform sets dirty on raw contacts changed by a caller that is not a sync
        // adapter.
        if (code == RAW_CONTACTS || code == RAW_CONTACTS_ID) {
            row.remove(ContactsContract.RawContacts.CONTACT_ID);
        }
        if (row.size() == 0) {
            return 0;
        }
        String where = withId(code, uri, selection);
        int count = db.update(TABLES[code], row, where, selectionArgs);
        if (code == DATA || code == DATA_ID) {
            Cursor cursor = db.query("data", new String[]{ContactsContract.Data.RAW_CONTACT_ID}, where, selectionArgs,
                    null, null, null);
            try {
                while (cursor.moveToNext()) {
                    aggregate(db, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String where = withId(code, uri, selection);
        int count;
        switch (code) {
        case RAW_CONTACTS:
        case RAW_CONTACTS_ID:
            if (isSyncAdapter(uri)) {
                count = deleteRawContacts(db, where, selectionArgs);
            } else {
                ContentValues deleted = new ContentValues();
                deleted.put(ContactsContract.RawContacts.DELETED, 1);
                deleted.put(ContactsContract.RawContacts.DIRTY, 1);
                count = db.update("raw_contacts", deleted, where, selectionArgs);
            }
            break;
        case CONTACTS:
        case CONTACTS_ID: {
            // Deleting contacts here also deletes every raw contact of those contacts and all of
            // their data rows outright, whoever the caller is; the platform instead marks those
            // raw contacts deleted unless the caller is a sync adapter.
            StringBuilder ids = new StringBuilder();
            Cursor cursor = db.query("contacts", new String[]{"_id"}, where, selectionArgs, null, null, null);
            try {
                while (cursor.moveToNext()) {
                    ids.append(ids.length() == 0 ? "" : ",").append(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
            count = db.delete("contacts", where, selectionArgs);
            if (ids.length() > 0) {
                deleteRawContacts(db, "contact_id IN (" + ids + ")", null);
            }
            break;
        }
        case DATA:
        case DATA_ID:
        case GROUPS:
        case GROUPS_ID:
        case SETTINGS:
            count = db.delete(TABLES[code], where, selectionArgs);
            break;
        default:
            throw new UnsupportedOperationException("Cannot delete from " + uri);
        }
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private int deleteRawContacts(SQLiteDatabase db, String where, String[] selectionArgs) {
        Cursor cursor = db.query("raw_contacts", new String[]{"_id"}, where, selectionArgs, null, null, null);
        try {
            while (cursor.moveToNext()) {
                db.delete("data", "raw_contact_id=?", new String[]{cursor.getString(0)});
            }
        } finally {
            cursor.close();
        }
        return db.delete("raw_contacts", where, selectionArgs);
    }

    /**
     * Carries the raw contact's structured name and phone numbers over to it and its aggregate.
     */
    private void aggregate(SQLiteDatabase db, long rawContactId) {
        String[] args = {String.valueOf(rawContactId)};
        String name = null;
        Cursor cursor = db.query("data", new String[]{ContactsContract.Data.DATA1}, "raw_contact_id=? AND mimetype=?",
                new String[]{args[0], ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null, null, "_id");
        try {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        long phones = android.database.DatabaseUtils.queryNumEntries(db, "data", "raw_contact_id=? AND mimetype=?",
                new String[]{args[0], ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE});
        ContentValues raw = new ContentValues();
        raw.put("display_name", name);
        db.update("raw_contacts", raw, "_id=?", args);
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        contact.put("has_phone_number", phones > 0 ? 1 : 0);
        db.update("contacts", contact, "_id=(SELECT contact_id FROM raw_contacts WHERE _id=?)", args);
    }

    private int match(Uri uri) {
        int code = mMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    private static String withId(int code, Uri uri, String selection) {
        if (code != CONTACTS_ID && code != RAW_CONTACTS_ID && code != DATA_ID && code != GROUPS_ID) {
            return selection;
        }
        String id = "_id=" + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? id : id + " AND (" + selection + ")";
    }

    private static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
