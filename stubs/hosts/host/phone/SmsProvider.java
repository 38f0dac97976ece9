package host.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in for the phone's SMS store (the platform's Telephony provider behind content://sms),
 * which Robolectric does not have. One table with the platform's SMS columns, kept in memory,
 * answers query, insert, update and delete on content://sms and content://sms/ID, newest first
 * unless asked otherwise. Rows are kept as given: it does not group them into conversations, so
 * thread_id stays what the caller puts. Register it on the phone with
 * {@code Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY)}.
 */
public class SmsProvider extends ContentProvider {

    public static final String AUTHORITY = "sms";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private static final String TABLE = "sms";
    private static final String DEFAULT_SORT_ORDER = "date DESC";
    private static final int ALL = 1;
    private static final int ONE = 2;

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mMatcher.addURI(AUTHORITY, null, ALL);
        mMatcher.addURI(AUTHORITY, "#", ONE);
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "thread_id INTEGER, "
                + "address TEXT, "
                + "person INTEGER, "
                + "date INTEGER, "
                + "date_sent INTEGER DEFAULT 0, "
                + "protocol INTEGER, "
                + "read INTEGER DEFAULT 0, "
                + "status INTEGER DEFAULT -1, "
                + "type INTEGER, "
                + "reply_path_present INTEGER, "
                + "subject TEXT, "
                + "body TEXT, "
                + "service_center TEXT, "
                + "locked INTEGER DEFAULT 0, "
                + "error_code INTEGER DEFAULT 0, "
                + "seen INTEGER DEFAULT 0)");
        return true;
    }

    /** The selection narrowed to the row the URI names, if it names one. */
    private String where(Uri uri, String selection) {
        switch (mMatcher.match(uri)) {
            case ALL:
                return selection;
            case ONE:
                String byId = "_id=" + ContentUris.parseId(uri);
                return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mDatabase.query(TABLE, projection, where(uri, selection), selectionArgs, null, null,
                TextUtils.isEmpty(sortOrder) ? DEFAULT_SORT_ORDER : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return mMatcher.match(uri) == ONE ? "vnd.android.cursor.item/sms" : "vnd.android.cursor.dir/sms";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (mMatcher.match(uri) != ALL) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = mDatabase.insertOrThrow(TABLE, null, values);
        Uri row = ContentUris.withAppendedId(CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDatabase.update(TABLE, values, where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDatabase.delete(TABLE, where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
