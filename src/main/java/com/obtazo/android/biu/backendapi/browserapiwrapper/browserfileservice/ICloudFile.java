/*
 * Declares the accessors callers use to read a cloud file's identity, times, media details and
 * URLs, plus a rename setter and three download operations that write a chosen rendition to a
 * local file while reporting to a progress listener.
 */
package com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.listeners.OnProgressListener;

import java.io.File;

public interface ICloudFile {
    public String getFileID();
    public String getParentID();
    public FileType getFileType();
    public String getOwnerID();
    
    public String getName();
    public long getCreationTime();
    public long getlastModifiedTime();
    public long getOriginalTime();
    
    public String getTitle();
    public long getSize();
    public MediaType getMediaType();
    public String getMimeType();
    public String getThumbnailID();
    public String getPreviewID();

    public String getOriginalName();
    public String getOriginalID();
    
    public String getVideoStreamType();
    public String getStreamID();
    public String getArtist();
    public String getAlbum();
      public String getGenre();
    public String getOriginalTrackNumber();
       
    public float getLongitude();
    public float getLatitude();
    
    public String getExifMake();
    public String getExifModel();
    
    public String getLinkRef();
    
    /**
     * In CloudFile these URI getters return an empty string, never null, when the backend gave no
     * URL.
     */
    public String getThumbnailUri();
    public String getPreviewUri();
    public String getStreamUri();

    public String getFileUri();
    public String getDownloadUri();
    
    /**
     * In CloudFile this changes only the value returned by getName.
     */
    public void setName(String name);

    /**
     * Each returns the boolean from the client download and may throw BIUException; in CloudFile
     * they use the thumbnail, preview and stream URIs respectively.
     */
    public boolean downloadThumbnailStream(File localFile, OnProgressListener listener) throws BIUException;
    public boolean downloadPreviewStream(File localFile, OnProgressListener listener) throws BIUException;
    public boolean downloadFullStream(File localFile, OnProgressListener listener) throws BIUException;

}
