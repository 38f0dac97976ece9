/*
 * Lists music files on external storage by querying the MediaStore audio table for each file's
 * DATA path. The selection keeps only rows whose IS_MUSIC is not '0'; the inherited media index
 * method does everything else.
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

public class MusicIndexer extends AbsMediaFileIndexer {
    public MusicIndexer(File externalStorageDataTypeDir, Context context) throws DatabaseException {
        super(SourceType.Music, externalStorageDataTypeDir, context);
    }

    @Override
    public IndexedInfo index(boolean countingOnly) throws BIUException, SQLiteException {
        return index(new Uri[]{MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}, new String[]{MediaStore.Audio.Media.DATA}, MediaStore.Audio.AudioColumns.IS_MUSIC + "<>'0'", countingOnly);
    }
}
