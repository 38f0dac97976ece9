/*
 * Keeps a size-bounded disk cache of thumbnail, preview and stream content keyed by cloud id, with
 * one in-memory list per content type mirrored in a database through BrowserContentProviderHelper.
 * Lookups go through getCachePath, which finds the entry in that type's list, refreshes its
 * last-visited time and returns its file path; the bitmap getters decode from that path. Bitmap
 * inserts are compressed to PNG and written on a new thread, after obtainRequiredSpace has evicted
 * the least recently visited entries of the same type; the entry is then recorded in the list and
 * the database. Deletes drop the entry from the list at once, then remove the database row and the
 * file, on a background thread for the Async variants. The single instance comes from getInstance.
 */
package com.obtazo.android.biu.core.browser.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.StatFs;

import com.obtazo.android.biu.BIUApplication;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.ContentType;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.browser.database.BrowserContentProviderHelper;
import com.obtazo.android.biu.core.browser.database.FileContent;
import com.obtazo.android.biu.core.browser.database.FileMetadata;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiskLruCache {

    /**
     * Total budget in bytes: 100 × 1024 × 1024 = 104,857,600.
     */
    private final int DiskCacheSize = 100 * 1024 * 1024;
    /**
     * Thumbnail limit is 20% of the total: (int)(104,857,600 × 0.2) = 20,971,520 bytes.
     */
    private final int ThumbnailDiskCacheSize = (int) (DiskCacheSize * 0.2);
    /**
     * Preview limit is 80% of the total: (int)(104,857,600 × 0.8) = 83,886,080 bytes.
     */
    private final int PreviewDiskCacheSize = (int) (DiskCacheSize * 0.8);
    /**
     * Integer.MAX_VALUE, so the stream limit is 2,147,483,647 bytes.
     */
    private final int StreamDiskCacheSize = 2147483647;
    /**
     * Age limit in milliseconds, set to Long.MAX_VALUE. checkFileContentExpire tests a long
     * difference with a strict greater-than, and no long can exceed this value.
     */
    private final long ImageExpireTime = 9223372036854775807l;
    private final String DiskCacheDir = "ContentCache";
    private final String ThumbnailCacheSubDir = "Thumbnail";
    private final String PreviewCacheSubDir = "Preview";
    private final String StreamCacheSubDir = "Stream";
    private final String ThumbnailFileExtension = ".thumbnail";
    private final String PreviewFileExtension = ".preview";
    private final String StreamFileExtension = ".stream";

    private BrowserContentProviderHelper mBrowserContentProviderHelper = null;
    /**
     * Lists of cached entries per type, loaded from the database in the constructor. Every lookup,
     * insert and eviction works on these lists rather than on the database.
     */
    private List<FileContent> mThumbnailContents;
    private List<FileContent> mPreviewContents;
    private List<FileContent> mStreamContents;
    private File mCacheRootFolder;
    private File mCacheThumbnailFolder;
    private File mCachePreviewFolder;
    private File mCacheStreamFolder;

    private static DiskLruCache mInstance;

    /**
     * The database lists are loaded first, then the folders are created. mkdir creates a single
     * level only, so the root folder must exist before its three subfolders; any failed step
     * throws and leaves no instance.
     */
    private DiskLruCache() throws FileNotFoundException {
        mBrowserContentProviderHelper = BrowserContentProviderHelper.getInstance(BIUApplication.getInstance());
        //Read From DataBase
        mThumbnailContents = new CopyOnWriteArrayList<FileContent>(mBrowserContentProviderHelper.queryAllThumbnailContents());
        // CopyOnWriteArrayList iterates over a snapshot. Entries removed by another thread during
        // a for-each loop therefore cause no ConcurrentModificationException.
        mPreviewContents = new CopyOnWriteArrayList<FileContent>(mBrowserContentProviderHelper.queryAllPreviewContents());
        mStreamContents = new CopyOnWriteArrayList<FileContent>(mBrowserContentProviderHelper.queryAllStreamContents());

        // getExternalCacheDir returns null when external storage is not available.
        File tempFolder = BIUApplication.getInstance().getExternalCacheDir();
        if (tempFolder == null) throw new FileNotFoundException("DiskLruCache directory can not be reached");

        mCacheRootFolder = new File(tempFolder, DiskCacheDir);
        if (!mCacheRootFolder.exists()) { //Create Cache Folder
            boolean result = mCacheRootFolder.mkdir();
            if (!result)
                throw new FileNotFoundException("Create root cache folder failed");
        }

        mCacheThumbnailFolder = new File(mCacheRootFolder, ThumbnailCacheSubDir);
        if (!mCacheThumbnailFolder.exists()) {//Create Thumbnail Cache Folder
            boolean result = mCacheThumbnailFolder.mkdir();
            if (!result)
                throw new FileNotFoundException("Create thumbnail cache folder failed");
        }

        mCachePreviewFolder = new File(mCacheRootFolder, PreviewCacheSubDir);
        if (!mCachePreviewFolder.exists()) {//Create Preview Cache Folder
            boolean result = mCachePreviewFolder.mkdir();
            if (!result)
                throw new FileNotFoundException("Create preview cache folder failed");
        }

        mCacheStreamFolder = new File(mCacheRootFolder, StreamCacheSubDir);
        if (!mCacheStreamFolder.exists()) {//Create Stream Cache Folder
            boolean result = mCacheStreamFolder.mkdir();
            if (!result)
                throw new FileNotFoundException("Create stream cache folder failed");
        }
    }

    /**
     * Creates the instance lazily on the first call. If the constructor throws, the stack trace is
     * printed and null is returned, so callers must check for null; the next call tries
     * construction again.
     */
    public static DiskLruCache getInstance() {
        if (mInstance == null) {
            try {
                mInstance = new DiskLruCache();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return mInstance;
    }

    /**
     * Returns null for a null or empty id, an id that is not cached, or a file that BitmapFactory
     * cannot decode. A hit also refreshes the entry's last-visited time through getCachePath.
     */
    public Bitmap getThumbnailContent(String fileCloudId) {
        Bitmap thumbnailBitmap = null;
        if (fileCloudId != null && fileCloudId.length() > 0) {
            String cachePhotoPath = getCachePath(fileCloudId, ContentType.Thumbnail);

            if (cachePhotoPath != null && cachePhotoPath.length() > 0) {
                thumbnailBitmap = BitmapFactory.decodeFile(cachePhotoPath);
            }
        }

        return thumbnailBitmap;
    }

    public Bitmap getPreviewContent(String fileCloudId) {
        Bitmap previewBitmap = null;
        if (fileCloudId != null && fileCloudId.length() > 0) {
            String cachePhotoPath = getCachePath(fileCloudId, ContentType.Preview);
            if (cachePhotoPath != null && cachePhotoPath.length() > 0) {
                previewBitmap = BitmapFactory.decodeFile(cachePhotoPath);
            }
        }

        return previewBitmap;
    }

    /**
     * Get Content
     */
    public File getStreamContent(String fileCloudId) {
        File streamFile = null;
        if (fileCloudId != null && fileCloudId.length() > 0) {
            String contentFilePath = getCachePath(fileCloudId, ContentType.Stream);
            if (contentFilePath != null && contentFilePath.length() > 0) {
                File tempStreamFile = new File(contentFilePath);
                if (tempStreamFile.exists() && tempStreamFile.canRead()) {
                    streamFile = tempStreamFile;
                }
            }
        }

        return streamFile;
    }

    /**
     * Delete Content
     */
    public void deleteThumbnailContentAsync(String fileCloudId) {
        if (fileCloudId != null && fileCloudId.length() > 0) {
            deleteFileContentAsync(fileCloudId, ContentType.Thumbnail);
        }
    }

    /**
     * Each id in the batch is matched against the thumbnail list, and one background thread
     * deletes all matches.
     */
    public void deleteThumbnailContentAsync(ArrayList<String> fileCloudIds) {
        if (fileCloudIds != null && fileCloudIds.size() > 0) {
            deleteFileContentAsync(fileCloudIds, ContentType.Thumbnail);
        }
    }

    public void deletePreviewContentAsync(String fileCloudId) {
        if (fileCloudId != null && fileCloudId.length() > 0) {
            deleteFileContentAsync(fileCloudId, ContentType.Preview);
        }
    }

    public void deletePreviewContentAsync(ArrayList<String> fileCloudIds) {
        if (fileCloudIds != null && fileCloudIds.size() > 0) {
            deleteFileContentAsync(fileCloudIds, ContentType.Preview);
        }
    }

    public void deleteStreamContentAsync(String fileCloudId) {
        if (fileCloudId != null && fileCloudId.length() > 0) {
            deleteFileContentAsync(fileCloudId, ContentType.Stream);
        }
    }

    public void deleteStreamContentAsync(ArrayList<String> fileCloudIds) {
        if (fileCloudIds != null && fileCloudIds.size() > 0) {
            deleteFileContentAsync(fileCloudIds, ContentType.Stream);
        }
    }

    /**
     * The PNG compression runs on the calling thread; only the space check, file write and
     * database record run on the new thread. PNG is lossless.
     */
    public void insertThumbnailContentAsync(Bitmap bitmap, String fileCloudId) {
        if (bitmap != null && fileCloudId != null && fileCloudId.length() > 0) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] thumbnailData = byteArrayOutputStream.toByteArray();
            insertFileContentAsync(thumbnailData, fileCloudId, ContentType.Thumbnail);
        }
    }

    public void insertPreviewContentAsync(Bitmap bitmap, String fileCloudId) {
        if (bitmap != null && fileCloudId != null && fileCloudId.length() > 0) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] previewData = byteArrayOutputStream.toByteArray();
            insertFileContentAsync(previewData, fileCloudId, ContentType.Preview);
        }
    }

    /**
     * Runs entirely on the calling thread and starts no thread. It records the given file's own
     * path and size; nothing is copied into the cache folder and no space check runs.
     */
    public void insertStreamContentAsync(File file, String fileCloudId) throws BIUException {
        if (file != null && file.exists() && file.canRead() && fileCloudId != null && fileCloudId.length() > 0) {
            insertFileContentToDB(file, fileCloudId, ContentType.Stream);
        }
    }

    /**
     * Every entry with this id gets the current time, and each change is saved to the database on
     * its own thread.
     */
    public void updateThumbnailLastVisitedTimeAsync(String fileCloudId) throws BIUException {
        if (fileCloudId != null && fileCloudId.length() > 0) {
            updateFileContentLastVisitedTimeAsync(fileCloudId, ContentType.Thumbnail);
        }
    }

    public void updatePreviewLastVisitedTimeAsync(String fileCloudId) throws BIUException {
        if (fileCloudId != null && fileCloudId.length() > 0) {
            updateFileContentLastVisitedTimeAsync(fileCloudId, ContentType.Preview);
        }
    }

    public void updateStreamLastVisitedTimeAsync(String fileCloudId) throws BIUException {
        if (fileCloudId != null && fileCloudId.length() > 0) {
            updateFileContentLastVisitedTimeAsync(fileCloudId, ContentType.Stream);
        }
    }

    /**
     * Create a new empty file at specified path.
     * Before create the file, the file content with specified original id must be deleted.
     *
     * @param fileMetadata The Meta Data of the file to be created
     * @return file of content which is new and can be write or null.
     */
    public File createStreamContentFile(final FileMetadata fileMetadata) {
        File fileToWrite = null;
        String originalFileCloudId = fileMetadata.getReferredOriginalCloudId();
        if (originalFileCloudId != null && originalFileCloudId.length() > 0) {
            List<FileContent> contentList = getContentList(ContentType.Stream);
            for (FileContent fileContent : contentList) {
                if (fileContent.CloudId.equals(originalFileCloudId)) {
                    // This deletion runs synchronously. It has already happened even when the path
                    // check below returns null.
                    deleteFileContent(fileContent);
                    break;
                }
            }

            // FilePath is appended with no separator, so it must start with one. For example,
            // "/a/b.mp4" gives ".../Stream/a/b.mp4", while "b.mp4" gives ".../Streamb.mp4", which
            // fails the check below and yields null.
            fileToWrite = new File(mCacheStreamFolder.getAbsolutePath() + fileMetadata.FilePath);
            // Rejects any FilePath whose canonical form leaves the stream folder, such as one
            // containing "/../".
            if (!isInsideFolder(fileToWrite, mCacheStreamFolder)) {
                return null;
            }
            if (!fileToWrite.getParentFile().exists()) {
                fileToWrite.getParentFile().mkdirs();
            }

            //Check file exist
            if (fileToWrite.exists()) {
                // createNewFile returns false for an existing file, so any file left at this path
                // is removed first.
                fileToWrite.delete();
            }
            try {
                // Returns the file only if it was newly created here and is writable. The caller
                // writes into it, then registers it with insertStreamContentAsync.
                if (fileToWrite.createNewFile() && fileToWrite.canWrite()) {
                    return fileToWrite;
                } else {
                    return null;
                }
            } catch (IOException e) {
                return null;
            }
        }

        return null;
    }

    private void deleteFileContentAsync(String fileCloudId, ContentType contentType) {
        List<FileContent> contentList = getContentList(contentType);
        if (contentList != null) {
            for (FileContent fileContent : contentList) {
                if (fileContent.CloudId.equals(fileCloudId)) {
                    deleteFileContentAsync(fileContent);
                    break;
                }
            }
        }
    }

    /**
     * If an id appears twice in the batch, the same entry is added twice; the later list removal
     * of an absent entry changes nothing. Ids with no match are skipped.
     */
    private void deleteFileContentAsync(ArrayList<String> fileCloudIds, ContentType contentType) {
        if (fileCloudIds != null && fileCloudIds.size() > 0) {
            List<FileContent> contentList = getContentList(contentType);
            if (contentList != null) {
                ArrayList<FileContent> toBeDeletedContents = new ArrayList<FileContent>();
                for (String fileCloudId : fileCloudIds) {
                    for (FileContent fileContent : contentList) {
                        if (fileContent.CloudId.equals(fileCloudId)) {
                            toBeDeletedContents.add(fileContent);
                            break;
                        }
                    }
                }

                if (toBeDeletedContents.size() > 0) {
                    deleteFileContentAsync(toBeDeletedContents);
                }
            }
        }
    }

    /**
     * Unlike the lookups, this loop does not stop at the first match. It updates every entry with
     * the id.
     */
    private void updateFileContentLastVisitedTimeAsync(String fileCloudId, ContentType contentType) throws BIUException {
        List<FileContent> contentList = getContentList(contentType);
        for (FileContent fileContent : contentList) {
            if (fileContent.CloudId.equals(fileCloudId))
            {
                // The in-memory time changes at once, so eviction order reflects the visit even
                // before the database update finishes.
                fileContent.LastVisitedTime = new Date(System.currentTimeMillis());
                updateFileContentAsync(fileContent);
            }
        }
    }

    /**
     * Insert File To Cache
     */
    private void insertFileContentAsync(final byte[] fileContentData, final String fileCloudId, final ContentType contentType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                //Obtain Required Space
                synchronized (DiskLruCache.this) {
                // A false result means nothing is written. Example: an empty byte array (length
                // 0), or data at least as large as the type's limit.
                if (obtainRequiredSpace(fileContentData.length, contentType)) {
                    // The path is folder + separator + id + extension. For example, id "abc" as a
                    // thumbnail becomes ".../ContentCache/Thumbnail/abc.thumbnail".
                    final File file = new File(getContentFolder(contentType).getAbsolutePath() + File.separator
                            + fileCloudId + getContentFileExtension(contentType));
                    // An id containing path segments such as "../" resolves outside the type's
                    // folder and is dropped here.
                    if (!isInsideFolder(file, getContentFolder(contentType))) {
                        return;
                    }
                    if (file.exists()) {
                        file.delete();
                    }

                    BufferedOutputStream dos = null;
                    boolean insertResult = false;
                    try {
                        boolean cacheFileCreateResult = file.createNewFile();
                        if (cacheFileCreateResult) {
                            FileOutputStream fos = new FileOutputStream(file);
                            dos = new BufferedOutputStream(fos);
                            dos.write(fileContentData);
                            dos.flush();
                            // The entry is recorded only after the write and flush succeed. A
                            // failed create or write leaves the database untouched.
                            insertResult = true;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (dos != null)
                            try {
                                dos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                    }

                    if (insertResult) {
                        try {
                            insertFileContentToDB(file, fileCloudId, contentType);
                        } catch (BIUException e) {
                            e.printStackTrace();
                        }
                    }
                }
                }
            }
        }).start();
    }

    /**
     * Re-inserting a known id changes the existing list entry in place and updates its database
     * row. A new id is added to the list before its database insert, so a failed insert leaves an
     * entry that is in the list but not in the database.
     */
    private synchronized void insertFileContentToDB(File file, String fileCloudId, ContentType contentType) throws BIUException {
        FileContent insertFileContent = null;
        List<FileContent> contentList = getContentList(contentType);
        for (FileContent fileContent : contentList) {
            if (fileContent.CloudId.equals(fileCloudId)) {
                insertFileContent = fileContent;
                break;
            }
        }

        boolean isUpdate = true;
        if (insertFileContent == null) {
            insertFileContent = new FileContent();
            isUpdate = false;
        }

        insertFileContent.CloudId = fileCloudId;
        insertFileContent.LastModifiedTime = new Date(file.lastModified());
        // The visit time is reset to the file's modification time. A rewritten entry is therefore
        // ranked by when it was written, not by its older visits.
        insertFileContent.LastVisitedTime = insertFileContent.LastModifiedTime;
        insertFileContent.ContentType = contentType;
        insertFileContent.ContentPath = file.getAbsolutePath();
        insertFileContent.ContentSize = file.length();

        if (isUpdate) {
            mBrowserContentProviderHelper.updateFileBase(insertFileContent);
        } else {
            getContentList(contentType).add(insertFileContent);
            mBrowserContentProviderHelper.insertFileBase(insertFileContent);
        }
    }

    /**
     * Frees space only within one type's list, and returns true only when the write should go
     * ahead. Expired entries are swept first; after that, one of two cases applies, depending on
     * whether the filesystem alone has room.
     */
    private boolean obtainRequiredSpace(long requiredSpace, ContentType contentType) {
        boolean obtainResult = false;
        if (requiredSpace > 0) {
            List<FileContent> contentList = getContentList(contentType);
            //Delete Expired Content
            ArrayList<FileContent> tempList = new ArrayList<FileContent>(contentList);
            ArrayList<FileContent> toBeDeletedList = new ArrayList<FileContent>();
            // Sorted oldest-written first, so the sweep can stop at the first entry that has not
            // expired.
            Collections.sort(tempList, mContentLastModifiedTimeAscendingComparator);//Order By LastModifiedTime ASC
            //Find Expired Content
            for (FileContent fileContent : tempList) {
                if (checkFileContentExpire(fileContent)) {
                    toBeDeletedList.add(fileContent);
                } else {
                    break;
                }
            }

            // The sweep deletes synchronously. The usage total read below already excludes the
            // removed entries, because the list object itself was changed.
            deleteFileContent(toBeDeletedList);

            long cacheLimitSize = getContentCacheLimitSize(contentType);

            // Data equal to or larger than the type's limit is refused outright. For thumbnails,
            // 20,971,520 bytes or more always fails.
            if (requiredSpace < cacheLimitSize) {
                //Check File System
                StatFs statFs = new StatFs(getContentFolder(contentType).getAbsolutePath());
                // Casting the block size to long keeps the product from overflowing int on large
                // volumes.
                long fileSystemAvailableSpace = statFs.getAvailableBlocks() * (long) statFs.getBlockSize();
                long currentUsedSpace = getTotalFileContentSize(contentList);

                // Enough free disk: evict only if the type's own limit would be exceeded.
                if (fileSystemAvailableSpace > requiredSpace) { //There is no space pressure from File System
                    //Check Cache Disk Usage
                    if (cacheLimitSize - (currentUsedSpace + requiredSpace) < 0) {
                        //There is space pressure from Cache Disk Usage, need to free some space
                        long deltaSpace = Math.abs(cacheLimitSize - (currentUsedSpace + requiredSpace));
                        long maxObtainedSpace = 0;
                        //Delete By LastVisitedTime ASC
                        toBeDeletedList.clear();
                        tempList = new ArrayList<FileContent>(contentList);
                        Collections.sort(tempList, mContentLastVisitedTimeAscendingComparator);
                        for (FileContent fileContent : tempList) {
                            toBeDeletedList.add(fileContent);
                            maxObtainedSpace += fileContent.ContentSize;
                            if (maxObtainedSpace >= deltaSpace) {
                                break;
                            }
                        }
                        deleteFileContent(toBeDeletedList);
                    }
                    // Returns true even if the whole list is removed and still does not cover the
                    // excess.
                    obtainResult = true;
                } else if (fileSystemAvailableSpace + currentUsedSpace > requiredSpace) {
                    //There is space pressure from File System, need to free some space
                    long deltaSize = requiredSpace - fileSystemAvailableSpace;
                    long maxObtainedSize = 0;
                    //Delete By LastVisitedTime ASC;
                    toBeDeletedList.clear();
                    tempList = new ArrayList<FileContent>(contentList);
                    Collections.sort(tempList, mContentLastVisitedTimeAscendingComparator);
                    for (FileContent fileContent : tempList) {
                        toBeDeletedList.add(fileContent);
                        maxObtainedSize += fileContent.ContentSize;
                        if (maxObtainedSize >= deltaSize && (currentUsedSpace - maxObtainedSize + requiredSpace) <= cacheLimitSize) {
                            break;
                        }
                    }
                    deleteFileContent(toBeDeletedList);
                    obtainResult = true;
                }
            }
        }

        return obtainResult;
    }

    /**
     * The update runs on its own thread. Errors are printed and not passed back, so a failed write
     * leaves memory and database out of step.
     */
    private void updateFileContentAsync(final FileContent fileContent) {
        if (fileContent != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mBrowserContentProviderHelper.updateFileBase(fileContent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    private void deleteFileContentAsync(final FileContent fileContent) {
        if (fileContent != null) {
            // The list removal happens at once on the calling thread, so later lookups miss right
            // away while the database row and file are removed in the background.
            getContentList(fileContent.ContentType).remove(fileContent);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mBrowserContentProviderHelper.deleteFileBase(fileContent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    File contentFile = new File(fileContent.ContentPath);
                    if (contentFile.exists()) {
                        contentFile.delete();
                    }
                }
            }).start();
        }
    }

    private void deleteFileContentAsync(final List<FileContent> fileContents) {
        if (fileContents != null && fileContents.size() > 0) {
            for (FileContent fileContent : fileContents) {
                getContentList(fileContent.ContentType).remove(fileContent);
            }
            // A single thread handles the whole batch: one database call, then each file in turn.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mBrowserContentProviderHelper.deleteFileBase(fileContents);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    for (FileContent fileContent : fileContents) {
                        File contentFile = new File(fileContent.ContentPath);
                        if (contentFile.exists()) {
                            contentFile.delete();
                        }
                    }

                }
            }).start();
        }
    }

    /**
     * Runs synchronously in the order list, database, file. A database error is printed and the
     * file is deleted anyway.
     */
    private void deleteFileContent(FileContent fileContent) {
        if (fileContent != null) {
            getContentList(fileContent.ContentType).remove(fileContent);

            try {
                mBrowserContentProviderHelper.deleteFileBase(fileContent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            File contentFile = new File(fileContent.ContentPath);
            if (contentFile.exists()) {
                contentFile.delete();
            }
        }
    }

    private void deleteFileContent(List<FileContent> fileContents) {
        if (fileContents != null && fileContents.size() > 0) {
            for (FileContent fileContent : fileContents) {
                getContentList(fileContent.ContentType).remove(fileContent);
            }

            try {
                mBrowserContentProviderHelper.deleteFileBase(fileContents);
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (FileContent fileContent : fileContents) {
                File contentFile = new File(fileContent.ContentPath);
                if (contentFile.exists()) {
                    contentFile.delete();
                }
            }
        }
    }

    /**
     * Returns after the first entry with this id. An entry whose ContentPath is null or empty
     * returns that value unchanged, with no expiry check or refresh. A missing id gives null.
     */
    private String getCachePath(String fileCloudId, ContentType contentType) {
        List<FileContent> contentList = getContentList(contentType);

        for (FileContent fileContent : contentList) {
            if (fileContent.CloudId.equals(fileCloudId)) {
                String returnValue = fileContent.ContentPath;
                if (returnValue != null && returnValue.length() > 0) {
                    // An expired entry is removed in the background, and the caller sees a miss.
                    if (checkFileContentExpire(fileContent)) {
                        returnValue = null;

                        //Expired Delete From Disk Asynchronously
                        deleteFileContentAsync(fileContent);
                    } else {
                        //Refresh last visited time
                        fileContent.LastVisitedTime = new Date(System.currentTimeMillis());
                        updateFileContentAsync(fileContent);
                    }
                }

                return returnValue;
            }
        }

        return null;
    }

    /**
     * The separator is appended so that a sibling such as ".../Stream2/x" does not count as inside
     * ".../Stream". The folder itself also does not count. An IOException from canonicalization
     * gives false.
     */
    private static boolean isInsideFolder(File file, File folder) {
        try {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(folderPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The same switch pattern is used by the three helpers below. For a type not matched, this
     * returns null, the extension and folder helpers return null, and the limit helper returns 0.
     */
    private List<FileContent> getContentList(ContentType contentType) {
        List<FileContent> returnList = null;
        switch (contentType) {
            case Thumbnail:
                returnList = mThumbnailContents;
                break;
            case Preview:
                returnList = mPreviewContents;
                break;
            case Stream:
                returnList = mStreamContents;
                break;
        }

        return returnList;
    }

    private String getContentFileExtension(ContentType contentType) {
        String returnValue = null;
        switch (contentType) {
            case Thumbnail:
                returnValue = ThumbnailFileExtension;
                break;
            case Preview:
                returnValue = PreviewFileExtension;
                break;
            case Stream:
                returnValue = StreamFileExtension;
                break;
        }

        return returnValue;
    }

    private File getContentFolder(ContentType contentType) {
        File returnFolder = null;
        switch (contentType) {
            case Thumbnail:
                returnFolder = mCacheThumbnailFolder;
                break;
            case Preview:
                returnFolder = mCachePreviewFolder;
                break;
            case Stream:
                returnFolder = mCacheStreamFolder;
                break;
        }

        return returnFolder;
    }

    private long getContentCacheLimitSize(ContentType contentType) {
        long returnSize = 0;
        switch (contentType) {
            case Thumbnail:
                returnSize = ThumbnailDiskCacheSize;
                break;
            case Preview:
                returnSize = PreviewDiskCacheSize;
                break;
            case Stream:
                returnSize = StreamDiskCacheSize;
                break;
        }

        return returnSize;
    }

    /**
     * Check File Content Expired
     */
    private boolean checkFileContentExpire(FileContent fileContent) {
        if (fileContent == null) return false;

        long currentTimeMS = System.currentTimeMillis();
        long writeTimeMS = fileContent.LastModifiedTime.getTime();

        // The age is measured from LastModifiedTime, not from the last visit. LastModifiedTime
        // must not be null.
        return ((currentTimeMS - writeTimeMS) > ImageExpireTime);

    }

    /**
     * Get Total File Content Size of List Has Been Cached
     */
    private long getTotalFileContentSize(List<FileContent> contents) {
        long totalSize = 0;
        if (contents != null) {
            for (FileContent fileContent : contents) {
                // Sums the recorded ContentSize values, not the actual file sizes on disk.
                totalSize += fileContent.ContentSize;
            }
        }

        return totalSize;
    }

    /**
     * Orders entries by least recently visited first; this is the eviction order in
     * obtainRequiredSpace. Both dates must be non-null, or Date.compareTo throws.
     */
    private Comparator<FileContent> mContentLastVisitedTimeAscendingComparator = new Comparator<FileContent>() {
        @Override
        public int compare(FileContent lhs, FileContent rhs) {
            return lhs.LastVisitedTime.compareTo(rhs.LastVisitedTime);
        }
    };

    /**
     * Orders entries by oldest write first; this is used only for the expired-entry sweep.
     */
    private Comparator<FileContent> mContentLastModifiedTimeAscendingComparator = new Comparator<FileContent>() {
        @Override
        public int compare(FileContent lhs, FileContent rhs) {
            return lhs.LastModifiedTime.compareTo(rhs.LastModifiedTime);
        }
    };
}
