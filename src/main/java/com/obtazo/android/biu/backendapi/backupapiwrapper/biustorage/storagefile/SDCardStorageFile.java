/*
 * Wraps a java.io.File on local storage behind the same entry interface as the PC server entries.
 * Name, full path, parent path and type are captured once in the constructor from the file's state
 * at that moment, while size, existence and modification time are read from disk on each call.
 * Children created by addFile, addFolder, list and getChild are new wrappers around File objects
 * resolved against this one. Content moves by copying whole files through FileUtils.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile;

import com.obtazo.android.biu.common.FileUtils;
import com.obtazo.android.biu.common.PathUtils;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.listeners.OnProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class SDCardStorageFile implements IStorageFile {

    private File mFile = null;
    private String mName = null;
    private String mAbsoluteName = null;
    private String mParentPath = null;
    private StorageFileType mType = null;

    /**
     * A null file leaves every captured field null; a path that is neither a file nor a directory,
     * such as one that does not exist yet, leaves the type null.
     */
    public SDCardStorageFile(File file) {
        mFile = file;
        if (mFile != null) {
            if (mFile.isFile()) {
                mType = StorageFileType.Normal;
            } else if (mFile.isDirectory()) {
                mType = StorageFileType.Directory;
            }

            mAbsoluteName = mFile.getAbsolutePath();
            mParentPath = PathUtils.getParent(mAbsoluteName);
            mName = PathUtils.getLastComponent(mAbsoluteName);
        }
    }

    @Override
    public String getParentPath() {
        return mParentPath;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public String getAbsoluteName() {
        return mAbsoluteName;
    }

    @Override
    public void setAbsoluteName(String absoluteName) {
        mAbsoluteName = absoluteName;
    }

    @Override
    public StorageFileType getType() {
        return mType;
    }

    @Override
    public long getSize() {
        // Directories report 0; for a missing file, File.length also gives 0.
        if (mType == StorageFileType.Directory)
            return 0;
        else
            return mFile.length();
    }

    @Override
    public boolean exists() throws BIUException {
        return mFile.exists();
    }

    @Override
    public long getLastModifiedTime() {
        return mFile.lastModified();
    }

    /**
     * Does nothing when there is no file or it does not exist yet, so it has to be called after
     * the content is written.
     */
    public void setLastModifiedTime(long time) {
        if (mFile == null || !mFile.exists())
            return;
        mFile.setLastModified(time);

    }

    @Override
    public boolean rename(String newName) throws BIUException {
        // Always reports failure; nothing on disk changes.
        return false;
    }

    @Override
    public boolean copyContentFromLocal(File srcFile, OnProgressListener progressListener) throws BIUException {
        return FileUtils.copyContent(srcFile, mFile);
    }

    @Override
    public boolean copyContentToLocal(File desFile, OnProgressListener progressListener) throws BIUException {
        return FileUtils.copyContent(mFile, desFile);
    }

    /**
     * Create a new file under the current folder, replacing an existing one.
     * Throws if the current folder does not exist.
     */
    @Override
    public IStorageFile addFile(String subFile, long size) throws BIUException {

        // The parent folder must already exist; it is not created here.
        if (mFile == null || !mFile.exists()) {
            throw new BIUException(303, 20102, "");
        }
        File file = new File(mFile, subFile);
        // An existing entry with that name, whether a file or a whole folder tree, is deleted
        // first so that createNewFile can succeed.
        if (file.exists()) {
            FileUtils.deleteRecursively(file);
        }

        boolean result = false;
        try {
            result = file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            throw new BIUException(303, 20101, e.toString());
        }
        // createNewFile returns false when a file of that name is still present, for example if
        // the delete above did not remove it, and this is reported with the same code as an I/O
        // failure.
        if (!result) {
            throw new BIUException(303, 20101, "");
        }

        return new SDCardStorageFile(file);
    }

    @Override
    public IStorageFile addFolder(String subDir) throws BIUException {

        if (mFile == null || !mFile.exists()) {
            throw new BIUException(303, 20102, "");
        }

        File subDirFile = new File(mFile, subDir);
        // An existing path is returned as is, without checking that it is a directory.
        if (subDirFile.exists()) {
            return new SDCardStorageFile(subDirFile);
        }

        boolean result = true;
        try {
            // mkdirs also creates missing intermediate folders, so subDir may hold several levels,
            // such as "a/b".
            result = subDirFile.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
            throw new BIUException(303, 20105, e.toString());
        }

        if (!result) {
            throw new BIUException(303, 20105, "");
        } else {
            return new SDCardStorageFile(subDirFile);
        }
    }

    public boolean add(IStorageFile sub) throws BIUException {
        return false;
    }

    @Override
    public boolean delete(String target, StorageFileType type) throws BIUException {

        // Always returns true: a missing parent or a missing target counts as already deleted.
        if (mFile == null || !mFile.exists()) {
            return true;
        }

        File file = new File(mFile, target);
        if (file.exists()) {
            FileUtils.deleteRecursively(file);
        }
        return true;
    }


    @Override
    public ArrayList<IStorageFile> list(boolean recursive, StorageFileFilter filter) {

        File[] files = mFile.listFiles();
        // Returns null, not an empty list, when the folder is empty, unreadable or not a
        // directory, so callers must check for null.
        if (files == null || files.length == 0)
            return null;

        final int BASE_LENGTH = files.length;
        ArrayList<IStorageFile> list = new ArrayList<IStorageFile>();
        for (int index = 0; index < BASE_LENGTH; index++) {
            list.add(new SDCardStorageFile(files[index]));
        }

        if (filter == null) {
            return list;
        } else {
            return filter.filter(list);
        }

    }

    @Override
    public IStorageFile getChild(String path) throws BIUException {
        // The name is passed through PathUtils.ensurePath and then resolved under this folder;
        // null is returned when nothing exists there.
        path = PathUtils.ensurePath(path);
        File subFile = new File(mFile, path);
        if (subFile.exists()) {
            return new SDCardStorageFile(subFile);
        } else {
            return null;
        }
    }



}
