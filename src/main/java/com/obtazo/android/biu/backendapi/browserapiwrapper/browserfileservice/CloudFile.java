/*
 * Wraps one backend FileInfo record as an ICloudFile. The constructor copies identifiers, size,
 * times, MIME type and metadata into fields once. It derives the file type from the directory flag
 * and the media type from the MIME main type. Most getters then return those cached fields, while
 * the five URI getters read the Urls object of the kept FileInfo on each call and turn any missing
 * value into an empty string. The three download methods each pick one of those URIs and pass it,
 * with the target file and listener, to the downloadFileSync method of the BrowserClient given at
 * construction.
 */
package com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice;

import android.content.Context;
import android.text.TextUtils;

import com.obtazo.android.biu.backendapi.browserapiwrapper.BrowserClient;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.listeners.OnProgressListener;
import com.obtazo.android.cloudapis.model.base.FileInfo;
import com.obtazo.android.cloudapis.model.base.Urls;
import com.obtazo.android.cloudapis.utils.BackendTimeUtils;

import java.io.File;

public class CloudFile implements ICloudFile {
    public Context mContext = null;
    private FileType mFileType;
    private MediaType mMediaType;
    private String mMimeType;
    private String mName;

    private String mFileID;
    private String mParentID;
    private String mOwnerID;

    private long mCreationTime = 0;
    private long mLastModificationTime = 0L;

    private String mTitle;
    private long mSize = 0;

    private String mThumbnailID;
    private String mPreviewID;
    private String mOriginalName;
    private String mOriginalID;
    private String mVideoStreamType;
    private String mStreamID;

    private String mArtist;
    private String mAlbum;
    private String mGenre;
    private String mOriginalTrackNumber;

    private long mOriginalTime = 0;
    private float mLongtitude;
    private float mLatitude;
    private String mExifMake;
    private String mExifModel;
    private String mLinkRef;

    private BrowserClient mBrowserClient;
    /**
     * Kept so the URI getters can read its Urls on demand; it stays null when the constructor gets
     * null, which makes every URI getter return an empty string.
     */
    private FileInfo      mFileInfo;

    /**
     * With a null FileInfo only the client is stored, so string getters return null, times and
     * size 0, and getFileType and getMediaType null.
     */
    public CloudFile(BrowserClient browserClient, FileInfo fileInfo) {
        mBrowserClient = browserClient;

        if (fileInfo != null) {
            mFileInfo = fileInfo;
            // Creation and last-modification time both come from the single modification date
            // converted by BackendTimeUtils.getDateLong, and the next line copies the same value
            // into mOriginalTime.
            mCreationTime = mLastModificationTime = BackendTimeUtils.getDateLong(fileInfo.getModificationdate());
            mOriginalTime = mLastModificationTime;
            mStreamID = "";

            mParentID = mFileInfo.getParentid();
            mFileID = mFileInfo.getFileid();
            // The directory flag is the only input to the file type: true gives Directory, false
            // gives Normal.
            if (mFileInfo.getIs_dir())
                mFileType = FileType.Directory;
            else
                mFileType = FileType.Normal;
            mVideoStreamType = "";
            mName = mFileInfo.getName();
            mSize = mFileInfo.getSize();
            mThumbnailID = "";
            mPreviewID = "";
            // Index 0 resolves to MediaType.Normal, which stays in place when the MIME type is
            // null or its main type is none of the five checked below.
            mMediaType = MediaType.getMediaType(0);
            mMimeType = mFileInfo.getMimetype();

            if (mMimeType != null) {
                // Only the text before the first slash is compared, ignoring case; "IMAGE/png"
                // splits into "IMAGE" and "png" and yields Image, while "multipart/mixed" stays
                // Normal, and a string without a slash is compared whole.
                String[] strsMimeType = mMimeType.split("/");
                String strMainType = strsMimeType[0];
                if (strMainType.equalsIgnoreCase("image")) {
                    mMediaType = MediaType.Image;
                } else if (strMainType.equalsIgnoreCase("audio")) {
                    mMediaType = MediaType.Audio;
                } else if (strMainType.equalsIgnoreCase("video")) {
                    mMediaType = MediaType.Video;
                } else if (strMainType.equalsIgnoreCase("text")) {
                    mMediaType = MediaType.Text;
                } else if (strMainType.equalsIgnoreCase("application")) {
                    mMediaType = MediaType.Application;
                }
            }
            // Title, artist, album and genre come from the FileInfo metadata object; the fields
            // below with no backend source are set to empty strings.
            mTitle = mFileInfo.getMetadata().getTitle();

            mArtist = mFileInfo.getMetadata().getArtist();
            mAlbum = mFileInfo.getMetadata().getAlbum();
            mGenre = mFileInfo.getMetadata().getGenre();
            mOriginalTrackNumber = "";

            mExifMake = "";
            mExifModel = "";

            mOriginalName = "";
            mOriginalID = "";
            mLinkRef = "";
        }
    }

    public String getFileID() {
        return mFileID;
    }

