package host.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

/**
 * Stand-in for the phone's media store (authority media), which Robolectric does not have. It
 * keeps the rows of the images, video and audio tables in an in-memory SQLite database and
 * answers content://media/{external|internal}/{images|video|audio}/media[/#]. Each row names a
 * real file by its path (_data); a row inserted with only a path gets its display name, size,
 * title and dates from the file, as the media scanner would, and audio rows count as music
 * unless told otherwise. Every write notifies observers of the URI.
 */
public class MediaProvider extends ContentProvider {
    private static final int IMAGES = 1;
    private static final int IMAGES_ID = 2;
    private static final int VIDEO = 3;
    private static final int VIDEO_ID = 4;
    private static final int AUDIO = 5;
    private static final int AUDIO_ID = 6;

    private static final String[] TABLES = {null, "images", "images", "video", "video", "audio", "audio"};

    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        for (String volume : new String[]{"external", "internal"}) {
            mMatcher.addURI(MediaStore.AUTHORITY, volume + "/images/media", IMAGES);
            mMatcher.addURI(MediaStore.AUTHORITY, volume + "/images/media/#", IMAGES_ID);
            mMatcher.addURI(MediaStore.AUTHORITY, volume + "/video/media", VIDEO);
            mMatcher.addURI(MediaStore.AUTHORITY, volume + "/video/media/#", VIDEO_ID);
            mMatcher.addURI(MediaStore.AUTHORITY, volume + "/audio/media", AUDIO);
            mMatcher.addURI(MediaStore.AUTHORITY, volume + "/audio/media/#", AUDIO_ID);
        }
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                String common = "_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT, _data TEXT UNIQUE,"
                        + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, date_added INTEGER,"
                        + " date_modified INTEGER, relative_path TEXT, bucket_display_name TEXT";
                db.execSQL("CREATE TABLE images (" + common + ", width INTEGER, height INTEGER, orientation INTEGER)");
                db.execSQL("CREATE TABLE video (" + common + ", duration INTEGER, width INTEGER, height INTEGER)");
                db.execSQL("CREATE TABLE audio (" + common + ", duration INTEGER, artist TEXT, album TEXT,"
                        + " is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                        + " is_notification INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // An item URI gets the same directory type as its table here, unlike the platform's media
        // store, which gives the row's own MIME type.
        switch (match(uri)) {
        case IMAGES:
        case IMAGES_ID:
            return "vnd.android.cursor.dir/image";
        case VIDEO:
        case VIDEO_ID:
            return "vnd.android.cursor.dir/video";
        default:
            return "vnd.android.cursor.dir/audio";
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        Cursor cursor = mHelper.getReadableDatabase().query(TABLES[code], projection,
                where(code, uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        if (code != IMAGES && code != VIDEO && code != AUDIO) {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        ContentValues row = new ContentValues(values);
        row.put("volume_name", uri.getPathSegments().get(0));
        String path = row.getAsString(MediaStore.MediaColumns.DATA);
        // Only the name, title, folder, size and dates are taken from the file here; width,
        // height, duration, artist and album stay unset unless the caller gives them, where the
        // platform's scanner reads them from the file's contents.
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            long now = System.currentTimeMillis() / 1000;
            putIfAbsent(row, MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            putIfAbsent(row, MediaStore.MediaColumns.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
            putIfAbsent(row, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile() == null ? null : file.getParentFile().getName());
            if (!row.containsKey(MediaStore.MediaColumns.SIZE)) {
                row.put(MediaStore.MediaColumns.SIZE, file.length());
            }
            if (!row.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) {
                row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
            }
            if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
                row.put(MediaStore.MediaColumns.DATE_ADDED, now);
            }
        }
        long id = mHelper.getWritableDatabase().insertOrThrow(TABLES[code], null, row);
        Uri item = ContentUris.withAppendedId(uri, id);
        notifyChange(item);
        return item;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = mHelper.getWritableDatabase().update(TABLES[code], values, where(code, uri, selection),
                whereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = mHelper.getWritableDatabase().delete(TABLES[code], where(code, uri, selection),
                whereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private int match(Uri uri) {
        int code = mMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /**
     * Rows of one volume only; an item URI adds its id.
     */
    private static String where(int code, Uri uri, String selection) {
        String where = "volume_name=?";
        if (code == IMAGES_ID || code == VIDEO_ID || code == AUDIO_ID) {
            where += " AND _id=" + ContentUris.parseId(uri);
        }
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getPathSegments().get(0);
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    private static void putIfAbsent(ContentValues values, String key, String value) {
        if (!values.containsKey(key)) {
            values.put(key, value);
        }
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
