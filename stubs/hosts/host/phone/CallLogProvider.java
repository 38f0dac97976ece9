package host.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.text.TextUtils;

/**
 * Stand-in for the phone's call log (the platform's provider behind content://call_log/calls,
 * CallLog.Calls.CONTENT_URI), which Robolectric does not have. One table with the platform's main
 * call columns, kept in memory, answers query, insert, update and delete on
 * content://call_log/calls and content://call_log/calls/ID, newest first unless asked otherwise.
 * Register it on the phone with
 * {@code Robolectric.setupContentProvider(CallLogProvider.class, CallLogProvider.AUTHORITY)}.
 */
public class CallLogProvider extends ContentProvider {

    public static final String AUTHORITY = CallLog.AUTHORITY;

    private static final String TABLE = "calls";
    private static final int ALL = 1;
    private static final int ONE = 2;

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase mDatabase;

    @Override
    public boolean onCreate() {
        mMatcher.addURI(AUTHORITY, "calls", ALL);
        mMatcher.addURI(AUTHORITY, "calls/#", ONE);
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE " + TABLE + " ("
                + CallLog.Calls._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CallLog.Calls.NUMBER + " TEXT, "
                + CallLog.Calls.NUMBER_PRESENTATION + " INTEGER NOT NULL DEFAULT " + CallLog.Calls.PRESENTATION_ALLOWED + ", "
                + CallLog.Calls.DATE + " INTEGER, "
                + CallLog.Calls.DURATION + " INTEGER, "
                + CallLog.Calls.TYPE + " INTEGER, "
                + CallLog.Calls.NEW + " INTEGER, "
                + CallLog.Calls.CACHED_NAME + " TEXT, "
                + CallLog.Calls.CACHED_NUMBER_TYPE + " INTEGER, "
                + CallLog.Calls.CACHED_NUMBER_LABEL + " TEXT, "
                + CallLog.Calls.COUNTRY_ISO + " TEXT, "
                + CallLog.Calls.IS_READ + " INTEGER)");
        return true;
    }

    /** The selection narrowed to the row the URI names, if it names one. */
    private String where(Uri uri, String selection) {
        switch (mMatcher.match(uri)) {
            case ALL:
                return selection;
            case ONE:
                String byId = CallLog.Calls._ID + "=" + ContentUris.parseId(uri);
                return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mDatabase.query(TABLE, projection, where(uri, selection), selectionArgs, null, null,
                TextUtils.isEmpty(sortOrder) ? CallLog.Calls.DEFAULT_SORT_ORDER : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return mMatcher.match(uri) == ONE ? CallLog.Calls.CONTENT_ITEM_TYPE : CallLog.Calls.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (mMatcher.match(uri) != ALL) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = mDatabase.insertOrThrow(TABLE, null, values);
        Uri row = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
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
