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
 * The body of the stand-ins for the phone's providers that hold one table (SmsProvider,
 * CallLogProvider): the table is kept in an in-memory SQLite database and answers query, insert,
 * update and delete on its content URI and on the content URI with /ID, in the provider's default
 * order unless asked otherwise, and every write notifies observers of the URI.
 */
public abstract class InMemoryTableProvider extends ContentProvider {

    private static final int ALL = 1;
    private static final int ONE = 2;

    private final Uri mContentUri;
    private final String mTable;
    private final String mColumns;
    private final String mDefaultSortOrder;
    private final String mDirType;
    private final String mItemType;
    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteDatabase mDatabase;

    /**
     * A provider of the table with the columns (as CREATE TABLE lists them, _id first) on the
     * content URI, the MIME types getType gives for the table and for one row.
     */
    protected InMemoryTableProvider(Uri contentUri, String table, String columns, String defaultSortOrder,
            String dirType, String itemType) {
        mContentUri = contentUri;
        mTable = table;
        mColumns = columns;
        mDefaultSortOrder = defaultSortOrder;
        mDirType = dirType;
        mItemType = itemType;
    }

    @Override
    public boolean onCreate() {
        String path = TextUtils.isEmpty(mContentUri.getPath()) ? null : mContentUri.getPath().substring(1);
        mMatcher.addURI(mContentUri.getAuthority(), path, ALL);
        mMatcher.addURI(mContentUri.getAuthority(), path == null ? "#" : path + "/#", ONE);
        mDatabase = SQLiteDatabase.create(null);
        mDatabase.execSQL("CREATE TABLE " + mTable + " (" + mColumns + ")");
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
        Cursor cursor = mDatabase.query(mTable, projection, where(uri, selection), selectionArgs, null, null,
                TextUtils.isEmpty(sortOrder) ? mDefaultSortOrder : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return mMatcher.match(uri) == ONE ? mItemType : mDirType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (mMatcher.match(uri) != ALL) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = mDatabase.insertOrThrow(mTable, null, values);
        Uri row = ContentUris.withAppendedId(mContentUri, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDatabase.update(mTable, values, where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mDatabase.delete(mTable, where(uri, selection), selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }
}
