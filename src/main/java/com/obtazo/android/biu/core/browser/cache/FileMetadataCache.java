/*
 * Keeps, for each folder, the list of its child file metadata in three layers: an in-memory LRU
 * cache, the local database reached through BrowserContentProviderHelper, and the cloud through a
 * downloader the caller passes in. loadNextPageItems refreshes the folder's child info from the
 * database, then loadItemsByPage serves a page from memory or runs a task that reads the database,
 * downloads only the missing items, stores them in both layers and advances and saves the folder's
 * ChildOffset. Delete methods remove the cloud file first, then the database rows, then the memory
 * entries they affect. setContext must run before any method that touches the database helper.
 */
package com.obtazo.android.biu.core.browser.cache;

import android.content.Context;
import android.os.Looper;

import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.SortCriteria;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.browser.database.BrowserContentProviderHelper;
import com.obtazo.android.biu.core.browser.database.FileBase;
import com.obtazo.android.biu.core.browser.database.FileMetadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FileMetadataCache extends AbsAsyncLruCache<FileMetadata, ArrayList<FileMetadata>> {
	/**
	 * Fraction of the maximum heap given to the memory cache; a 256 MB heap gives 268435456 *
	 * 0.0625 = 16777216 as the size budget, measured in the same byte estimate that getValueSize
	 * returns.
	 */
	private static final float MetadataCachePercent = 0.0625f;

	/**
	 * Passed to the superclass as the thread pool size, so tasks sent to executeTaskInThreadPool
	 * run one at a time.
	 */
	private static final int ThreadPoolSize = 1;
	private static FileMetadataCache mInstance;

	/**
	 * Lazily creates the single instance on first call, sizing it from Runtime.maxMemory at that
	 * moment; the returned instance has no database helper until setContext is called.
	 */
	public static FileMetadataCache getInstance() {
		if (mInstance == null) {
			mInstance = new FileMetadataCache((int) (Runtime.getRuntime().maxMemory() * MetadataCachePercent),
					ThreadPoolSize);
		}
		return mInstance;
	}

	private BrowserContentProviderHelper mBrowserContentProviderHelper;
	private Context mContext;

	/**
	 * Must be called before any loading, inserting, updating or deleting method, because each of
	 * them goes through mBrowserContentProviderHelper, which is only assigned here.
	 */
	public void setContext(Context context) {
		mContext = context;
		mBrowserContentProviderHelper = BrowserContentProviderHelper.getInstance(mContext);
	}

	/**
	 * Orders by PropTitle when present, otherwise FileName, using String.compareTo, which is
	 * case-sensitive, so "Zebra" sorts before "apple".
	 */
	private Comparator<FileMetadata> mNameAscendingComparator = new Comparator<FileMetadata>() {

		@Override
		public int compare(FileMetadata leftItem, FileMetadata rightItem) {
			String left;
			if (leftItem.PropTitle == null) {
				left = leftItem.FileName;
			} else {
				left = leftItem.PropTitle;
			}

			String right;
			if (rightItem.PropTitle == null) {
				right = rightItem.FileName;
			} else {
				right = rightItem.PropTitle;
			}
			return left.compareTo(right);
		}
	};

	/**
	 * Same key as the ascending name comparator with the operands swapped.
	 */
	private Comparator<FileMetadata> mNameDescendingComparator = new Comparator<FileMetadata>() {

		@Override
		public int compare(FileMetadata leftItem, FileMetadata rightItem) {
			String left;
			if (leftItem.PropTitle == null) {
				left = leftItem.FileName;
			} else {
				left = leftItem.PropTitle;
			}

			String right;
			if (rightItem.PropTitle == null) {
				right = rightItem.FileName;
			} else {
				right = rightItem.PropTitle;
			}
			return right.compareTo(left);
		}
	};

	/**
	 * Subtracts the long sizes and reduces the result to -1, 0 or 1 so it fits the int contract of
	 * compare.
	 */
	private Comparator<FileMetadata> mSizeAscendingComparator = new Comparator<FileMetadata>() {

		@Override
		public int compare(FileMetadata leftItem, FileMetadata rightItem) {
			long result = leftItem.FileSize - rightItem.FileSize;
			if (result > 0) {
				return 1;
			} else if (result < 0) {
				return -1;
			} else {
				return 0;
			}
		}
	};

	/**
	 * Mirror of the ascending size comparator, with the subtraction reversed.
	 */
	private Comparator<FileMetadata> mSizeDescendingComparator = new Comparator<FileMetadata>() {

		@Override
		public int compare(FileMetadata leftItem, FileMetadata rightItem) {
			long result = rightItem.FileSize - leftItem.FileSize;
			if (result > 0) {
				return 1;
			} else if (result < 0) {
				return -1;
			} else {
				return 0;
			}
		}
	};

	/**
	 * Relies on Date.compareTo, so both items need a non-null FileModificationTime.
	 */
	private Comparator<FileMetadata> mModifiedTimeAscendingComparator = new Comparator<FileMetadata>() {
		@Override
		public int compare(FileMetadata leftItem, FileMetadata rightItem) {
			return leftItem.FileModificationTime.compareTo(rightItem.FileModificationTime);
		}
	};

	private Comparator<FileMetadata> mModifiedTimeDescendingComparator = new Comparator<FileMetadata>() {
		@Override
		public int compare(FileMetadata leftItem, FileMetadata rightItem) {
			return rightItem.FileModificationTime.compareTo(leftItem.FileModificationTime);
		}
	};

	/**
	 * A null FileMimeType is treated as the empty string, which puts items without a type first in
	 * ascending order and last in descending order.
	 */
	private Comparator<FileMetadata> mMIMEAscendingComparator = new Comparator<FileMetadata>() {
		@Override
		public int compare(FileMetadata leftItem, FileMetadata rightItem) {
			String left;
			if (leftItem.FileMimeType == null) {
				left = "";
			} else {
				left = leftItem.FileMimeType;
			}

			String right;
			if (rightItem.FileMimeType == null) {
				right = "";
			} else {
				right = rightItem.FileMimeType;
			}
			return left.compareTo(right);
		}
	};

	/**
	 * Same null handling as the ascending MIME comparator, operands swapped.
	 */
	private Comparator<FileMetadata> mMIMEDescendingComparator = new Comparator<FileMetadata>() {
		@Override
		public int compare(FileMetadata leftItem, FileMetadata rightItem) {
			String left;
			if (leftItem.FileMimeType == null) {
				left = "";
			} else {
				left = leftItem.FileMimeType;
			}

			String right;
			if (rightItem.FileMimeType == null) {
				right = "";
			} else {
				right = rightItem.FileMimeType;
			}
			return right.compareTo(left);
		}
	};

	private FileCloudDownloader mFileCloudDownloader;

	/**
	 * Private so that getInstance stays the only way to obtain the cache.
	 */
	private FileMetadataCache(int maxSize, int threadPoolSize) {
		super(maxSize, threadPoolSize);
		mFileCloudDownloader = FileCloudDownloader.getInstance();
	}

	public void loadNextPageItems(FileMetadata folderMetadata, int numOfItemsPerPage, SortCriteria sortCriteria,
			boolean mayHasChildren, onCachedItemLoadListener<FileMetadata, ArrayList<FileMetadata>> onCachedItemLoadListener,
			boolean isAsyncLoading, SubFileMetadataDownloader subFileMetadataDownloader) {
		// Copies the stored child ids and count onto the caller's folder object; a folder missing
		// from the database is marked with ChildCount -1 and no ids, so later checks treat its
		// children as unknown.
		FileMetadata fileMetadata = mBrowserContentProviderHelper.queryFileMetadataById(folderMetadata.FileId);
		if (fileMetadata == null) {
			folderMetadata.ChildFileIds = null;
			folderMetadata.ChildCount = -1;
		} else {
			folderMetadata.ChildFileIds = fileMetadata.ChildFileIds;
			folderMetadata.ChildCount = fileMetadata.ChildCount;
		}

		int countOfPage = numOfItemsPerPage;
		// On the first page only, a folder whose child ids are already known loads all of them at
		// once: with 30 stored ids and a page size of 20, countOfPage becomes 30.
		if (folderMetadata.ChildOffset == 0 && mayHasChildren && folderMetadata.ChildFileIds != null
				&& folderMetadata.ChildFileIds.size() > 0) {
			countOfPage = folderMetadata.ChildFileIds.size();
		}

		loadItemsByPage(folderMetadata, countOfPage, sortCriteria, onCachedItemLoadListener, isAsyncLoading,
				subFileMetadataDownloader);
	}

	public interface onDeleteListener {
		void onDeleteFinished(FileMetadata folderMetadata, ArrayList<FileMetadata> children, int errorCode);
	}

	/**
	 * Does nothing when the inherited busy flag is set, and in that case the listener is never
	 * called.
	 */
	public void clearFolder(final FileMetadata folderMetadata, final onDeleteListener deleteListener) {

		if (!mIsBusy.get()) {

			executeTaskInThreadPool(new Runnable() {
				@Override
				public void run() {
					// Passing true also evicts the memory entry of this folder and of every
					// sub-folder reached, so stale child lists are not served afterwards.
					ArrayList<FileMetadata> allSubFiles = queryAllSubFiles(folderMetadata, true);

					// remove all sub-files of this folder in database
					if (allSubFiles != null && allSubFiles.size() > 0) {
						try {
							mBrowserContentProviderHelper.deleteFileBase(allSubFiles);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Resetting the count to -1 and dropping the ids makes the next disk lookup
					// return null, so the next load goes to the cloud; database errors are only
					// printed, and the listener still receives code 0.
					folderMetadata.ChildCount = -1;
					folderMetadata.ChildFileIds = null;
					try {
						mBrowserContentProviderHelper.updateFileBase(folderMetadata);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (deleteListener != null) {
						deleteListener.onDeleteFinished(folderMetadata, allSubFiles, 0);
					}
				}
			});
		}
	}

	/**
	 * Saves the given row through the helper; a BIUException is printed and not passed on.
	 */
	public void updateFileBase(FileBase fileBase) {
		try {
			mBrowserContentProviderHelper.updateFileBase(fileBase);
		} catch (BIUException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns results as a cumulative list from index 0 up to the new offset, not only the new
	 * page, and advances folderMetadata.ChildOffset by the number of items added.
	 */
	private void loadItemsByPage(final FileMetadata folderMetadata, final int numOfItemsPerPage,
			final SortCriteria sortCriteria,
			final onCachedItemLoadListener<FileMetadata, ArrayList<FileMetadata>> onCachedItemLoadListener,
			final boolean isAsyncLoading, final SubFileMetadataDownloader subFileMetadataDownloader) {

		// first check if it in memory cache
		final ArrayList<FileMetadata> cachedChildren = getFileMetadatasFromMemoryCache(folderMetadata);
		if (cachedChildren != null) {
			// Served from memory when the cache holds a full page past the offset or already holds
			// every known child; with a ChildCount of -1 the second test is always true.
			if (cachedChildren.size() - folderMetadata.ChildOffset >= numOfItemsPerPage
					|| cachedChildren.size() >= folderMetadata.ChildCount) {
				int thisTimeCount = numOfItemsPerPage;
				// Example: 25 cached items, offset 20, page size 10 and ChildCount 25 give
				// thisTimeCount 5, a result of items 0 to 24, and an offset of 25.
				if (cachedChildren.size() < folderMetadata.ChildOffset + thisTimeCount) {
					thisTimeCount = cachedChildren.size() - folderMetadata.ChildOffset;
				}
				ArrayList<FileMetadata> resultList = new ArrayList<FileMetadata>(
						cachedChildren.subList(0, folderMetadata.ChildOffset + thisTimeCount));

				folderMetadata.ChildOffset += thisTimeCount;
				try {
					mBrowserContentProviderHelper.updateFileBase(folderMetadata);
				} catch (BIUException e) {
					e.printStackTrace();
				}

				// On a memory hit the listener runs on the caller's thread before this method
				// returns, even when isAsyncLoading is true.
				if (onCachedItemLoadListener != null) {
					onCachedItemLoadListener.onCachedItemLoadFinished(folderMetadata, resultList, 0);
				}

				return;
			}
		}

		// When busy, a memory miss schedules nothing and the listener is never called.
		if (!mIsBusy.get()) {
			ItemLoadAsyncTask mLoadCachedFileMetadataMirrorTask = new ItemLoadAsyncTask(folderMetadata,
					new Runnable() {
						@Override
						public void run() {
							// Gives the running thread a Looper if it has none; Looper.prepare
							// throws when called twice on one thread, hence the check.
							if (Looper.myLooper() == null) {
								Looper.prepare();
							}
							// fall back to the disk cache when nothing is in memory cache
							ArrayList<FileMetadata> children = cachedChildren;
							if (children == null) {
								// A disk hit is copied into memory so the next page request for
								// this folder can be served without a database read.
								children = getFileMetadatasFromDiskCache(folderMetadata);
								if (children != null) {
									putFileMetadatasIntoMemoryCache(folderMetadata, children);
								}
							}

							// Downloads when nothing is stored locally, or when the local list is
							// short of a full page past the offset and also short of the known
							// child count.
							if (children == null
									|| (children.size() - folderMetadata.ChildOffset < numOfItemsPerPage && children
											.size() < folderMetadata.ChildCount)) {
								// if items in the database is not sufficient,
								// need to download from cloud drive and refresh
								// the database.

								int thisTimeCount;

								if (children == null) {
									thisTimeCount = numOfItemsPerPage;
									children = new ArrayList<FileMetadata>();
								} else {
									// only download the items still missing for this page.
									thisTimeCount = folderMetadata.ChildOffset
											+ numOfItemsPerPage - children.size();
								}

								ArrayList<FileMetadata> downloadList;
								// Without a downloader the listener gets error code 407 and no
								// list, and the task entry is removed before returning.
								if (subFileMetadataDownloader == null) {
									if (onCachedItemLoadListener != null) {
										onCachedItemLoadListener.onCachedItemLoadFinished(folderMetadata, null,
												407);
									}
									removeExistTask(folderMetadata);
									return;
								} else {
									try {
										downloadList = subFileMetadataDownloader.getSubFileMetadataFromCloud(
												folderMetadata, thisTimeCount, sortCriteria);
									} catch (BIUException e) {
										// A download failure passes the exception's own error code
										// to the listener, and the task entry is removed before
										// returning.
										if (onCachedItemLoadListener != null) {
											onCachedItemLoadListener.onCachedItemLoadFinished(folderMetadata, null,
													e.getErrorCode());
										}
										removeExistTask(folderMetadata);
										return;
									}
								}

								// A null download leaves children as it was, so the page below is
								// cut from whatever is already loaded.
								if (downloadList != null) {
									// put downloaded data into memory cache & db cache
									putFileMetadatasIntoMemoryCache(folderMetadata, downloadList);
									// Besides writing the rows, this appends the new ids to
									// folderMetadata.ChildFileIds; the updateFileBase call further
									// down is what saves those ids.
									putFileMetadatasIntoDiskCache(folderMetadata, downloadList);

									children.addAll(downloadList);
								}
							}

							// Re-calculate thisTimeCount, which is used by
							// subList, so it does not exceed the loaded items.
							int thisTimeCount = numOfItemsPerPage;
							// Clamps the page to the items actually present; 15 items at offset 10
							// with page size 10 give 5, and an empty list at offset 0 gives 0 and
							// an empty result with code 0.
							if (children.size() < folderMetadata.ChildOffset + thisTimeCount) {
								thisTimeCount = children.size() - folderMetadata.ChildOffset;
							}
							ArrayList<FileMetadata> resultList = new ArrayList<FileMetadata>(
									children.subList(0, folderMetadata.ChildOffset + thisTimeCount));

							folderMetadata.ChildOffset += thisTimeCount;
							try {
								mBrowserContentProviderHelper.updateFileBase(folderMetadata);
							} catch (BIUException e) {
								e.printStackTrace();
							}
							if (onCachedItemLoadListener != null) {
								onCachedItemLoadListener
										.onCachedItemLoadFinished(folderMetadata, resultList, 0);
							}

							// The entry added to mItemLoadAsyncTaskList is removed on each of the
							// runnable's three return paths.
							removeExistTask(folderMetadata);
						}
					});

			// The task is registered before it runs, so in synchronous mode it is already listed
			// while run executes on the caller's thread.
			mItemLoadAsyncTaskList.add(mLoadCachedFileMetadataMirrorTask);
			if (isAsyncLoading) {
				// run sub-folder metadata downloading in thread pool
				executeTaskInThreadPool(mLoadCachedFileMetadataMirrorTask.getItemLoadAsyncTask());
			} else {
				// run multi-layer sub-folder metadata downloading in one thread
				mLoadCachedFileMetadataMirrorTask.getItemLoadAsyncTask().run();
			}
		}
	}

	/**
	 * Supplied by the caller to fetch up to thisTimeCount child items of a folder; throwing
	 * BIUException turns into a listener call with that exception's error code.
	 */
	public interface SubFileMetadataDownloader {
		ArrayList<FileMetadata> getSubFileMetadataFromCloud(FileMetadata folderMetadata,
				int thisTimeCount, SortCriteria sortCriteria) throws BIUException;
	}

	/**
	 * Looks up by the folder object itself, so a hit depends on how FileMetadata matches keys in
	 * the cache.
	 */
	private ArrayList<FileMetadata> getFileMetadatasFromMemoryCache(final FileMetadata folderMetadata) {
		return mMemoryLruCache.get(folderMetadata);
	}

	/**
	 * Get metadata list from disk cache.
	 * 1. Get <code>ChildFileIds</code> from params <code>folderMetadata</code>, and this field may not be precise,
     *    so need to update it.
     * 2. Get metadatas by ids from database.
     * @param folderMetadata folder's metadata the sub-item belongs to.
	 * @return sub-item list.
	 */
	private ArrayList<FileMetadata> getFileMetadatasFromDiskCache(final FileMetadata folderMetadata) {
		// REFRESH CHILD INFO FROM LOCAL DATABASE IF THE FOLDER IS FOUND THERE.
		FileMetadata tempFolderMetadata = mBrowserContentProviderHelper.queryFileMetadataById(folderMetadata.FileId);
		// Returns null in three cases: the folder has no database row, its ChildCount is negative,
		// or its ids are missing or empty; null tells the caller to download.
		if (tempFolderMetadata != null) {
			folderMetadata.ChildFileIds = tempFolderMetadata.ChildFileIds;
			folderMetadata.ChildCount = tempFolderMetadata.ChildCount;

			// IF CHILD COUNT IS 0, RETURN AN EMPTY ARRAY LIST.
			if (folderMetadata.ChildCount == 0) {
				// A known count of zero is a real, empty result and stops any download.
				return new ArrayList<FileMetadata>();
			}

			// GET DATA FROM SQLite IF CHILD IDS ARE KNOWN.
			if (folderMetadata.ChildCount > 0
					&& folderMetadata.ChildFileIds != null && !folderMetadata.ChildFileIds.isEmpty()) {
				return mBrowserContentProviderHelper.queryFileMetadatasByIds(folderMetadata.ChildFileIds);
			}
		}

		return null;
	}

	private void putFileMetadatasIntoMemoryCache(FileMetadata folderMetadata,
			ArrayList<FileMetadata> fileMetadatasToPut) {
		// Null or empty input changes nothing, so an empty download never replaces an existing
		// entry.
		if (folderMetadata != null && fileMetadatasToPut != null && !fileMetadatasToPut.isEmpty()) {
			// PUT FILE METADATA INTO CACHE.
			// CHILD OF EXISTED CACHE ITEM MAY BE EMPTY.
			ArrayList<FileMetadata> existedList = mMemoryLruCache.get(folderMetadata);
			if (existedList != null) {
				// Builds a new list instead of appending to the cached one, and skips items the
				// cached list already contains by equals, so a page downloaded twice is not
				// duplicated.
				ArrayList<FileMetadata> newList = new ArrayList<FileMetadata>(existedList);

				for (FileMetadata metadata : fileMetadatasToPut) {
					if (!existedList.contains(metadata)) {
						newList.add(metadata);
					}
				}

				mMemoryLruCache.put(folderMetadata, newList);
			} else {
				mMemoryLruCache.put(folderMetadata, fileMetadatasToPut);
			}
		}
	}

	/**
	 * Put metadata downloaded from cloud into database.
	 * Meanwhile, if the parent folder of this metadata exists in memory cache,
	 * need to remove it from the memory cache.
	 * @param folderMetadata parent folder.
	 * @param fileMetadatasToPut sub-item list to put into database.
	 */
	private void putFileMetadatasIntoDiskCache(FileMetadata folderMetadata,
			ArrayList<FileMetadata> fileMetadatasToPut) {
		if (fileMetadatasToPut != null) {
			try {
				// Ids are appended only when the insert returns true; ChildCount is not changed
				// here.
				if (!fileMetadatasToPut.isEmpty() && (mBrowserContentProviderHelper.insertFileBase(fileMetadatasToPut))) {
					// IF DATABASE INSERTING SUCCEED, PUT THESE FILEBASEIDS INTO PARENT FOLDER CHILDRENFILEBASEIDS LIST.
					if (folderMetadata.ChildFileIds == null) {
						folderMetadata.ChildFileIds = new ArrayList<Long>();
					}
					for (FileMetadata metadata : fileMetadatasToPut) {
						folderMetadata.ChildFileIds.add(metadata.FileId);
					}
				}

				// ParentId is looked up as a cloud id; evicting that grandparent's memory entry
				// makes its child list be read again from the database on next access.
				FileMetadata parentMetadata = mBrowserContentProviderHelper
						.queryFileMetadataByCloudId(folderMetadata.ParentId);
				if (parentMetadata != null) {
					mMemoryLruCache.remove(parentMetadata);
				}

			} catch (Exception e) {
				// Any failure, including one in the parent lookup, is printed and swallowed.
				e.printStackTrace();
			}
		}
	}

	@Override
	protected int getValueSize(ArrayList<FileMetadata> value) {
		int result = 0;

		if (value != null && value.size() > 0) {
			for (FileMetadata metadata : value) {
				// JAVA OBJECT UNIT COST.
				result += 8;
				// CLOUDID.
				result += getStringSize(metadata.CloudId);
				// PARENT CLOUDID.
				result += getStringSize(metadata.ParentId);
				// OWNERID.
				result += getStringSize(metadata.OwnerId);
				// FILE BASE ID.
				result += 4;
				// FILE CHILDREN FILE BASE IDS.
				result += getArrayListSize(metadata.ChildFileIds);
				// FILE OFFSET AND FILE COUNT.
				result += 4;
				result += getStringSize(metadata.FilePath);
				result += 4;
				result += getStringSize(metadata.FileName);
				result += 4;
				result += getStringSize(metadata.FileMimeType);
				// FILE SIZE AND LAST REFRESH TIME.
				result += 4 + 4 * 3;
				result += getDateSize(metadata.LastRefreshTime);
				result += getDateSize(metadata.FileCreationTime);
				result += getDateSize(metadata.FileModificationTime);
				result += getDateSize(metadata.FileOriginationTime);

				// THUMBNAIL IDS.
				result += getStringSize(metadata.FileThumbnailId);
				result += getStringSize(metadata.FileThumbnailUri);

				// PREVIEW IDS.
				result += getStringSize(metadata.FilePreviewId);
				result += getStringSize(metadata.FilePreviewUri);

				// STREAM IDS.
				result += getStringSize(metadata.FileStreamId);
				result += getStringSize(metadata.FileStreamUri);
				result += getStringSize(metadata.FileStreamType);

				// FILE URI.
				result += getStringSize(metadata.FileUri);

				// PROPERTIES.
				result += getStringSize(metadata.PropReferredFile);
				result += getStringSize(metadata.PropOrigin);
				result += getStringSize(metadata.PropOriginId);
				result += getStringSize(metadata.PropTitle);
				result += getStringSize(metadata.PropArtist);
				result += getStringSize(metadata.PropAlbum);
				result += getStringSize(metadata.PropGenre);
				result += getStringSize(metadata.PropGenre);
				result += getStringSize(metadata.PropEXIFMake);
				result += getStringSize(metadata.PropEXIFModel);
			}
		}

		return result;
	}

	/**
	 * Walks depth first and lists each child before its own descendants; every list comes from
	 * memory or else from the database, and disk results are not put back into memory.
	 */
	private ArrayList<FileMetadata> queryAllSubFiles(FileMetadata parentFileMetaData, boolean isMemoryStorage) {
		ArrayList<FileMetadata> result = new ArrayList<FileMetadata>();
		if (parentFileMetaData != null && parentFileMetaData.mayHasChildren()) {
			ArrayList<FileMetadata> list = mMemoryLruCache.get(parentFileMetaData);
			if (list != null) {
				// With isMemoryStorage true, each folder visited is also evicted from the memory
				// cache, which is why the delete paths pass true.
				if (isMemoryStorage) {
					mMemoryLruCache.remove(parentFileMetaData);
				}
			} else {
				list = getFileMetadatasFromDiskCache(parentFileMetaData);
			}

			if (list != null && list.size() > 0) {
				for (FileMetadata metadata : list) {
					result.add(metadata);

					if (metadata.mayHasChildren()) {
						result.addAll(queryAllSubFiles(metadata, isMemoryStorage));
					}
				}
			}
		}
		return result;
	}

	/**
	 * Null or empty ids return null without touching the database.
	 */
	public FileMetadata getFileMetadataByCloudId(String cloudId) {
		if (cloudId != null && cloudId.length() > 0) {
			return mBrowserContentProviderHelper.queryFileMetadataByCloudId(cloudId);
		}
		return null;
	}

	/**
	 * A null argument is ignored; insert failures are printed, not thrown.
	 */
	public void insertFileMetadata(FileMetadata fileMetadata) {
		if (fileMetadata != null) {
			try {
				mBrowserContentProviderHelper.insertFileBase(fileMetadata);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void deleteFileMetadata(final FileMetadata fileMetadatas, final FileMetadata parentFileMetadata,
			final boolean delFldRecursively, final onDeleteListener deleteListener) {
		// Runs on the pool thread and reports through the listener only: a false cloud delete
		// becomes code 407, a BIUException its own code, and success code 0 with the removed
		// items.
		executeTaskInThreadPool(new Runnable() {
			@Override
			public void run() {
				if (Looper.myLooper() == null) {
					Looper.prepare();
				}

				try {
					ArrayList<FileMetadata> resultList = deleteFileMetadata(fileMetadatas, parentFileMetadata, delFldRecursively);

					if (deleteListener != null) {
						if (resultList != null) {
							deleteListener.onDeleteFinished(fileMetadatas, resultList, 0);
						} else {
							deleteListener.onDeleteFinished(fileMetadatas, null, 407);
						}
					}
				} catch (BIUException e) {
					if (deleteListener != null) {
						deleteListener.onDeleteFinished(fileMetadatas, null, e.getErrorCode());
					}
				}

			}
		});
	}

	public ArrayList<FileMetadata> deleteFileMetadata(final FileMetadata fileMetadatas, final FileMetadata parentFileMetadata, final boolean delFldRecursively)
			throws BIUException {
		// Nothing local changes unless the cloud delete returns true; in that case the method
		// returns null.
		if (mFileCloudDownloader.delete(fileMetadatas, delFldRecursively)) {
			ArrayList<FileMetadata> resultList = new ArrayList<FileMetadata>();
			// The removed list holds descendants first and the item itself last, and all of them
			// are deleted from the database in one call.
			if (delFldRecursively) {
				resultList.addAll(queryAllSubFiles(fileMetadatas, true));
			}
			resultList.add(fileMetadatas);

			mBrowserContentProviderHelper.deleteFileBase(resultList);

			// The parent loses one child from its count, is saved, and is evicted from memory so
			// its child list is rebuilt on the next load.
			if (parentFileMetadata != null) {
				parentFileMetadata.ChildCount--;
				if (parentFileMetadata.ChildFileIds != null) {
					parentFileMetadata.ChildFileIds.remove(fileMetadatas.FileId);
				}

				mBrowserContentProviderHelper.updateFileBase(parentFileMetadata);

				mMemoryLruCache.remove(parentFileMetadata);
			}
			return resultList;
		}
		return null;
	}

	/**
	 * Charges the default-charset byte length plus 40 for the object and 4 for the reference:
	 * "abc" costs 3 + 40 + 4 = 47, and null costs 4.
	 */
	private int getStringSize(String string) {
		int result = 0;

		// string bytes plus the string object overhead
		result = (string == null ? 0 : string.getBytes().length + 5 * 8);

		//add offset
		result += 4;

		return result;
	}

	/**
	 * Returns 4 for any argument, including null.
	 */
	private int getArrayListSize(ArrayList<Long> ids) {
		int result = 0;

		//add offset
		{
			result += 4;
		}

		return result;
	}

	/**
	 * A non-null Date costs 16 + 4 = 20, and a null one costs 4.
	 */
	private int getDateSize(Date datetime) {
		int result = 0;

		//each Date has 16 bytes
		result += datetime == null ? 0 : 16;

		//add offset
		result += 4;

		return result;
	}

    /**
     * Sorts the given list in place; any criteria not matched falls back to ascending by name, and
     * a null sortCriteria makes the switch throw NullPointerException.
     */
    private void sortArrayList(final ArrayList<FileMetadata> fileMetadatas, final SortCriteria sortCriteria) {
        Comparator<FileMetadata> comparator = mNameAscendingComparator;
        switch (sortCriteria) {
            case AscendByName:
                comparator = mNameAscendingComparator;
                break;
            case DescendByName:
                comparator = mNameDescendingComparator;
                break;
            case AscendBySize:
                comparator = mSizeAscendingComparator;
                break;
            case DescendBySize:
                comparator = mSizeDescendingComparator;
                break;
            case AscendByMTime:
                comparator = mModifiedTimeAscendingComparator;
                break;
            case DescendByMTime:
                comparator = mModifiedTimeDescendingComparator;
                break;
            case AscendByMimeType:
                comparator = mMIMEAscendingComparator;
                break;
            case DescendByMimeType:
                comparator = mMIMEDescendingComparator;
                break;
            default:
                comparator = mNameAscendingComparator;
                break;
        }

        Collections.sort(fileMetadatas, comparator);
    }
}
