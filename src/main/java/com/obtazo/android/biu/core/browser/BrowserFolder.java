/*
 * Extends the file wrapper for entries that can hold children and adds paged loading of their
 * listings. loadFirstPage uses the age of the folder's last refresh to choose between the cached
 * listing and a full refresh. refreshAll clears the cached children and reloads from offset zero.
 * loadNextPage continues from the ChildOffset kept in the shared FileMetadata record. Every load
 * ends in transferLoadedItem, which turns the loaded records into BrowserFile or sub-folder
 * objects for the caller's listener. Deleting children runs on a worker thread and reports which
 * children were deleted.
 */
package com.obtazo.android.biu.core.browser;

import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.SortCriteria;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.browser.cache.AbsAsyncLruCache;
import com.obtazo.android.biu.core.browser.cache.FileCloudDownloader;
import com.obtazo.android.biu.core.browser.cache.FileContentCache;
import com.obtazo.android.biu.core.browser.cache.FileMetadataCache;
import com.obtazo.android.biu.core.browser.database.FileMetadata;

import java.util.ArrayList;
import java.util.Date;

public class BrowserFolder extends BrowserFile {
	private static final long serialVersionUID = -3589411886495964973L;
	/**
	 * Passed into every loadNextPageItems call, so child pages are fetched with the downloader
	 * this folder was built with.
	 */
	protected FileMetadataCache.SubFileMetadataDownloader mSubFileDownloader;
	/**
	 * Builds the folder object for each child record that may have children, so callers decide
	 * which BrowserFolder subclass child folders become.
	 */
	protected SubFolderCreator mSubFolderCreator;

	public interface SubFolderCreator {
		public BrowserFolder createSubFolderFromFileMetadata(FileMetadata fileMetadata);
	}

	// One hour; older cached listings are refreshed from the cloud
	private static final long MetadataExpireTime = 1000 * 60 * 60;

	public BrowserFolder(FileMetadata fileMetadata, FileMetadataCache.SubFileMetadataDownloader subFileDownloader,
			SubFolderCreator subFolderCreator) {
		super(fileMetadata);
		mSubFileDownloader = subFileDownloader;
		mSubFolderCreator = subFolderCreator;
	}

	/**
	 * Read straight from the record; loadFirstPage treats -1 here as a case that never triggers a
	 * timed refresh.
	 */
	public int getChildCount() {
		return mFileMetadata.ChildCount;
	}

	public int getCachedLocalItemsCount() {
		return mFileMetadata.getCachedLocalItemsCount();
	}

	/**
	 * A size of 0 or less skips loading and reports code 305 with no items.
	 */
	public void loadFirstPage(int size, SortCriteria sortCriteria, boolean cacheOnly,
			final AbsAsyncLruCache.onCachedItemLoadListener<String, ArrayList<BrowserFile>> onCachedItemLoadListener) {
		if (size > 0) {
			// Copies the refresh time from the stored record so the expiry test below sees the
			// latest refresh, even if this object holds an older copy.
			FileMetadata localFileMetadata = FileMetadataCache.getInstance().getFileMetadataByCloudId(
					mFileMetadata.CloudId);
			if (localFileMetadata != null) {
				mFileMetadata.LastRefreshTime = localFileMetadata.LastRefreshTime;
			}
			// The listing is reloaded when the last refresh is more than an hour old and
			// ChildCount is not -1. For example, a refresh 90 minutes ago is 5,400,000 ms, which
			// is above 3,600,000, so refreshAll runs.
			if ((System.currentTimeMillis() - mFileMetadata.LastRefreshTime.getTime() > MetadataExpireTime)
					&& ((-1) != mFileMetadata.ChildCount)) {
				refreshAll(size, sortCriteria, onCachedItemLoadListener);
			} else {
				// Resets the shared paging offset so this load starts with the first child rather
				// than continuing an earlier page sequence.
				mFileMetadata.ChildOffset = 0;
				FileMetadataCache.getInstance().loadNextPageItems(mFileMetadata, size, sortCriteria, cacheOnly,
						new AbsAsyncLruCache.onCachedItemLoadListener<FileMetadata, ArrayList<FileMetadata>>() {
							@Override
							public void onCachedItemLoadProgress(FileMetadata item, long total, long progress) {
							}

							@Override
							public void onCachedItemLoadFinished(FileMetadata item,
									ArrayList<FileMetadata> loadedItem, int error) {
								// A refresh time of 0 marks a folder that has never been stamped;
								// the first successful load stamps it with the current time and
								// saves it, which starts its expiry clock.
								if (error == 0 && 0 == item.LastRefreshTime.getTime()) {
									item.LastRefreshTime = new Date(System.currentTimeMillis());
									FileMetadataCache.getInstance().updateFileBase(item);
								}
								transferLoadedItem(item, loadedItem, error, onCachedItemLoadListener);
							}
						}, true, mSubFileDownloader);
			}
		} else {
			if (onCachedItemLoadListener != null) {
				onCachedItemLoadListener.onCachedItemLoadFinished(mFileMetadata.CloudId, null, 305);
			}
		}
	}

