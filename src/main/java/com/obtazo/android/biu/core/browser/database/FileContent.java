/*
 * In-memory form of a row in the FileContent table, with its column names and table URI nested in
 * FileContentColumns. getContentUri lets code that handles a FileBase pick this table without
 * knowing the subclass.
 */
package com.obtazo.android.biu.core.browser.database;

import android.net.Uri;

import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.ContentType;

import java.util.Date;

public class FileContent extends FileBase {
	private static final long serialVersionUID = 5264431175870992144L;
	
	public Date LastModifiedTime;
	public Date LastVisitedTime;
	public ContentType ContentType;
	public String ContentPath;
	public long ContentSize;

    @Override
    public Uri getContentUri() {
        return FileContentColumns.CONTENT_URI;
    }

    public static class FileContentColumns extends FileBaseColumns {
        public static final String TABLE_NAME = "FileContent";
        public static final String LAST_MODIFIED_TIME = "LastModifiedTime";
        public static final String LAST_VISITED_TIME = "LastVisitedTime";
        public static final String CONTENT_TYPE = "ContentType";
        public static final String CONTENT_PATH = "ContentPath";
        public static final String CONTENT_SIZE = "ContentSize";
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + BrowserContentProvider.AUTHORITY + "/" + TABLE_NAME);

    }

}
