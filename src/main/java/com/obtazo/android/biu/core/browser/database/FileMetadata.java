/*
 * Holds one cached cloud file or folder as a row of the FileMetadata table, with the column names
 * and table URI nested in FileMetadataColumns. A child record is built from its parent record and
 * an ICloudFile. It copies that file's values and takes its path and parent link from the parent.
 * Identity in hash-based collections rests only on CloudId. Helper methods resolve symbolic links
 * to the file they refer to, tell which file types can hold children, and count the child ids held
 * locally.
 */
package com.obtazo.android.biu.core.browser.database;

import android.net.Uri;

import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.FileType;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.ICloudFile;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.MediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class FileMetadata extends FileBase {
	private static final long serialVersionUID = -343434976301592421L;
	
	// Meta Info
	public String ParentId;
    public String OwnerId;
    public int ChildCount;
    public ArrayList<Long> ChildFileIds;
    public int ChildOffset; /* not a database field */
    public String FilePath;
	public FileType FileType_2;
	public String FileName;
	public MediaType FileMediaType;
	public String FileMimeType;
	public long FileSize;
	public float FileLongitude;
	public float FileLatitude;
	public Date LastRefreshTime;

	public Date FileCreationTime;
	public Date FileModificationTime;
	public Date FileOriginationTime;

	public String FileThumbnailId;
	public String FileThumbnailUri;
	public String FilePreviewId;
	public String FilePreviewUri;
	public String FileStreamId;
	public String FileStreamUri;
    public String FileDownloadUri;
    public String FileStreamType;
	public String FileUri;
		
	// Property Info
	public String PropReferredFile;
	public String PropOrigin;
	public String PropOriginId;

	public String PropTitle;
	public String PropArtist;
	public String PropAlbum;
	public String PropGenre;
	public String PropOriginalTrackNumber;
	
	public String PropEXIFMake;
	public String PropEXIFModel;

	public FileMetadata() {
	}

	/**
	 * The parent supplies ParentId, which is the parent's CloudId, and the path prefix; everything
	 * else comes from cloudFile. The parent's FilePath must be non-null. The child list starts
	 * empty and unsynchronized, and LastRefreshTime starts at epoch time zero.
	 */
	public FileMetadata(FileMetadata fatherMetadata, ICloudFile cloudFile) {
        this.CloudId = cloudFile.getFileID();
        this.ParentId = fatherMetadata.CloudId;
        this.OwnerId = cloudFile.getOwnerID();
        // -1: children not synchronized yet
        this.ChildCount = -1;
        this.ChildFileIds = null;
        this.ChildOffset = 0;

        // A separator is added only when the parent path lacks a trailing one. Parent "/Music" and
        // name "Song.mp3" give "/Music/Song.mp3", and parent "/" gives "/Song.mp3".
        this.FilePath = fatherMetadata.FilePath
                        + (fatherMetadata.FilePath.endsWith(File.separator) ? "" : File.separatorChar)
                        + cloudFile.getName();
        this.FileType_2 = cloudFile.getFileType();
        this.FileName = cloudFile.getName();
        this.FileMediaType = cloudFile.getMediaType();
        this.FileMimeType = cloudFile.getMimeType();
        this.FileSize = cloudFile.getSize();
        this.FileLongitude = cloudFile.getLongitude();
        this.FileLatitude = cloudFile.getLatitude();
        this.LastRefreshTime = new Date(0);

        // Date(long) reads each service time as milliseconds since the epoch.
        this.FileCreationTime = new Date(cloudFile.getCreationTime());
        this.FileModificationTime = new Date(cloudFile.getlastModifiedTime());
        this.FileOriginationTime = new Date(cloudFile.getOriginalTime());

        this.FileThumbnailId = cloudFile.getThumbnailID();
        this.FileThumbnailUri = cloudFile.getThumbnailUri();
        this.FilePreviewId = cloudFile.getPreviewID();
        this.FilePreviewUri = cloudFile.getPreviewUri();
        this.FileStreamId = cloudFile.getStreamID();
        this.FileStreamUri = cloudFile.getStreamUri();
        this.FileStreamType = cloudFile.getVideoStreamType();
        this.FileUri = cloudFile.getFileUri();

        // Property Info
        this.PropReferredFile = cloudFile.getLinkRef();
        this.PropOrigin = cloudFile.getOriginalName();
        this.PropOriginId = cloudFile.getOriginalID();

        this.PropTitle = cloudFile.getTitle();
        this.PropArtist = cloudFile.getArtist();
        this.PropAlbum = cloudFile.getAlbum();
        this.PropGenre = cloudFile.getGenre();
        this.PropOriginalTrackNumber = cloudFile.getOriginalTrackNumber();

        this.PropEXIFMake = cloudFile.getExifMake();
        this.PropEXIFModel = cloudFile.getExifModel();

        this.FileDownloadUri = cloudFile.getDownloadUri();
	}

    /**
     * Equality and hash use CloudId alone, so the same file seen under two parents counts as one
     * element in a set. The table, by contrast, keeps one row per CloudId and ParentId pair.
     * CloudId must be set before either method is called.
     */
    @Override
    public int hashCode() {
        return this.CloudId.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (!(o instanceof FileMetadata)) {
            return false;
        }

        FileMetadata that = (FileMetadata)o;
        return this.CloudId.equals(that.CloudId);
    }

    @Override
    public Uri getContentUri() {
        return FileMetadataColumns.CONTENT_URI;
    }

    /**
     * A symbolic link with a non-empty PropReferredFile resolves to that id. Every other record
     * returns its own CloudId, including a link whose reference is null or empty. For example, a
     * link with CloudId "a" that refers to "b" returns "b".
     */
    public String getReferredOriginalCloudId() {
        if (FileType_2 == FileType.SymbolicLink
                && null != PropReferredFile && PropReferredFile.length() > 0) {
            return PropReferredFile;
        }
        return CloudId;
    }

    /**
     * Returns true for folders, for the music, photo and video collection types, and for generic,
     * origin, document and face collections. Ordinary files and any other type return false.
     * FileType_2 must be set, since switching on a null enum throws.
     */
    public boolean mayHasChildren() {
        switch (FileType_2) {
        case Directory:
        case MusicArtist:
        case MusicAlbum:
        case MusicGenre:
        case MusicSongs:
        case MusicPlaylist:
        case PhotoTimeline:
        case PhotoAlbum:
        case VideoTimeline:
        case VideoAlbum:
        case GenericCollection:
        case OriginCollection:
        case Documents:
        case PhotoFace:
            return true;
        default:
            return false;
        }
    }

    /**
     * Counts only the child ids held in memory, and returns 0 when none were loaded. Unlike
     * ChildCount, it never reports -1 for an unsynchronized folder.
     */
    public int getCachedLocalItemsCount() {
        return (null == ChildFileIds) ? 0 : ChildFileIds.size();
    }

    /**
     * These column names are used both by BrowserDatabaseHelper's CREATE TABLE and by the
     * provider's id clauses. Renaming one changes only the schema of new databases, since
     * onUpgrade does not rename columns.
     */
    public static class FileMetadataColumns extends FileBaseColumns {
        public static final String TABLE_NAME = "FileMetadata";

        public static final String PARENT_ID = "ParentId";
        public static final String OWNER_ID = "OwnerId";
        public static final String CHILD_FILE_IDS = "ChildFileIds";
        public static final String CHILD_COUNT = "ChildCount";

        public static final String FILE_PATH = "FilePath";
        public static final String FILE_TYPE = "FileType";
        public static final String FILE_NAME = "FileName";
        public static final String FILE_MEDIA_TYPE = "FileMediaType";
        public static final String FILE_MIME_TYPE = "FileMimeType";
        public static final String FILE_SIZE = "FileSize";
        public static final String FILE_LONGITUDE = "FileLongitude";
        public static final String FILE_LATITUDE = "FileLatitude";
        public static final String LAST_REFRESH_TIME = "LastRefreshTime";

        public static final String FILE_CREATION_TIME = "FileCreationTime";
        public static final String FILE_MODIFICATION_TIME = "FileModificationTime";
        public static final String FILE_ORIGINATION_TIME = "FileOriginationTime";

        public static final String FILE_THUMBNAIL_ID = "FileThumbnailId";
        public static final String FILE_THUMBNAIL_URI = "FileThumbnailUri";
        public static final String FILE_PREVIEW_ID = "FilePreviewId";
        public static final String FILE_PREVIEW_URI = "FilePreviewUri";
        public static final String FILE_STREAM_ID = "FileStreamId";
        public static final String FILE_STREAM_URI = "FileStreamUri";
        public static final String FILE_DOWNLOAD_URI = "FileDownloadUri";
        public static final String FILE_STREAM_TYPE = "FileStreamType";
        public static final String FILE_URI = "FileUri";

        public static final String PROP_REFERRED_FILE = "PropReferredFile";
        public static final String PROP_ORIGIN = "PropOrigin";
        public static final String PROP_ORIGIN_ID = "PropOriginId";

        public static final String PROP_TITLE = "PropTitle";
        public static final String PROP_ARTIST = "PropArtist";
        public static final String PROP_ALBUM = "PropAlbum";
        public static final String PROP_GENRE = "PropGenre";
        public static final String PROP_ORIGINAL_TRACK_NUMBER = "PropOriginalTrackNumber";

        public static final String PROP_EXIF_MAKE = "PropEXIFMake";
        public static final String PROP_EXIF_MODEL = "PropEXIFModel";
        
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + BrowserContentProvider.AUTHORITY + "/" + TABLE_NAME);
    }
}