	/**
	 * Continues from the ChildOffset already held in the record and never resets it, so it needs a
	 * prior loadFirstPage or refreshAll on the same record to begin at the first child.
	 */
	public void loadNextPage(int size, SortCriteria sortCriteria,
			final AbsAsyncLruCache.onCachedItemLoadListener<String, ArrayList<BrowserFile>> onCachedItemLoadListener) {
		if (size > 0) {
			FileMetadataCache.getInstance().loadNextPageItems(mFileMetadata, size, sortCriteria, false,
					new AbsAsyncLruCache.onCachedItemLoadListener<FileMetadata, ArrayList<FileMetadata>>() {
						@Override
						public void onCachedItemLoadProgress(FileMetadata item, long total, long progress) {
						}

						@Override
						public void onCachedItemLoadFinished(FileMetadata item, ArrayList<FileMetadata> loadedItem,
								int error) {
							transferLoadedItem(item, loadedItem, error, onCachedItemLoadListener);
						}
					}, true, mSubFileDownloader);
		} else {
			if (onCachedItemLoadListener != null) {
				onCachedItemLoadListener.onCachedItemLoadFinished(mFileMetadata.CloudId, null, 305);
			}
		}
	}

	/**
	 * Clears the cached children first. Only when the cleared root equals this folder's record
	 * does it delete their local content and reload from offset 0.
	 */
	public void refreshAll(final int size,
			final SortCriteria sortCriteria,
			final AbsAsyncLruCache.onCachedItemLoadListener<String, ArrayList<BrowserFile>> onCachedItemLoadListener) {
		if (size > 0) {
			FileMetadataCache.getInstance().clearFolder(mFileMetadata, new FileMetadataCache.onDeleteListener() {
				@Override
				public void onDeleteFinished(FileMetadata deletedRoot, ArrayList<FileMetadata> deletedFiles, int error) {
					if (error == 0) {
						if (deletedRoot.equals(mFileMetadata)) {
							FileContentCache.getInstance().deleteLocalFileContent(deletedFiles);
							mFileMetadata.ChildOffset = 0;
							FileMetadataCache.getInstance().loadNextPageItems(
									mFileMetadata,
									size,
									sortCriteria,
									false,
									new AbsAsyncLruCache.onCachedItemLoadListener<FileMetadata, ArrayList<FileMetadata>>() {
										@Override
										public void onCachedItemLoadProgress(FileMetadata item, long total, long progress) {
										}

										@Override
										public void onCachedItemLoadFinished(FileMetadata item,
												ArrayList<FileMetadata> loadedItem, int error) {
											// Unlike loadFirstPage, every successful refresh
											// stamps the current time, whatever the previous value
											// was.
											if (error == 0) {
												item.LastRefreshTime = new Date(System.currentTimeMillis());
												FileMetadataCache.getInstance().updateFileBase(item);
											}
											transferLoadedItem(item, loadedItem, error, onCachedItemLoadListener);
										}
									}, false, mSubFileDownloader);

						}
					} else {
						if (onCachedItemLoadListener != null) {
							onCachedItemLoadListener.onCachedItemLoadFinished(mFileMetadata.CloudId, null, error);
						}
					}
				}
			});
		} else {
			if (onCachedItemLoadListener != null) {
				onCachedItemLoadListener.onCachedItemLoadFinished(mFileMetadata.CloudId, null, 305);
			}
		}

	}

	/**
	 * A null loaded list is passed on as null rather than as an empty list, so the listener can
	 * tell a failed load from an empty folder. The callback is keyed by the loaded folder's
	 * CloudId.
	 */
	void transferLoadedItem(FileMetadata loadedItemId, ArrayList<FileMetadata> loadedItem, int error,
			AbsAsyncLruCache.onCachedItemLoadListener<String, ArrayList<BrowserFile>> onCachedItemLoadListener) {
		ArrayList<BrowserFile> browserLoadedItem = null;
		if (loadedItem != null) {
			browserLoadedItem = new ArrayList<BrowserFile>();
			for (FileMetadata file : loadedItem) {
				if (file.mayHasChildren()) {
					browserLoadedItem.add(mSubFolderCreator.createSubFolderFromFileMetadata(file));
				} else {
					browserLoadedItem.add(new BrowserFile(file));
				}
			}
		}
		if (onCachedItemLoadListener != null) {
			onCachedItemLoadListener.onCachedItemLoadFinished(loadedItemId.CloudId, browserLoadedItem, error);
		}

	}

	public void deleteChildren(final ArrayList<BrowserFile> browserChildrenList, final boolean isSourceLocal,
			final FileCloudDownloader.onCommonCloudResultListener commonResultListener) {
		// A null or empty list reports code 305 with null at once, without starting a thread.
		if ((null != browserChildrenList) && !browserChildrenList.isEmpty()) {
			Thread deleteCompleted = new Thread(new Runnable() {
				@Override
				public void run() {
					if (android.os.Looper.myLooper() == null) {
						android.os.Looper.prepare();
					}
					ArrayList<BrowserFile> deletedChildren = new ArrayList<BrowserFile>();
					// Works on a copy, so changes the caller makes to its list during the deletion
					// do not affect the loop.
					ArrayList<BrowserFile> tempChildrenList = new ArrayList<BrowserFile>(browserChildrenList);
					int error = 0;

					// Children are deleted one at a time, and the listener receives only those
					// that succeeded. The error kept is the code of the latest exception, or 407
					// when a deletion returned false and no code has been recorded yet. For
					// children A, B and C, if A succeeds, B returns false and C throws code X, the
					// listener gets X and [A].
					for (BrowserFile child : tempChildrenList) {
						boolean deleted;
						try {
							deleted = child.delete(BrowserFolder.this, isSourceLocal);
						} catch (BIUException e) {
							error = e.getErrorCode();
							deleted = false;
						}
						if (deleted) {
							deletedChildren.add(child);
						} else {
							if (error == 0) {
								error = 407;
							}
						}
					}
					if (commonResultListener != null) {
						commonResultListener.onResult(error, deletedChildren);
					}
				}
			});
			deleteCompleted.start();
		} else {
			if (commonResultListener != null) {
				commonResultListener.onResult(305, null);
			}
		}
	}
}
