/*
 * Indexes videos on external storage as SourceType.Video by querying the MediaStore external video
 * table for only the file path column and handing the query to the inherited AbsMediaFileIndexer
 * logic.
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

public class VideosIndexer extends AbsMediaFileIndexer {
    public VideosIndexer(File aMetaDB, Context aContext) throws DatabaseException {
        super(SourceType.Video, aMetaDB, aContext);
    }

    @Override
    public IndexedInfo index(boolean aCountOnly) throws BIUException, SQLiteException {
        Uri fileUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String projection[] = { MediaStore.Video.Media.DATA };
        // Passes null as the third argument.
        return index(new Uri[]{fileUri}, projection, null, aCountOnly);
    }
}
