/*
 * Creates and migrates the SQLite file behind the browser content provider. A fresh install runs
 * onCreate, which builds both tables directly in their current shape. An existing file at a lower
 * version runs onUpgrade, which adds the columns introduced since then, one ALTER TABLE per
 * version step. Column names come from the column classes of FileMetadata and FileContent, so the
 * provider and this schema share them.
 */
package com.obtazo.android.biu.core.browser.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BrowserDatabaseHelper extends SQLiteOpenHelper {
    protected static final String DATABASE_NAME = "Browser.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version. Each new schema
     * change needs a matching step there and in onCreate.
     */
    private static final int DATABASE_VERSION = 3;
    
    public BrowserDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
		// Each pair of CloudId and ParentId is unique. Inserting a row with an existing pair
		// deletes the old row and stores the new one, which gets a fresh _ID because of
		// AUTOINCREMENT. The same CloudId under two different parents yields two rows. The three
		// file times default to the insertion time when no value is given.
		db.execSQL("CREATE TABLE "
				+ FileMetadata.FileMetadataColumns.TABLE_NAME + " ( "
				+ FileMetadata.FileMetadataColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "

                + FileMetadata.FileMetadataColumns.CLOUD_ID + " NVARCHAR(4000), "
                + FileMetadata.FileMetadataColumns.PARENT_ID + " NVARCHAR(4000), "
                + FileMetadata.FileMetadataColumns.OWNER_ID + " NVARCHAR(4000), "
                + FileMetadata.FileMetadataColumns.CHILD_COUNT + " INTEGER, "
                + FileMetadata.FileMetadataColumns.CHILD_FILE_IDS + " TEXT, "

				// File Meta Info
				+ FileMetadata.FileMetadataColumns.FILE_PATH + " NVARCHAR(4000), "
				+ FileMetadata.FileMetadataColumns.FILE_TYPE + " INTEGER, "
				+ FileMetadata.FileMetadataColumns.FILE_NAME + " NVARCHAR(4000), "
				+ FileMetadata.FileMetadataColumns.FILE_MEDIA_TYPE + " INTEGER, "
				+ FileMetadata.FileMetadataColumns.FILE_MIME_TYPE + " NVARCHAR(4000), "
				+ FileMetadata.FileMetadataColumns.FILE_SIZE + " INTEGER, "
				+ FileMetadata.FileMetadataColumns.FILE_LONGITUDE + " FLOAT, "
				+ FileMetadata.FileMetadataColumns.FILE_LATITUDE + " FLOAT, "

                // Refresh Time
                + FileMetadata.FileMetadataColumns.LAST_REFRESH_TIME + " DATETIME DEFAULT '1970-01-01 00:00:00', "

				+ FileMetadata.FileMetadataColumns.FILE_CREATION_TIME
				+ " DATETIME DEFAULT (datetime('now')), "
				+ FileMetadata.FileMetadataColumns.FILE_MODIFICATION_TIME
				+ " DATETIME DEFAULT (datetime('now')), "
				+ FileMetadata.FileMetadataColumns.FILE_ORIGINATION_TIME
				+ " DATETIME DEFAULT (datetime('now')), "

                // Meta Control ID and URI
                + FileMetadata.FileMetadataColumns.FILE_THUMBNAIL_ID + " NVARCHAR(4000), "
                + FileMetadata.FileMetadataColumns.FILE_THUMBNAIL_URI + " NVARCHAR(4000), "
                + FileMetadata.FileMetadataColumns.FILE_PREVIEW_ID + " NVARCHAR(4000), "
                + FileMetadata.FileMetadataColumns.FILE_PREVIEW_URI + " NVARCHAR(4000), "
                + FileMetadata.FileMetadataColumns.FILE_STREAM_ID + " NVARCHAR(4000), "
                + FileMetadata.FileMetadataColumns.FILE_STREAM_URI + " NVARCHAR(4000), "
                + FileMetadata.FileMetadataColumns.FILE_DOWNLOAD_URI + " NVARCHAR(4000), "
				+ FileMetadata.FileMetadataColumns.FILE_STREAM_TYPE + " NVARCHAR(4000), "
				+ FileMetadata.FileMetadataColumns.FILE_URI  + " NVARCHAR(4000), "

				// Info
				+ FileMetadata.FileMetadataColumns.PROP_REFERRED_FILE + " NVARCHAR(4000), "
				+ FileMetadata.FileMetadataColumns.PROP_ORIGIN + " NVARCHAR(4000), "
				+ FileMetadata.FileMetadataColumns.PROP_ORIGIN_ID + " NVARCHAR(4000), "
                + FileMetadata.FileMetadataColumns.PROP_TITLE + " NVARCHAR(4000), "
				+ FileMetadata.FileMetadataColumns.PROP_ARTIST + " NVARCHAR(4000), "
				+ FileMetadata.FileMetadataColumns.PROP_ALBUM + " NVARCHAR(4000), "
				+ FileMetadata.FileMetadataColumns.PROP_GENRE + " NVARCHAR(4000), "
				+ FileMetadata.FileMetadataColumns.PROP_ORIGINAL_TRACK_NUMBER + " NVARCHAR(4000), "
				+ FileMetadata.FileMetadataColumns.PROP_EXIF_MAKE + " NVARCHAR(4000), "
				+ FileMetadata.FileMetadataColumns.PROP_EXIF_MODEL + " NVARCHAR(4000), "

                + "UNIQUE(" + FileMetadata.FileMetadataColumns.CLOUD_ID + ", " + FileMetadata.FileMetadataColumns.PARENT_ID + ") ON CONFLICT REPLACE"
				+ " )");

		// Content rows have no uniqueness rule, so the same CloudId may appear more than once;
		// only a null CloudId is refused.
		db.execSQL("CREATE TABLE "
				+ FileContent.FileContentColumns.TABLE_NAME + " ( "
				+ FileContent.FileContentColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ FileContent.FileContentColumns.CLOUD_ID + " NVARCHAR(4000) NOT NULL, "
                + FileContent.FileContentColumns.LAST_MODIFIED_TIME + " DATETIME, "

				// File Content Info
				+ FileContent.FileContentColumns.LAST_VISITED_TIME + " DATETIME, "
				+ FileContent.FileContentColumns.CONTENT_TYPE + " INTEGER, "
				+ FileContent.FileContentColumns.CONTENT_PATH + " NVARCHAR(4000), "
				+ FileContent.FileContentColumns.CONTENT_SIZE + " INTEGER"
				+ " )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps are separate ifs, not else-ifs, so they run in order from the stored version.
        // A version 1 database gets both columns, and a version 2 database gets only the download
        // URI column.
        if (oldVersion < 2) {
            StringBuilder whereClause = new StringBuilder("ALTER TABLE ")
                    .append(FileMetadata.FileMetadataColumns.TABLE_NAME)
                    .append(" ADD ")
                    .append(FileMetadata.FileMetadataColumns.LAST_REFRESH_TIME)
                    .append(" DATETIME DEFAULT '1970-01-01 00:00:00'");

            db.execSQL(whereClause.toString());
        }

        // Existing rows get an empty string in this column. A table made by onCreate declares the
        // column without a default, so rows that leave it unset there hold null.
        if (oldVersion < 3) {
            StringBuilder whereClause = new StringBuilder("ALTER TABLE ")
                    .append(FileMetadata.FileMetadataColumns.TABLE_NAME)
                    .append(" ADD ")
                    .append(FileMetadata.FileMetadataColumns.FILE_DOWNLOAD_URI)
                    .append(" NVARCHAR(4000) DEFAULT ''");

            db.execSQL(whereClause.toString());
        }
    }
}
