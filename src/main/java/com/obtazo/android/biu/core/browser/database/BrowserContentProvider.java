/*
 * Exposes the two browser cache tables, file metadata and file content, through a content provider
 * keyed by URI. Each call matches the URI against the codes registered in onCreate and picks the
 * table. For id forms it builds a WHERE clause on _ID from the URI itself. The operation then runs
 * on the database opened by BrowserDatabaseHelper. Writes notify observers of the URI only when a
 * row changed, and query registers that URI on the returned cursor so those notifications reach
 * it. applyBatch wraps the per-operation calls in one transaction.
 */
package com.obtazo.android.biu.core.browser.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;

public class BrowserContentProvider extends ContentProvider {

	public static final String AUTHORITY = "com.obtazo.android.biu.browsercontentprovider";

	public static final String MIME_DIR_FILEMETADATA = "vnd.android.cursor.dir/vnd.nero.android.biu.filemetadata";
	public static final String MIME_ITEM_FILEMETADATA = "vnd.android.cursor.item/vnd.nero.android.biu.filemetadata";
	public static final String MIME_DIR_FILECONTENT = "vnd.android.cursor.dir/vnd.nero.android.biu.filecontent";
    public static final String MIME_ITEM_FILECONTENT = "vnd.android.cursor.item/vnd.nero.android.biu.filecontent";

    /**
     * Match codes in the hundreds select the metadata table and those in the two hundreds the
     * content table; the last digit tells whole table, single id or id list.
     */
    private static final int FILEMETADATA = 100;
	private static final int FILEMETADATA_ID = 101;
	private static final int FILEMETADATA_IN_IDS = 102;
	private static final int FILECONTENT = 200;
	private static final int FILECONTENT_ID = 201;

	private UriMatcher mUriMatcher;
	private SQLiteOpenHelper mSQLiteOpenHelper;
	private SQLiteDatabase mSQLiteDatabase;

	@Override
	public boolean onCreate() {
		mSQLiteOpenHelper = new BrowserDatabaseHelper(getContext());
		
		// Create the matcher for the uris.
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		// The numeric pattern is registered before the wildcard, so a last segment made only of
		// digits, such as FileMetadata/42, resolves to a single id. FileMetadata/3,7 fails the
		// numeric test and falls through to the id-list code.
		mUriMatcher.addURI(AUTHORITY, "FileMetadata", FILEMETADATA);
		mUriMatcher.addURI(AUTHORITY, "FileMetadata/#", FILEMETADATA_ID);
		mUriMatcher.addURI(AUTHORITY, "FileMetadata/*", FILEMETADATA_IN_IDS);
		mUriMatcher.addURI(AUTHORITY, "FileContent", FILECONTENT);
		mUriMatcher.addURI(AUTHORITY, "FileContent/#", FILECONTENT_ID);

		return true;
	}

	/**
	 * Turns the last path segment, a comma-separated id list, into a SQL list of longs: " 3, 7"
	 * becomes "3,7". Every part must parse as a long, so only numbers reach the IN clause. An
	 * empty part, as in "3,,7", or any text throws IllegalArgumentException. split drops trailing
	 * empty parts, so "3,7," still yields "3,7".
	 */
	private static String parseIdList(Uri uri) {
		StringBuilder ids = new StringBuilder();
		for (String part : uri.getLastPathSegment().split(",")) {
			if (ids.length() > 0) {
				ids.append(',');
			}
			try {
				ids.append(Long.parseLong(part.trim()));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Invalid Uri: " + uri);
			}
		}
		return ids.toString();
	}

	@Override
	public String getType(Uri uri) {
		switch (mUriMatcher.match(uri)) {
		case FILEMETADATA:
		// An id list can return several rows, so it uses the directory type.
		case FILEMETADATA_IN_IDS:
			return BrowserContentProvider.MIME_DIR_FILEMETADATA;

		case FILEMETADATA_ID:
			return BrowserContentProvider.MIME_ITEM_FILEMETADATA;
			
        case FILECONTENT:
            return BrowserContentProvider.MIME_DIR_FILECONTENT;
            
        case FILECONTENT_ID:
            return BrowserContentProvider.MIME_ITEM_FILECONTENT;
        
		default:
			throw new IllegalArgumentException("Invalid Uri: " + uri);
		}
	}

