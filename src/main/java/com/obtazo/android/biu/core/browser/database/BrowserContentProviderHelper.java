/*
 * Reads and writes file metadata and file-content records through the Android content resolver,
 * converting between cursor rows or ContentValues and FileMetadata or FileContent objects. Query
 * methods build either an id URI or a selection with bound arguments, walk the returned cursor and
 * hand each row to fillFileMetadata or fillFileContent; failures are printed and yield null or an
 * empty list. Insert, update and delete turn a list of objects into one applyBatch call against
 * the provider authority and map each exception type to a BIUException with its own code. One
 * shared instance holds the resolver and a single date format, used both to write and to read the
 * text time columns.
 */
package com.obtazo.android.biu.core.browser.database;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.RemoteException;

import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.ContentType;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.FileType;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.MediaType;
import com.obtazo.android.biu.common.exception.BIUException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BrowserContentProviderHelper {

    /**
     * Created lazily by getInstance; after the first call every caller shares the resolver and
     * date format of that first instance.
     */
    private static BrowserContentProviderHelper mInstance = null;
    
    /**
     * Selection strings for the resolver; each ? is bound to the matching entry of the
     * selectionArgs array passed beside it, so the value travels as an argument rather than being
     * joined into the SQL text.
     */
    private final String Where_Cloud_Id = "CloudId = ?";
    private final String Where_File_Metadata_Parent_Id = "ParentId = ?";
    /**
     * Compared against the numeric index of a ContentType value, sent as its decimal string by the
     * queryAll*Contents helpers.
     */
    private final String Where_File_Content_Type_Id = "ContentType = ?";

    private ContentResolver mContentResolver = null;
    
    /**
     * The pattern has no zone or milliseconds, so times are formatted and parsed in the default
     * time zone and lose sub-second precision on a write and read round trip.
     */
    private SimpleDateFormat mDateFormat = null;
    
    private BrowserContentProviderHelper(Context context) {
        // Only the resolver is kept from the context; the context itself is not stored.
        mContentResolver = context.getContentResolver();
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
    
    /**
     * The context matters only on the first call; later calls return the existing instance and
     * ignore the argument.
     */
    public static BrowserContentProviderHelper getInstance(Context context){
        if (mInstance == null)
            mInstance = new BrowserContentProviderHelper(context);
        return mInstance;
    }
    
    public FileMetadata queryFileMetadataById(long fileID) {
        FileMetadata metadata = null;
        Cursor cursor = null;
        
        // Ids of zero or less skip the query and return null, the same result as a missing row.
        if (fileID > 0) {
            // Targets one row by id, e.g. id 42 gives CONTENT_URI/42, so no selection is needed.
            Uri fileUri = ContentUris.withAppendedId(FileMetadata.FileMetadataColumns.CONTENT_URI, fileID);
            try {
                cursor = mContentResolver.query(fileUri, null, null, null, null);
                // A null cursor or an empty result leaves metadata null; only the first row is
                // read.
                if (cursor != null && cursor.moveToFirst()) {
                    metadata = new FileMetadata();
                    fillFileMetadata(cursor, metadata);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                // Runs on every path, including when fillFileMetadata throws, so the cursor is
                // never left open.
                if (cursor != null)
                    cursor.close();
            }
        }
        return metadata;
    }

    public FileMetadata queryFileMetadataByCloudId(String cloudId) {
        FileMetadata metadata = null;
        Cursor cursor = null;
        
        // Null or empty cloud ids skip the query and return null.
        if (cloudId != null && cloudId.length() > 0) {
            String cloudIdFilter = Where_Cloud_Id;
            String[] filterValues = new String[] { cloudId };
            try {
                cursor = mContentResolver.query(FileMetadata.FileMetadataColumns.CONTENT_URI, null, cloudIdFilter, filterValues, null);
                // If several rows share the cloud id, only the first one the cursor returns is
                // used.
                if (cursor != null && cursor.moveToFirst()) {
                    metadata = new FileMetadata();
                    fillFileMetadata(cursor, metadata);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                if (cursor != null)
                    cursor.close();
            }
        }
        return metadata;
    }

    public ArrayList<FileMetadata> queryFileMetadatasUnderFolder(String folderId) {
        // Starts empty so callers get an empty list, not null, for a bad id, no matches or a
        // failure.
        ArrayList<FileMetadata> metadatas = new ArrayList<FileMetadata>();
        Cursor cursor = null;
        
        if (folderId != null && folderId.length() > 0) {
            String whereCloudIdParent = Where_File_Metadata_Parent_Id;
            String[] filterValues = new String[] { folderId };
            try {
                // Matches direct children only: rows whose ParentId equals folderId exactly.
                cursor = mContentResolver.query(FileMetadata.FileMetadataColumns.CONTENT_URI, null, whereCloudIdParent, filterValues, null);
                if (cursor != null) {
                    // A fresh cursor sits before the first row, so moveToNext visits every row
                    // including the first.
                    while (cursor.moveToNext()) {
                        FileMetadata metadata = new FileMetadata();
                        fillFileMetadata(cursor, metadata);
                        metadatas.add(metadata);
                    }
                }
            } catch (Exception e) {
                // A failure part way keeps the rows already added, so the returned list may be
                // partial.
                e.printStackTrace();
            }finally{
                if (cursor != null)
                    cursor.close();
            }
        }
        return metadatas;
    }

    public ArrayList<FileMetadata> queryFileMetadatasByIds(ArrayList<Long> idList) {
        ArrayList<FileMetadata> metadatas = new ArrayList<FileMetadata>();
        Cursor cursor = null;
        
        if (idList != null && !idList.isEmpty()) {
            // Appends the ids as one path segment, e.g. [3, 17, 42] becomes CONTENT_URI/3,17,42;
            // with no selection, which rows come back depends only on how the provider matches
            // that URI.
            Uri fileUri = Uri.withAppendedPath(FileMetadata.FileMetadataColumns.CONTENT_URI, convertLongArrayToString(idList));
            
            try {
                cursor = mContentResolver.query(fileUri, null, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        FileMetadata metadata = new FileMetadata();
                        fillFileMetadata(cursor, metadata);
                        metadatas.add(metadata);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                if (cursor != null)
                    cursor.close();
            }
        }
        return metadatas;
    }

    /**
     * Takes an int id, widened to long for the URI; non-positive ids return null.
     */
    public FileContent queryFileContentById(int FileId) {
        FileContent content = null;
        Cursor cursor = null;

        if (FileId > 0) {
            Uri fileUri = ContentUris.withAppendedId(FileContent.FileContentColumns.CONTENT_URI, FileId);
            try {
                cursor = mContentResolver.query(fileUri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    content = new FileContent();
                    fillFileContent(cursor, content);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                if (cursor != null)
                    cursor.close();
            }
        }
        return content;
    }

    public FileContent queryFileContentByCloudId(String cloudId) {
        FileContent content = null;
        Cursor cursor = null;

        if (cloudId != null && cloudId.length() > 0) {
            String cloudIdFilter = Where_Cloud_Id;
            String[] filterValues = new String[] { cloudId };
            try {
                // Same CloudId selection as the metadata lookup, but against the file-content URI.
                cursor = mContentResolver.query(FileContent.FileContentColumns.CONTENT_URI, null, cloudIdFilter, filterValues, null);
                if (cursor != null && cursor.moveToFirst()) {
                    content = new FileContent();
                    fillFileContent(cursor, content);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                if (cursor != null)
                    cursor.close();
            }
        }
        return content;
    }
    
    /**
     * Selects content rows whose ContentType column holds the Thumbnail index; the preview and
     * stream variants below differ only in which index they pass.
     */
    public ArrayList<FileContent> queryAllThumbnailContents(){
        return queryAllFileContents(Where_File_Content_Type_Id, 
                new String[]{ String.valueOf(ContentType.Thumbnail.getIndex()) });
    }
    
    public ArrayList<FileContent> queryAllPreviewContents(){
        return queryAllFileContents(Where_File_Content_Type_Id, 
                new String[]{ String.valueOf(ContentType.Preview.getIndex()) });
    }
    
    public ArrayList<FileContent> queryAllStreamContents(){
        return queryAllFileContents(Where_File_Content_Type_Id, 
                new String[]{ String.valueOf(ContentType.Stream.getIndex()) });
    }
    
    /**
     * where and filterValues go straight to the resolver, so a null where returns every content
     * row; errors are printed and the rows read so far are returned.
     */
    public ArrayList<FileContent> queryAllFileContents(String where, String[] filterValues){
        ArrayList<FileContent> contents = new ArrayList<FileContent>();
        Cursor cursor = null;

        try {
            cursor = mContentResolver.query(FileContent.FileContentColumns.CONTENT_URI, null, where, filterValues, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FileContent content = new FileContent();
                    fillFileContent(cursor, content);
                    contents.add(content);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if (cursor != null)
                cursor.close();
        }
        return contents;
    }
    
    public ArrayList<FileMetadata> queryAllRootFolder(){
        // Root folders are rows whose ParentId is SQL NULL; a row with an empty-string ParentId
        // would not match.
        return queryAllFileMetadatas("ParentId IS NULL", null);
    }
    
    /**
     * Generic metadata query used by queryAllRootFolder, with the same contract as
     * queryAllFileContents.
     */
    public ArrayList<FileMetadata> queryAllFileMetadatas(String where, String[] filterValues){
        ArrayList<FileMetadata> metadatas = new ArrayList<FileMetadata>();
        Cursor cursor = null;

        try {
            cursor = mContentResolver.query(FileMetadata.FileMetadataColumns.CONTENT_URI, null, where, filterValues, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    FileMetadata metadata = new FileMetadata();
                    fillFileMetadata(cursor, metadata);
                    metadatas.add(metadata);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            if (cursor != null)
                cursor.close();
        }
        return metadatas;
    }
    
    /**
     * Wraps a single object so it takes the same batch path as a list; a null argument does
     * nothing.
     */
    public void updateFileBase(FileBase fBase) throws BIUException{
        if (fBase != null) {
            ArrayList<FileBase> fileBaseList = new ArrayList<FileBase>();
            fileBaseList.add(fBase);
            updateFileBase(fileBaseList);
        }
    }
    
    public void updateFileBase(List<? extends FileBase> fileBases) throws BIUException{
        // Null or empty lists do nothing and throw nothing.
        if (fileBases != null && fileBases.size() > 0) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (FileBase fileBase : fileBases) {
                // Objects without a positive FileId cannot be addressed by row and are skipped; if
                // all are skipped an empty batch is still applied.
                if (fileBase.FileId > 0) {
                    // Every mapped column is written, so the update overwrites all stored fields
                    // of the row, not only the changed ones.
                    ContentValues values = getContentValueFromFileBase(fileBase);
                    // getContentUri chooses the table per object, so one list may mix metadata and
                    // content objects.
                    ContentProviderOperation operation = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(fileBase.getContentUri(), fileBase.FileId))
                            .withValues(values)
                            .build();
                    operations.add(operation);
                }
            }
            try {
                // All operations go to the provider in one batch; the exception type raised
                // decides the BIUException code thrown.
                mContentResolver.applyBatch("com.obtazo.android.biu.browsercontentprovider", operations);
            } catch (RemoteException e) {
                e.printStackTrace();
                // Each of the three caught exception types maps to its own second code, and the
                // exception text is kept as the message.
                throw new BIUException(304, 20205, e.toString());
            } catch (OperationApplicationException e) {
                e.printStackTrace();
                throw new BIUException(304, 20217, e.toString());
            } catch (SQLiteException e) {
                e.printStackTrace();
                throw new BIUException(304, 20206, e.toString());
            }
        }
    }
    
    /**
     * Returns false for null input, otherwise the list version's result; on success fBase.FileId
     * holds the new row id.
     */
    public boolean insertFileBase(FileBase fBase) throws BIUException{
        boolean ret = false;
        if (fBase != null) {
            ArrayList<FileBase> fileBaseList = new ArrayList<FileBase>();
            fileBaseList.add(fBase);
            ret = insertFileBase(fileBaseList);
        }
        return ret;
    }
    
    public boolean insertFileBase(List<? extends FileBase> fileBases) throws BIUException{
        boolean ret = false;
        if (fileBases != null && fileBases.size() > 0) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (FileBase fileBase : fileBases) {
                // Unlike update and delete, inserts do not check FileId; the values carry no _id,
                // so the provider assigns the row id.
                ContentValues values = getContentValueFromFileBase(fileBase);
                ContentProviderOperation operation = ContentProviderOperation.newInsert(fileBase.getContentUri())
                                        .withValues(values)
                                        .build();
                operations.add(operation);
            }
            ContentProviderResult[] results;
            try {
                // The results array is needed afterwards to copy the generated ids back into the
                // objects.
                results = mContentResolver.applyBatch("com.obtazo.android.biu.browsercontentprovider", operations);
            } catch (RemoteException e) {
                e.printStackTrace();
                throw new BIUException(304, 20205, e.toString());
            } catch (OperationApplicationException e) {
                e.printStackTrace();
                throw new BIUException(304, 20217, e.toString());
            } catch (SQLiteException e) {
                e.printStackTrace();
                throw new BIUException(304, 20206, e.toString());
            }
            // Success means one result per input object; applyBatch returns results in operation
            // order, so results[i] belongs to fileBases.get(i).
            if (results != null && results.length == fileBases.size()) {
                ret = true;
                // Store the generated row ids back into the inserted objects
                for (int index = 0; index < results.length; index++) {
                    if (results[index].uri != null) {
                        // parseId reads the last path segment, e.g. a result URI ending in /57
                        // gives 57, which becomes the object's FileId for later updates and
                        // deletes.
                        fileBases.get(index).FileId = ContentUris.parseId(results[index].uri);
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * Single-object form of delete; a null argument does nothing.
     */
    public void deleteFileBase(FileBase fBase) throws BIUException{
        if (fBase != null) {
            ArrayList<FileBase> fileBaseList = new ArrayList<FileBase>();
            fileBaseList.add(fBase);
            deleteFileBase(fileBaseList);
        }
    }
    
    public void deleteFileBase(List<? extends FileBase> fileBases) throws BIUException{
        if (fileBases != null && fileBases.size() > 0) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
            for (FileBase fileBase : fileBases) {
                // Only rows with a positive FileId can be addressed by URI, so other objects are
                // skipped.
                if (fileBase.FileId > 0) {
                    ContentProviderOperation operation = ContentProviderOperation.newDelete(
                            ContentUris.withAppendedId(fileBase.getContentUri(), fileBase.FileId)).build();
                    operations.add(operation);
                }
            }
            try {
                mContentResolver.applyBatch("com.obtazo.android.biu.browsercontentprovider", operations);
            } catch (RemoteException e) {
                e.printStackTrace();
                throw new BIUException(304, 20205, e.toString());
            } catch (OperationApplicationException e) {
                e.printStackTrace();
                throw new BIUException(304, 20217, e.toString());
            } catch (SQLiteException e) {
                e.printStackTrace();
                throw new BIUException(304, 20206, e.toString());
            }
        }
    }
    
    /**
     * Returns null for a null argument and an empty ContentValues for a FileBase that is neither
     * subtype; column names here must match those read in fillFileMetadata and fillFileContent.
     */
    private ContentValues getContentValueFromFileBase(FileBase fileBase) {
        ContentValues values = null;
        if (fileBase != null) {
            values = new ContentValues();
            if (fileBase instanceof FileMetadata) {
                FileMetadata fileMetadata = (FileMetadata)fileBase;
                values.put("CloudId", fileMetadata.CloudId);
                values.put("ParentId", fileMetadata.ParentId);
                values.put("OwnerId", fileMetadata.OwnerId);
                values.put("ChildCount", fileMetadata.ChildCount);
                // Child ids are stored in one text column, e.g. [3, 17, 42] becomes 3,17,42; a
                // null or empty list stores null.
                values.put("ChildFileIds", convertLongArrayToString(fileMetadata.ChildFileIds));
                values.put("FilePath", fileMetadata.FilePath);
                // A missing type falls back to the Normal index so the integer column still gets a
                // value; FileMediaType below does the same with MediaType.Normal.
                values.put("FileType", fileMetadata.FileType_2 != null ? fileMetadata.FileType_2.getIndex() : FileType.Normal.getIndex());
                values.put("FileName", fileMetadata.FileName);
                values.put("FileMediaType", fileMetadata.FileMediaType != null ? fileMetadata.FileMediaType.getIndex() : MediaType.Normal.getIndex());
                values.put("FileMimeType", fileMetadata.FileMimeType);
                values.put("FileSize", fileMetadata.FileSize);
                values.put("FileLongitude", fileMetadata.FileLongitude);
                values.put("FileLatitude", fileMetadata.FileLatitude);
                // Times are stored as text in the shared pattern so fillFileMetadata can parse
                // them back with the same format.
                values.put("LastRefreshTime", mDateFormat.format(fileMetadata.LastRefreshTime));
                values.put("FileCreationTime", mDateFormat.format(fileMetadata.FileCreationTime));
                values.put("FileModificationTime", mDateFormat.format(fileMetadata.FileModificationTime));
                values.put("FileOriginationTime", mDateFormat.format(fileMetadata.FileOriginationTime));
                values.put("FileThumbnailId", fileMetadata.FileThumbnailId);
                values.put("FileThumbnailUri", fileMetadata.FileThumbnailUri);
                values.put("FilePreviewId", fileMetadata.FilePreviewId);
                values.put("FilePreviewUri", fileMetadata.FilePreviewUri);
                values.put("FileStreamId", fileMetadata.FileStreamId);
                values.put("FileStreamUri", fileMetadata.FileStreamUri);
                values.put("FileDownloadUri", fileMetadata.FileDownloadUri);
                values.put("FileStreamType", fileMetadata.FileStreamType);
                values.put("FileUri", fileMetadata.FileUri);
                values.put("PropReferredFile", fileMetadata.PropReferredFile);
                values.put("PropOrigin", fileMetadata.PropOrigin);
                values.put("PropOriginId", fileMetadata.PropOriginId);
                values.put("PropTitle", fileMetadata.PropTitle);
                values.put("PropArtist", fileMetadata.PropArtist);
                values.put("PropAlbum", fileMetadata.PropAlbum);
                values.put("PropGenre", fileMetadata.PropGenre);
                values.put("PropOriginalTrackNumber", fileMetadata.PropOriginalTrackNumber);
                values.put("PropEXIFMake", fileMetadata.PropEXIFMake);
                values.put("PropEXIFModel", fileMetadata.PropEXIFModel);
            } else if (fileBase instanceof FileContent) {
                FileContent fileContent = (FileContent)fileBase;
                values.put("CloudId", fileContent.CloudId);
                // Content times use the same shared pattern that fillFileContent parses.
                values.put("LastModifiedTime", mDateFormat.format(fileContent.LastModifiedTime));
                values.put("LastVisitedTime", mDateFormat.format(fileContent.LastVisitedTime));
                // Stored as the enum's index and turned back with ContentType.getContentType when
                // read.
                values.put("ContentType", fileContent.ContentType.getIndex());
                values.put("ContentPath", fileContent.ContentPath);
                values.put("ContentSize", fileContent.ContentSize);
            }
        }
        return values;
    }

    private void fillFileContent(Cursor cursor, FileContent content) {
        if (content != null && cursor != null) {
            // _id is the provider row id, which update and delete later append to the content URI.
            content.FileId = cursor.getLong(cursor.getColumnIndex("_id"));
            content.CloudId = cursor.getString(cursor.getColumnIndex("CloudId"));
            try {
                // If parsing fails the dates keep the new object's defaults and the remaining
                // fields are still filled; a failure on the first date also skips the second.
                content.LastModifiedTime = mDateFormat.parse(cursor.getString(cursor.getColumnIndex("LastModifiedTime")));
                content.LastVisitedTime = mDateFormat.parse(cursor.getString(cursor.getColumnIndex("LastVisitedTime")));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            content.ContentType = ContentType.getContentType(cursor.getInt(cursor.getColumnIndex("ContentType")));
            content.ContentPath = cursor.getString(cursor.getColumnIndex("ContentPath"));
            content.ContentSize = cursor.getLong(cursor.getColumnIndex("ContentSize"));
        }
    }

    private void fillFileMetadata(Cursor cursor, FileMetadata metadata) {
        if (metadata != null && cursor != null) {
            // The row id goes into FileId so the object can later be updated or deleted by URI.
            metadata.FileId = cursor.getLong(cursor.getColumnIndex("_id"));
            metadata.CloudId = cursor.getString(cursor.getColumnIndex("CloudId"));
            metadata.ParentId = cursor.getString(cursor.getColumnIndex("ParentId"));
            metadata.OwnerId = cursor.getString(cursor.getColumnIndex("OwnerId"));
            metadata.ChildCount = cursor.getInt(cursor.getColumnIndex("ChildCount"));
            // Reverses the text encoding, e.g. 3,17,42 gives [3, 17, 42]; a null or empty column
            // gives null, not an empty list.
            metadata.ChildFileIds = convertStringToLongArray(cursor.getString(cursor.getColumnIndex("ChildFileIds")));
            metadata.FilePath = cursor.getString(cursor.getColumnIndex("FilePath"));
            // The FileType column holds the index written by getContentValueFromFileBase; it is
            // mapped back to the enum and stored in FileType_2.
            metadata.FileType_2 = FileType.getFileType(cursor.getInt(cursor.getColumnIndex("FileType")));
            metadata.FileName = cursor.getString(cursor.getColumnIndex("FileName"));
            metadata.FileMediaType = MediaType.getMediaType(cursor.getInt(cursor.getColumnIndex("FileMediaType")));
            metadata.FileMimeType = cursor.getString(cursor.getColumnIndex("FileMimeType"));
            metadata.FileSize = cursor.getLong(cursor.getColumnIndex("FileSize"));
            // Coordinates are read back as floats.
            metadata.FileLongitude = cursor.getFloat(cursor.getColumnIndex("FileLongitude"));
            metadata.FileLatitude = cursor.getFloat(cursor.getColumnIndex("FileLatitude"));
            try {
                metadata.LastRefreshTime = mDateFormat.parse(cursor.getString(cursor.getColumnIndex("LastRefreshTime")));
            } catch (ParseException e) {
                e.printStackTrace();
                // An unparseable time becomes the epoch instead of being left unset; each time
                // column has its own try so one bad value does not affect the others.
                metadata.LastRefreshTime = new Date(0);
            }
            try {
                metadata.FileCreationTime = mDateFormat.parse(cursor.getString(cursor.getColumnIndex("FileCreationTime")));
            } catch (ParseException e) {
                e.printStackTrace();
                metadata.FileCreationTime =  new Date(0);
            }
            try {
                metadata.FileModificationTime = mDateFormat.parse(cursor.getString(cursor.getColumnIndex("FileModificationTime")));
            } catch (ParseException e) {
                e.printStackTrace();
                metadata.FileModificationTime =  new Date(0);
            }
            try {
                metadata.FileOriginationTime = mDateFormat.parse(cursor.getString(cursor.getColumnIndex("FileOriginationTime")));
            } catch (ParseException e) {
                e.printStackTrace();
                metadata.FileOriginationTime = new Date(0);
            }
            metadata.FileThumbnailId = cursor.getString(cursor.getColumnIndex("FileThumbnailId"));
            metadata.FileThumbnailUri = cursor.getString(cursor.getColumnIndex("FileThumbnailUri"));
            metadata.FilePreviewId = cursor.getString(cursor.getColumnIndex("FilePreviewId"));
            metadata.FilePreviewUri = cursor.getString(cursor.getColumnIndex("FilePreviewUri"));
            metadata.FileStreamId = cursor.getString(cursor.getColumnIndex("FileStreamId"));
            metadata.FileStreamUri = cursor.getString(cursor.getColumnIndex("FileStreamUri"));
            metadata.FileDownloadUri = cursor.getString(cursor.getColumnIndex("FileDownloadUri"));
            metadata.FileStreamType = cursor.getString(cursor.getColumnIndex("FileStreamType"));
            metadata.FileUri = cursor.getString(cursor.getColumnIndex("FileUri"));
            metadata.PropReferredFile = cursor.getString(cursor.getColumnIndex("PropReferredFile"));
            metadata.PropOrigin = cursor.getString(cursor.getColumnIndex("PropOrigin"));
            metadata.PropOriginId = cursor.getString(cursor.getColumnIndex("PropOriginId"));
            metadata.PropTitle = cursor.getString(cursor.getColumnIndex("PropTitle"));
            metadata.PropArtist = cursor.getString(cursor.getColumnIndex("PropArtist"));
            metadata.PropAlbum = cursor.getString(cursor.getColumnIndex("PropAlbum"));
            metadata.PropGenre = cursor.getString(cursor.getColumnIndex("PropGenre"));
            metadata.PropOriginalTrackNumber = cursor.getString(cursor.getColumnIndex("PropOriginalTrackNumber"));
            metadata.PropEXIFMake = cursor.getString(cursor.getColumnIndex("PropEXIFMake"));
            metadata.PropEXIFModel = cursor.getString(cursor.getColumnIndex("PropEXIFModel"));
        }
    }
    
    // Joins the numbers into a comma-separated string without spaces or brackets
    private String convertLongArrayToString(ArrayList<Long> numbers) {
        // Returns null for null or empty input, matching what convertStringToLongArray gives for
        // empty text. Worked: [3, 17, 42] prints as "[3, 17, 42]"; removing spaces and brackets
        // leaves "3,17,42".
        String ret = null;
        if (numbers != null && !numbers.isEmpty()) {
            ret = numbers.clone().toString();
            ret = ret.replace(" ", "").replace("[", "").replace("]", "");
        }
        return ret;
    }
    
    private ArrayList<Long> convertStringToLongArray(String string) {
        ArrayList<Long> ret = null;
        if (string != null && string.length() > 0) {
            ret = new ArrayList<Long>();
            // Splitting "3,17,42" on commas gives the pieces "3", "17" and "42", each parsed in
            // turn.
            String[] strs = string.split(",");
            for (String str : strs) {
                // Long.valueOf throws NumberFormatException on a non-numeric piece; when called
                // from fillFileMetadata that exception reaches the calling query method's catch.
                ret.add(Long.valueOf(str));
            }
        }
        return ret;
    }
    
}