    public String getParentID() {
        return mParentID;
    }

    public FileType getFileType() {
        return mFileType;
    }

    public String getOwnerID() {
        return mOwnerID;
    }

    public String getName() {
        return mName;
    }

    public long getCreationTime() {
        return mCreationTime;
    }

    public long getlastModifiedTime() {
        return mLastModificationTime;
    }

    public long getOriginalTime() {
        return mOriginalTime;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getSize() {
        return mSize;
    }

    public MediaType getMediaType() {
        return mMediaType;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getThumbnailID() {
        return mThumbnailID;
    }

    public String getPreviewID() {
        return mPreviewID;
    }

    public String getOriginalName() {
        return mOriginalName;
    }

    public String getOriginalID() {
        return mOriginalID;
    }

    public String getVideoStreamType() {
        return mVideoStreamType;
    }

    public String getStreamID() {
        return mStreamID;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getGenre() {
        return mGenre;
    }

    public String getOriginalTrackNumber() {
        return mOriginalTrackNumber;
    }

    public float getLongitude() {
        return mLongtitude;
    }

    public float getLatitude() {
        return mLatitude;
    }

    public String getExifMake() {
        return mExifMake;
    }

    public String getExifModel() {
        return mExifModel;
    }

    public String getLinkRef() {
        return mLinkRef;
    }

    /**
     * The do/while(false) block acts as a breakable scope: a missing FileInfo, missing Urls or a
     * null or empty thumbnail each break out with an empty string, so this never returns null.
     */
    public String getThumbnailUri() {
        String strThumbnailUri = "";

        do {
            if (mFileInfo == null) break;

            Urls fileUrls = mFileInfo.getUrls();
            if (fileUrls == null) break;

            strThumbnailUri = fileUrls.getThumbnail();
            if (TextUtils.isEmpty(strThumbnailUri)) {
                strThumbnailUri = "";
                break;
            }

        } while (false);

        return strThumbnailUri;
    }

    /**
     * Same fallback pattern as getThumbnailUri, reading the preview URL and returning an empty
     * string when it is absent.
     */
    public String getPreviewUri() {
        String strPreviewUri = "";

        do {
            if (mFileInfo == null) break;

            Urls fileUrls = mFileInfo.getUrls();
            if (fileUrls == null) break;

            strPreviewUri = fileUrls.getPreview();
            if (TextUtils.isEmpty(strPreviewUri)) {
                strPreviewUri = "";
                break;
            }

        } while (false);

        return strPreviewUri;
    }

    /**
     * Same fallback pattern, reading the stream URL; downloadFullStream depends on this value.
     */
    public String getStreamUri() {
        String strStreamUri = "";

        do {
            if (mFileInfo == null) break;

            Urls fileUrls = mFileInfo.getUrls();
            if (fileUrls == null) break;

            strStreamUri = fileUrls.getStream();
            if (TextUtils.isEmpty(strStreamUri)) {
                strStreamUri = "";
                break;
            }

        } while (false);

        return strStreamUri;
    }

    /**
     * Same fallback pattern, reading the file URL.
     */
    public String getFileUri() {
        String strFileUri = "";

        do {
            if (mFileInfo == null) break;

            Urls fileUrls = mFileInfo.getUrls();
            if (fileUrls == null) break;

            strFileUri = fileUrls.getFile();
            if (TextUtils.isEmpty(strFileUri)) {
                strFileUri = "";
                break;
            }

        } while (false);

        return strFileUri;
    }

    /**
     * Same fallback pattern, reading the download URL; none of the download methods in this class
     * use it.
     */
    public String getDownloadUri() {
        String strDownloadUri = "";

        do {
            if (mFileInfo == null) break;

            Urls fileUrls = mFileInfo.getUrls();
            if (fileUrls == null) break;

            strDownloadUri = fileUrls.getDownload();
            if (TextUtils.isEmpty(strDownloadUri)) {
                strDownloadUri = "";
                break;
            }

        } while (false);

        return strDownloadUri;
    }

    /**
     * Replaces only the cached name returned by getName; mFileInfo is not touched.
     */
    @Override
    public void setName(String name) {
        mName = name;
    }

    @Override
    public boolean downloadThumbnailStream(File localFile, OnProgressListener listener) throws BIUException {
        String downloadUri = getThumbnailUri();
        return mBrowserClient.downloadFileSync(downloadUri, localFile, 0, listener);
    }

    @Override
    public boolean downloadPreviewStream(File localFile, OnProgressListener listener) throws BIUException {
        // Same as downloadThumbnailStream but with the preview URI.
        String downloadUri = getPreviewUri();
        return mBrowserClient.downloadFileSync(downloadUri, localFile, 0, listener);
    }

    @Override
    public boolean downloadFullStream(File localFile, OnProgressListener listener) throws BIUException {
        // The full download reads getStreamUri, not getDownloadUri or getFileUri.
        String downloadUri = getStreamUri();
        return mBrowserClient.downloadFileSync(downloadUri, localFile, 0, listener);
    }
}