	@Override
	public ContentProviderResult[] applyBatch(
			ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// The helper hands back the same open database to the insert, update and delete calls that
		// super.applyBatch makes for each operation, so their writes join this transaction. If any
		// operation throws, setTransactionSuccessful is skipped and endTransaction rolls every
		// change back.
		mSQLiteDatabase = mSQLiteOpenHelper.getWritableDatabase();

		mSQLiteDatabase.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			mSQLiteDatabase.setTransactionSuccessful();
			return results;
		} finally {
			mSQLiteDatabase.endTransaction();
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		mSQLiteDatabase = mSQLiteOpenHelper.getWritableDatabase();

		int count = 0;
		int uriType = mUriMatcher.match(uri);

		// Add the right table to our query.
		String tableName = null;
		// Table URIs pass the caller's selection and arguments through unchanged; id URIs replace
		// both.
		String whereClause = selection;

		switch (uriType) {
		case FILEMETADATA:
			tableName = FileMetadata.FileMetadataColumns.TABLE_NAME;
			break;
		case FILEMETADATA_ID:
			tableName = FileMetadata.FileMetadataColumns.TABLE_NAME;
			whereClause = FileMetadata.FileMetadataColumns._ID + " = "
					+ ContentUris.parseId(uri);
			// The built clause has no ? placeholders, so caller arguments are dropped, since they
			// would have nothing to bind to.
			selectionArgs = null;
			break;
		case FILEMETADATA_IN_IDS:
			tableName = FileMetadata.FileMetadataColumns.TABLE_NAME;
			whereClause = FileMetadata.FileMetadataColumns._ID + " IN ("
					+ parseIdList(uri) + ")";
			selectionArgs = null;
			break;
		case FILECONTENT:
			tableName = FileContent.FileContentColumns.TABLE_NAME;
			break;
		case FILECONTENT_ID:
			tableName = FileContent.FileContentColumns.TABLE_NAME;
			whereClause = FileContent.FileContentColumns._ID + " = "
					+ ContentUris.parseId(uri);
			selectionArgs = null;
			break;
		default:
			throw new IllegalArgumentException("Invalid Uri: " + uri);
		}

		count = mSQLiteDatabase.delete(tableName, whereClause, selectionArgs);
		// Observers are told only when at least one row was removed, and the notification goes to
		// the URI as given.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		mSQLiteDatabase = mSQLiteOpenHelper.getWritableDatabase();

		long rowId = 0;
		Uri newUri = null;
		int uriType = mUriMatcher.match(uri);
		String tableName = null;

		// Insert is only supported on the table uris.
		switch (uriType) {
		case FILEMETADATA:
			tableName = FileMetadata.FileMetadataColumns.TABLE_NAME;
			break;
		case FILECONTENT:
			tableName = FileContent.FileContentColumns.TABLE_NAME;
			break;
		default:
			throw new IllegalArgumentException("Invalid Uri: " + uri);
		}

		// On the metadata table, a row with the same CloudId and ParentId as an existing one
		// replaces it under the table's conflict rule. SQLite returns -1 on failure, and then null
		// is returned and nothing is notified. Otherwise the new id is appended, so FileMetadata
		// plus 42 gives FileMetadata/42, and that URI is notified.
		rowId = mSQLiteDatabase.insert(tableName, null, values);
		if (-1 != rowId) {
			newUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(newUri, null);
		}
		return newUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		mSQLiteDatabase = mSQLiteOpenHelper.getReadableDatabase();

		int uriType = mUriMatcher.match(uri);
		String tableName = null;
		String whereClause = null;

		switch (uriType) {
		case FILEMETADATA:
			tableName = FileMetadata.FileMetadataColumns.TABLE_NAME;
			break;
		case FILEMETADATA_ID:
			tableName = FileMetadata.FileMetadataColumns.TABLE_NAME;
			whereClause = FileMetadata.FileMetadataColumns._ID + " = "
					+ ContentUris.parseId(uri);
			break;
		case FILEMETADATA_IN_IDS:
			tableName = FileMetadata.FileMetadataColumns.TABLE_NAME;
			whereClause = FileMetadata.FileMetadataColumns._ID + " IN ("
					+ parseIdList(uri) + ")";
			break;
		case FILECONTENT:
			tableName = FileContent.FileContentColumns.TABLE_NAME;
			break;
		case FILECONTENT_ID:
			tableName = FileContent.FileContentColumns.TABLE_NAME;
			whereClause = FileContent.FileContentColumns._ID + " = "
					+ ContentUris.parseId(uri);
			break;
		default:
			throw new IllegalArgumentException("Invalid Uri: " + uri);
		}

		queryBuilder.setTables(tableName);
		// Unlike delete and update, the id clause here is added with appendWhere, which
		// SQLiteQueryBuilder ANDs with the caller's selection. The caller's selection and
		// selectionArgs therefore still narrow an id or id-list query.
		if (whereClause != null) {
			queryBuilder.appendWhere(whereClause);
		}

		Cursor cursor = queryBuilder.query(mSQLiteDatabase, projection,
				selection, selectionArgs, null, null, sortOrder);
		// The cursor watches this URI and its descendants, so a notifyChange from a write on the
		// table or on one of its row URIs marks the cursor as changed.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        mSQLiteDatabase = mSQLiteOpenHelper.getWritableDatabase();

        int count = 0;

        int uriType = mUriMatcher.match(uri);
        String tableName = null;
        String whereClause = selection;

        // Only table and single-id URIs are accepted here; an id-list URI reaches the default
        // branch and throws.
        switch (uriType) {
        case FILEMETADATA:
            tableName = FileMetadata.FileMetadataColumns.TABLE_NAME;
            break;
        case FILEMETADATA_ID:
            tableName = FileMetadata.FileMetadataColumns.TABLE_NAME;
            whereClause = FileMetadata.FileMetadataColumns._ID + " = " + ContentUris.parseId(uri);
            selectionArgs = null;
            break;
        case FILECONTENT:
            tableName = FileContent.FileContentColumns.TABLE_NAME;
            break;
        case FILECONTENT_ID:
            tableName = FileContent.FileContentColumns.TABLE_NAME;
            whereClause = FileContent.FileContentColumns._ID + " = " + ContentUris.parseId(uri);
            selectionArgs = null;
            break;
        default:
            throw new IllegalArgumentException("Invalid Uri: " + uri);
        }

        count = mSQLiteDatabase.update(tableName, values, whereClause, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

}
