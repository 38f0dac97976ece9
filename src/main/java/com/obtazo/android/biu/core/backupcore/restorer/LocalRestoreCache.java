/*
 * Sets up a fresh cache folder for one restore: the cache dir, then folderName, then a random
 * UUID, with .meta and .data subfolders reached through the getters. The constructor first passes
 * any existing base folder for folderName to FileUtils.delAllFilesInFolder. Only after that does
 * it create the new folders.
 */
package com.obtazo.android.biu.core.backupcore.restorer;

import android.content.Context;

import com.obtazo.android.biu.common.FileUtils;
import com.obtazo.android.biu.common.PathUtils;

import java.io.File;
import java.util.UUID;

public class LocalRestoreCache {

    private File mFolder;
    private File mDataFolder;
    private File mMetaFolder;
    /**
     * The UUID is chosen once per instance, so each instance gets its own folder under the base
     * path and every ensure call resolves to the same one.
     */
    private final String mRandomID = UUID.randomUUID().toString();
    private String mFolderName;
    private Context mContext;

    public LocalRestoreCache(Context context, String folderName) {
        mContext = context;
        mFolderName = folderName;
        // The cleanup runs before the folders are created, so it never acts on this instance's new
        // folders.
        cleanCache(mFolderName);
        mFolder = ensureCacheFolder();
        mMetaFolder = ensureMetaFolder();
        mDataFolder = ensureDataFolder();
    }

    public File getCacheFolder() {
        return mFolder;
    }

    public File getCacheDataFolder() {
        return mDataFolder;
    }

    public File getCacheMetaFolder() {
        return mMetaFolder;
    }

    private File ensureCacheFolder() {
        File cacheFolder = new File(getRestoreCachePath(mFolderName));
        if (!cacheFolder.exists()) {
            cacheFolder.mkdirs();
        }
        return cacheFolder;
    }

    private File ensureDataFolder() {
        // Calling ensureCacheFolder again recreates the parent if it is gone.
        File dataFolder = new File(ensureCacheFolder(), ".data");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        return dataFolder;
    }

    private File ensureMetaFolder() {
        File metaFolder = new File(ensureCacheFolder(), ".meta");
        if (!metaFolder.exists()) {
            metaFolder.mkdirs();
        }
        return metaFolder;
    }

    private String getBasePath(String folderName) {
        return PathUtils.getCacheDir(false, mContext).getAbsolutePath() + File.separator + folderName;
    }

    private String getRestoreCachePath(String folderName) {
        return getBasePath(folderName) + File.separator + mRandomID;
    }

    private void cleanCache(String folderName) {
        File folder = new File(getBasePath(folderName));
        if (folder.exists()) {
            FileUtils.delAllFilesInFolder(folder);
        }
    }
}
