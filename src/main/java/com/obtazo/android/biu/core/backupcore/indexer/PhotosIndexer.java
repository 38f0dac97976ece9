/*
 * Lists every image on external storage by querying the MediaStore images table for its DATA path
 * with no selection. Walking those rows is left to the inherited index(uris, columns, selection,
 * countingOnly).
 */
package com.obtazo.android.biu.core.backupcore.indexer;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.DatabaseException;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import java.io.File;

public class PhotosIndexer extends AbsMediaFileIndexer {
    public PhotosIndexer(File externalStorageDataTypeDir, Context context) throws DatabaseException {
        super(SourceType.Photo, externalStorageDataTypeDir, context);
    }

    @Override
    public IndexedInfo index(boolean countingOnly) throws BIUException, SQLiteException {
        return index(new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI}, new String[]{MediaStore.Images.Media.DATA}, null, countingOnly);
    }
}
