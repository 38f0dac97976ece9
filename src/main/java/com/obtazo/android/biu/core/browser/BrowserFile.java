/*
 * Wraps one cached FileMetadata record for the browser UI. Getters read the record's fields
 * directly. Content, sharing and deletion calls are forwarded to the FileContentCache,
 * FileCloudDownloader and FileMetadataCache singletons, with this record as the subject. Each
 * sharing call runs on its own new thread and reports through the listener either code 0 with a
 * result, or the thrown BIUException's code with null. Two instances are equal when their cloud
 * ids match, so the record needs a non-null cloud id before an instance is hashed or compared.
 */
package com.obtazo.android.biu.core.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.FileType;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.MediaType;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.browser.cache.AbsAsyncLruCache;
import com.obtazo.android.biu.core.browser.cache.FileCloudDownloader;
import com.obtazo.android.biu.core.browser.cache.FileContentCache;
import com.obtazo.android.biu.core.browser.cache.FileMetadataCache;
import com.obtazo.android.biu.core.browser.database.FileMetadata;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class BrowserFile implements Serializable {
	private static final long serialVersionUID = -5084298447057873346L;
	/**
	 * The single record every getter and forwarded call works on; subclasses and other classes in
	 * the package reach it directly, as delete does with the parent folder's record.
	 */
	FileMetadata mFileMetadata;

	public BrowserFile(FileMetadata fileMetadata) {
		super();
		mFileMetadata = fileMetadata;
	}

	public String getCloudId() {
		return mFileMetadata.CloudId;
	}

	public String getParentId() {
		return mFileMetadata.ParentId;
	}

	public String getOwnerId() {
		return mFileMetadata.OwnerId;
	}

	public String getFilePath() {
		return mFileMetadata.FilePath;
	}

	public FileType getFileType() {
		return mFileMetadata.FileType_2;
	}

	public String getFileName() {
		return mFileMetadata.FileName;
	}

	public MediaType getFileMediaType() {
		return mFileMetadata.FileMediaType;
	}

	public String getFileMimeType() {
		return mFileMetadata.FileMimeType;
	}

	public long getFileSize() {
		return mFileMetadata.FileSize;
	}

	public String getFileStreamUri() {
		return mFileMetadata.FileStreamUri;
	}

	public String getFileUri() {
		return mFileMetadata.FileUri;
	}

	/**
	 * Uses the same mayHasChildren test that BrowserFolder.transferLoadedItem uses to decide
	 * whether a loaded record becomes a folder object.
	 */
	public boolean isFolder() {
		return mFileMetadata.mayHasChildren();
	}

	public Date getFileModificationTime() {
		return mFileMetadata.FileModificationTime;
	}

	public Date getFileOriginationTime() {
		return mFileMetadata.FileOriginationTime;
	}

	/**
	 * Falls back to the file name when the stored title is null or empty.
	 */
	public String getPropTitle() {
		String title = mFileMetadata.PropTitle;
		if (TextUtils.isEmpty(title)) {
			title = mFileMetadata.FileName;
			// Strips only the text after the last dot, so "song.live.mp3" gives "song.live"; a
			// name without a dot is returned whole.
			if (title.contains(".")) {
				title = title.substring(0, title.lastIndexOf('.'));
			}
		}
		return title;
	}

	public String getPropArtist() {
		return mFileMetadata.PropArtist;
	}

	public String getPropAlbum() {
		return mFileMetadata.PropAlbum;
	}

	public void getThumbnailContent(int bitmapMaxLongEdge, ImageView imageContainer) {
		FileContentCache.getInstance().getThumbnailContent(mFileMetadata, bitmapMaxLongEdge, imageContainer);
	}

	public void getThumbnailContent(int maxWidth, int maxHeight, ImageView imageContainer) {
		FileContentCache.getInstance().getThumbnailContent(maxWidth, maxHeight, imageContainer);
	}

	public void getThumbnailContent(FileContentCache.ImageLoadListener imageLoadListener) {
		FileContentCache.getInstance().getThumbnailContent(mFileMetadata, imageLoadListener);
	}

	public Bitmap getCachedThumbnailContent() {
		return FileContentCache.getInstance().getCachedThumbnailContent(mFileMetadata);
	}

	public void getPreviewContent(int maxLongEdge, ImageView imageContainer,
			FileContentCache.PreviewLoadingListener previewLoadingListener) {
		FileContentCache.getInstance().getPreviewContent(mFileMetadata, maxLongEdge, imageContainer,
				previewLoadingListener);
	}

	public void cancelPreviewTask(ImageView imageContainer) {
		FileContentCache.getInstance().cancelPreviewTask(imageContainer);
	}

	/**
	 * Looks the file up by the record's referred original cloud id, not by its own CloudId, so
	 * different records that refer to one original share one cached file.
	 */
	public File getStreamContent() {
		return FileContentCache.getInstance().getStreamContent(mFileMetadata.getReferredOriginalCloudId());
	}

	public void getStreamContentFromCloudAsync(final Context context,
			final AbsAsyncLruCache.onCachedItemLoadListener<String, File> onCachedItemLoadListener) throws BIUException {
		FileContentCache.getInstance().getStreamContentFromCloudAsync(mFileMetadata, context,
				onCachedItemLoadListener);

	}

	public void cancelStreamContentDownload(Context context) {
		FileContentCache.getInstance().cancelStreamContentDownload(context);
	}

	/**
	 * Runs the same cancel call as cancelStreamContentDownload on a new thread, so the caller
	 * returns at once and gets no signal when the cancel completes.
	 */
	public void cancelStreamContentDownloadAsync(final Context context) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				FileContentCache.getInstance().cancelStreamContentDownload(context);
			}
		});
		thread.start();
	}

	/**
	 * Runs the blocking share request on a new thread; the listener is called on that thread, with
	 * code 0 on success.
	 */
	public void sendShare(final String shareEmail,
			final FileCloudDownloader.onCommonCloudResultListener commonResultListener) {
		Thread sendShareThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Prepares a Looper only if this worker thread has none, so code run here that
				// needs a Looper on the current thread can work.
				if (android.os.Looper.myLooper() == null) {
					android.os.Looper.prepare();
				}
				try {
					FileCloudDownloader.getInstance().sendShare(mFileMetadata, shareEmail);
					if (commonResultListener != null) {
						commonResultListener.onResult(0, null);
					}
				} catch (BIUException e) {
					// A BIUException is turned into its error code; other exceptions are not
					// caught here and end the thread without a callback.
					if (commonResultListener != null) {
						commonResultListener.onResult(e.getErrorCode(), null);
					}
				}
			}
		});
		sendShareThread.start();
	}

	/**
	 * Like sendShare, but on success the listener receives the string returned by enableShare as
	 * its result.
	 */
	public void enableShare(final String shareEmail, final String shareMessage, final String sharePasscode,
			final FileCloudDownloader.onCommonCloudResultListener commonResultListener) {
		Thread enableShareThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (android.os.Looper.myLooper() == null) {
					android.os.Looper.prepare();
				}
				try {
					String perUrl = FileCloudDownloader.getInstance().enableShare(mFileMetadata, shareEmail,
							shareMessage, sharePasscode);
					if (commonResultListener != null) {
						commonResultListener.onResult(0, perUrl);
					}
				} catch (BIUException e) {
					if (commonResultListener != null) {
						commonResultListener.onResult(e.getErrorCode(), null);
					}
				}
			}
		});
		enableShareThread.start();
	}

	/**
	 * On success the listener gets code 0 and the boolean returned by disableShare, so a false
	 * result still arrives with code 0.
	 */
	public void disableShare(final FileCloudDownloader.onCommonCloudResultListener commonResultListener) {
		Thread disableShareThread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (android.os.Looper.myLooper() == null) {
					android.os.Looper.prepare();
				}
				try {
					boolean succeed = FileCloudDownloader.getInstance().disableShare(mFileMetadata);
					if (commonResultListener != null) {
						commonResultListener.onResult(0, succeed);
					}
				} catch (BIUException e) {
					if (commonResultListener != null) {
						commonResultListener.onResult(e.getErrorCode(), null);
					}
				}
			}
		});
		disableShareThread.start();
	}

	/**
	 * Asynchronous form: the metadata cache deletes this record under the parent folder and calls
	 * back. The listener gets true only when the error is 0, otherwise the error code with false.
	 */
	public void delete(BrowserFolder parentFolder, boolean isSourceLocal,
			final FileCloudDownloader.onCommonCloudResultListener commonResultListener) {
		FileMetadataCache.getInstance().deleteFileMetadata(mFileMetadata, parentFolder.mFileMetadata, isSourceLocal,
				new FileMetadataCache.onDeleteListener() {
					@Override
					public void onDeleteFinished(FileMetadata deletedRoot,
							ArrayList<FileMetadata> deletedFiles, int error) {
						// Local content is removed only after the metadata deletion succeeds, and
						// only for the records the cache reports as deleted.
						if (error == 0) {
							FileContentCache.getInstance().deleteLocalFileContent(deletedFiles);
							if (commonResultListener != null) {
								commonResultListener.onResult(error, true);
							}
						} else {
							if (commonResultListener != null) {
								commonResultListener.onResult(error, false);
							}
						}
					}
				});
	}

	/**
	 * Blocking form used by BrowserFolder.deleteChildren. It returns true only when the cache
	 * reports at least one deleted record. A null or empty list gives false, and the exception
	 * from the cache propagates to the caller.
	 */
	protected boolean delete(BrowserFolder parentFolder, boolean isSourceLocal) throws BIUException {
		ArrayList<FileMetadata> deletedFiles = FileMetadataCache.getInstance().deleteFileMetadata(mFileMetadata,
				parentFolder.mFileMetadata, isSourceLocal);
		if (null != deletedFiles && !deletedFiles.isEmpty()) {
			FileContentCache.getInstance().deleteLocalFileContent(deletedFiles);
			return true;
		}
		return false;
	}

	/**
	 * Hashes by cloud id only, so it matches equals, which also compares only cloud ids.
	 */
	@Override
	public int hashCode() {
		return getCloudId().hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (!(o instanceof BrowserFile)) {
			return false;
		}
		BrowserFile other = (BrowserFile) o;
		// A BrowserFolder and a BrowserFile with the same cloud id compare equal, since the check
		// is instanceof and not an exact class match.
		return getCloudId().equals(other.getCloudId());
	}

}
