/*
 * Common base for the browser's file adapters: it loads a folder's children page by page, sorts
 * them, and deletes or shares files. Each operation first tells the fragment it has started, then
 * calls an asynchronous folder or file method. When that finishes, it posts to the UI thread, but
 * only while the fragment is attached, and reports the end. Page results go through the subclass's
 * updateContent, which returns the footer text handed to the fragment. Subclasses supply row
 * views, thumbnail sizing and that content update; the sort comparators and thumbnail pause/resume
 * are shared here.
 */
package com.obtazo.android.biu.ui.browser.Adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.SortCriteria;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.core.browser.cache.AbsAsyncLruCache;
import com.obtazo.android.biu.core.browser.cache.FileCloudDownloader;
import com.obtazo.android.biu.core.browser.cache.FileContentCache;
import com.obtazo.android.biu.ui.backup.view.Dialog;
import com.obtazo.android.biu.ui.browser.fragment.BrowserFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BrowserAdapter extends BaseAdapter {

	protected LayoutInflater mLayoutInflater;
	protected BrowserFolder mCurrentBrowserFolder;
	/**
	 * Number of files the adapter believes are loaded; set from the list size on each content
	 * update and lowered by successful deletes, and compared with the folder's child count to
	 * decide whether more pages exist.
	 */
	protected int mContentCount = 0;
	/**
	 * Children requested per page load or refresh; subclasses may change it through setPageSize
	 * before loading.
	 */
	protected int mPageSize = 256;
	protected BrowserFragment mBrowserFragment;
	/**
	 * Criterion passed to the folder with each load and used again by sortList on the returned
	 * list; starts as descending by name.
	 */
	protected SortCriteria mSorCriteria = SortCriteria.DescendByName;
	
	/**
	 * Set just before a load request and cleared when its callback arrives, before the UI update
	 * is posted.
	 */
	protected AtomicBoolean mIsLoadingFirstPage = new AtomicBoolean(false);
	protected AtomicBoolean mIsLoadingNextPage = new AtomicBoolean(false);
	
	protected Comparator<BrowserFile> mNameAscendingComparator = new Comparator<BrowserFile>() {
		@Override
		public int compare(BrowserFile lhs, BrowserFile rhs) {
			return lhs.getFileName().compareTo(rhs.getFileName());
		}
	};
	protected Comparator<BrowserFile> mNameDescendingComparator = new Comparator<BrowserFile>() {
		@Override
		public int compare(BrowserFile lhs, BrowserFile rhs) {
			return rhs.getFileName().compareTo(lhs.getFileName());
		}
	};
	/**
	 * Names whose first character is not an A-Z letter (any case) sort before names starting with
	 * a letter. Within each group the order is case-insensitive. E.g. "_tmp" comes before "apple",
	 * and "Apple" before "banana".
	 */
	protected Comparator<BrowserFile> mNameAscendingIgnoreCaseSpecialFirstComparator = new Comparator<BrowserFile>() {
		@Override
		public int compare(BrowserFile lhs, BrowserFile rhs) {
			
			String lhsNameFirstChar = lhs.getFileName().substring(0, 1).toUpperCase();
			boolean lhsIsAlphabet = lhsNameFirstChar.matches("[A-Z]");
			
			String rhsNameFirstChar = rhs.getFileName().substring(0, 1).toUpperCase();
			boolean rhsIsAlphabet = rhsNameFirstChar.matches("[A-Z]");
			
			if (lhsIsAlphabet && !rhsIsAlphabet)
			{
				return 1;
			}
			else if (!lhsIsAlphabet && rhsIsAlphabet)
			{
				return -1;
			}
			
			return lhs.getFileName().compareToIgnoreCase(rhs.getFileName());
		}
	};
	/**
	 * Mirror of the ascending variant: names starting with a letter come first, then the rest,
	 * each group in reverse case-insensitive order, e.g. "banana", "Apple", "_tmp".
	 */
	protected Comparator<BrowserFile> mNameDescendingIgnoreCaseSpecialLastComparator = new Comparator<BrowserFile>() {
		@Override
		public int compare(BrowserFile lhs, BrowserFile rhs) {
			
			String lhsNameFirstChar = lhs.getFileName().substring(0, 1).toUpperCase();
			boolean lhsIsAlphabet = lhsNameFirstChar.matches("[A-Z]");
			
			String rhsNameFirstChar = rhs.getFileName().substring(0, 1).toUpperCase();
			boolean rhsIsAlphabet = rhsNameFirstChar.matches("[A-Z]");
			
			if (lhsIsAlphabet && !rhsIsAlphabet)
			{
				return -1;
			}
			else if (!lhsIsAlphabet && rhsIsAlphabet)
			{
				return 1;
			}
			
			return rhs.getFileName().compareToIgnoreCase(lhs.getFileName());
		}
	};
	/**
	 * Same letter-versus-other grouping as the name comparators, applied to the title property
	 * instead of the file name.
	 */
	protected Comparator<BrowserFile> mTitleAscendingIgnoreCaseSpecialFirstComparator = new Comparator<BrowserFile>() {
		@Override
		public int compare(BrowserFile lhs, BrowserFile rhs) {
			
			String lhsNameFirstChar = lhs.getPropTitle().substring(0, 1).toUpperCase();
			boolean lhsIsAlphabet = lhsNameFirstChar.matches("[A-Z]");
			
			String rhsNameFirstChar = rhs.getPropTitle().substring(0, 1).toUpperCase();
			boolean rhsIsAlphabet = rhsNameFirstChar.matches("[A-Z]");
			
			if (lhsIsAlphabet && !rhsIsAlphabet)
			{
				return 1;
			}
			else if (!lhsIsAlphabet && rhsIsAlphabet)
			{
				return -1;
			}
			
			return lhs.getPropTitle().compareToIgnoreCase(rhs.getPropTitle());
		}
	};
	protected Comparator<BrowserFile> mTitleDescendingIgnoreCaseSpecialLastComparator = new Comparator<BrowserFile>() {
		@Override
		public int compare(BrowserFile lhs, BrowserFile rhs) {
			
			String lhsNameFirstChar = lhs.getPropTitle().substring(0, 1).toUpperCase();
			boolean lhsIsAlphabet = lhsNameFirstChar.matches("[A-Z]");
			
			String rhsNameFirstChar = rhs.getPropTitle().substring(0, 1).toUpperCase();
			boolean rhsIsAlphabet = rhsNameFirstChar.matches("[A-Z]");
			
			if (lhsIsAlphabet && !rhsIsAlphabet)
			{
				return -1;
			}
			else if (!lhsIsAlphabet && rhsIsAlphabet)
			{
				return 1;
			}
			
			return rhs.getPropTitle().compareToIgnoreCase(lhs.getPropTitle());
		}
	};
	/**
	 * Maps the long difference to -1, 0 or 1, because casting a large long difference to int could
	 * flip its sign; e.g. a difference of 5,000,000,000 cast to int turns negative.
	 */
	protected Comparator<BrowserFile> mSizeAscendingComparator = new Comparator<BrowserFile>() {
		@Override
		public int compare(BrowserFile lhs, BrowserFile rhs) {
			long diff = lhs.getFileSize() - rhs.getFileSize();
			return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
		}
	};
	protected Comparator<BrowserFile> mSizeDescendingComparator = new Comparator<BrowserFile>() {
		@Override
		public int compare(BrowserFile lhs, BrowserFile rhs) {
			long diff = rhs.getFileSize() - lhs.getFileSize();
			return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
		}
	};
	protected Comparator<BrowserFile> mModifiedTimeAscendingComparator = new Comparator<BrowserFile>() {
		@Override
		public int compare(BrowserFile lhs, BrowserFile rhs) {
			return lhs.getFileModificationTime().compareTo(rhs.getFileModificationTime());
		}
	};
	protected Comparator<BrowserFile> mModifiedTimeDescendingComparator = new Comparator<BrowserFile>() {
		@Override
		public int compare(BrowserFile lhs, BrowserFile rhs) {
			return rhs.getFileModificationTime().compareTo(lhs.getFileModificationTime());
		}
	};
	protected Comparator<BrowserFile> mOriginationTimeAscendingComparator = new Comparator<BrowserFile>() {
		@Override
		public int compare(BrowserFile lhs, BrowserFile rhs) {
			return lhs.getFileOriginationTime().compareTo(rhs.getFileOriginationTime());
		}
	};
	protected Comparator<BrowserFile> mOriginationTimeDescendingComparator = new Comparator<BrowserFile>() {
		@Override
		public int compare(BrowserFile lhs, BrowserFile rhs) {
			return rhs.getFileOriginationTime().compareTo(lhs.getFileOriginationTime());
		}
	};
	/**
	 * A null MIME type counts as an empty string, so untyped files sort first here and last in the
	 * descending comparator.
	 */
	protected Comparator<BrowserFile> mMIMEAscendingComparator = new Comparator<BrowserFile>() {
		@Override
		public int compare(BrowserFile lhs, BrowserFile rhs) {
			String lhsMime = lhs.getFileMimeType() == null ? ""
					: lhs.getFileMimeType();
			String rhsMime = rhs.getFileMimeType() == null ? ""
					: rhs.getFileMimeType();
			return lhsMime.compareTo(rhsMime);
		}
	};
	protected Comparator<BrowserFile> mMIMEDescendingComparator = new Comparator<BrowserFile>() {
		@Override
		public int compare(BrowserFile lhs, BrowserFile rhs) {
			String lhsMime = lhs.getFileMimeType() == null ? ""
					: lhs.getFileMimeType();
			String rhsMime = rhs.getFileMimeType() == null ? ""
					: rhs.getFileMimeType();
			return rhsMime.compareTo(lhsMime);
		}
	};

	protected BrowserAdapter(BrowserFolder currentBrowserFolder, BrowserFragment browserFragment) {
		mCurrentBrowserFolder = currentBrowserFolder;
		mBrowserFragment = browserFragment;
		// Reads the inflater from the fragment's activity, so the fragment must already be
		// attached when an adapter is built.
		mLayoutInflater = (LayoutInflater) browserFragment.getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	protected void setPageSize(int pageSize) {
		mPageSize = pageSize;
	}

	protected void setSorCriteria(SortCriteria sorCriteria) {
		mSorCriteria = sorCriteria;
	}
	
	public int getContentCount() {
		return mContentCount;
	}

	public void loadFirstPage() {

		if (mCurrentBrowserFolder != null) {
			mIsLoadingFirstPage.set(true);
			mBrowserFragment.onLoadFirstPageStart();
			// The true argument is passed through to the folder's first-page load; its meaning
			// lies in BrowserFolder.
			mCurrentBrowserFolder.loadFirstPage(mPageSize, mSorCriteria, true,
					new AbsAsyncLruCache.onCachedItemLoadListener<String, ArrayList<BrowserFile>>() {

						@Override
						public void onCachedItemLoadFinished(String key,
								final ArrayList<BrowserFile> item, final int errorCode) {
							// The callback may arrive off the UI thread, so updateContent, which
							// notifies the adapter's observers, is posted with runOnUiThread.
							mIsLoadingFirstPage.set(false);
							if (mBrowserFragment.isAdded()) {
								mBrowserFragment.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String footerViewString = updateContent(item, errorCode);
										mBrowserFragment.onLoadFirstPageEnd(errorCode, footerViewString);

									}
								});
							}

						}

						@Override
						public void onCachedItemLoadProgress(String key, long completedByteCount,
								long totalByteCount) {

						}
					});
		}
	}

	protected abstract String updateContent(ArrayList<BrowserFile> files, int errorCode);

	public void loadNextPage() {

		if (mCurrentBrowserFolder != null) {
			// Same flow as loadFirstPage, except the fragment gets the next-page start and end
			// callbacks; AbsListViewAdapter.onScroll triggers this.
			mIsLoadingNextPage.set(true);
			mBrowserFragment.onLoadNextPageStart();
			mCurrentBrowserFolder.loadNextPage(mPageSize, mSorCriteria,
					new AbsAsyncLruCache.onCachedItemLoadListener<String, ArrayList<BrowserFile>>() {

						@Override
						public void onCachedItemLoadFinished(String key,
								final ArrayList<BrowserFile> item, final int errorCode) {
							mIsLoadingNextPage.set(false);
							if (mBrowserFragment.isAdded()) {
								mBrowserFragment.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										String footerViewString = updateContent(item, errorCode);
										mBrowserFragment.onLoadNextPageEnd(errorCode, footerViewString);
									}
								});
							}

						}

						@Override
						public void onCachedItemLoadProgress(String key, long completedByteCount,
								long totalByteCount) {

						}
					});
		}
	}

	/**
	 * Wraps one file in a list so both delete paths share a single dialog.
	 */
	protected void showDeleteDialog(final BrowserFile file) {
		ArrayList<BrowserFile> fileList = new ArrayList<BrowserFile>();
		fileList.add(file);
		showDeleteDialog(fileList);
	}

	protected void showDeleteDialog(final ArrayList<BrowserFile> deleteFiles) {

		final Context context = mBrowserFragment.getActivity();

		final Dialog alertDialog = new Dialog(context);
		View deleteDialogView = LayoutInflater.from(context).inflate(
				R.layout.dialog_items_delete, null);
		final int deleteMessageStringResId;
		// One file, or an empty list, gets the singular confirmation text; more than one gets the
		// plural text.
		if (deleteFiles.size() <= 1) {
			deleteMessageStringResId = R.string.delete_item_confirm;
		} else {
			deleteMessageStringResId = R.string.delete_items_confirm;
		}
		TextView tvDeleteText = (TextView) deleteDialogView
				.findViewById(R.id.delete_msg);
		tvDeleteText.setText(deleteMessageStringResId);
		alertDialog.setView(deleteDialogView);

		String btnDelete = context.getString(R.string.delete);
		alertDialog.setOkButton(btnDelete, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
				// Several files go through the folder's batch delete; a single file uses that
				// file's own delete.
				if (deleteFiles.size() > 1) {
					deleteFiles(deleteFiles);
				} else {
					deleteFile(deleteFiles.get(0));
				}
			}
		});

		String btnCancel = context.getString(R.string.cancel);
		alertDialog.setCancelButton(btnCancel, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * The folder is passed so the file's delete can act on its parent; the fragment receives the
	 * folder's child count as read when the UI update runs.
	 */
	public void deleteFile(final BrowserFile file) {
		mBrowserFragment.onDeleteStart();
		
		file.delete(mCurrentBrowserFolder, true, new FileCloudDownloader.onCommonCloudResultListener() {

			@Override
			public void onResult(final int errorCode, Object result) {
				
				final List<BrowserFile> deletedFiles = new ArrayList<BrowserFile>();
				// Only a zero error code counts as success; otherwise the deleted list stays
				// empty, so the count is lowered by 0 and the fragment is told nothing was
				// removed.
				if (errorCode == 0) {
					deletedFiles.add(file);
				}

				// Adjusted on the callback's thread, before the UI post, so a scroll check right
				// after sees the smaller count.
				mContentCount -= deletedFiles.size();		
				if (mBrowserFragment.isAdded()) {
					mBrowserFragment.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mBrowserFragment.onDeleteEnd(errorCode, mCurrentBrowserFolder.getChildCount(), deletedFiles);
						}
					});
				}
			
			}
		});
	}

	public void deleteFiles(final ArrayList<BrowserFile> deleteFiles) {

		if (mCurrentBrowserFolder != null) {
			mBrowserFragment.onDeleteStart();		
			mCurrentBrowserFolder.deleteChildren(deleteFiles, true,
					new FileCloudDownloader.onCommonCloudResultListener() {

						@Override
						public void onResult(final int errorCode, Object result) {
							// The batch delete's result is taken as the list of files actually
							// removed, which may be fewer than requested. Its size is subtracted
							// from the loaded count.
							final List<BrowserFile> deletedFiles = (List<BrowserFile>) result;
							mContentCount -= deletedFiles.size();
							if (mBrowserFragment.isAdded()) {
								mBrowserFragment.getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										mBrowserFragment.onDeleteEnd(errorCode, mCurrentBrowserFolder.getChildCount(), deletedFiles);
									}
								});
							}
						}
					});
		}
	}

	public void shareFile(BrowserFile file) {
		mBrowserFragment.onShareStart();
		
		// On success, the result is treated as a String and sent as the text of a share message.
		file.enableShare(null, null, null, new FileCloudDownloader.onCommonCloudResultListener() {
			
			@Override
			public void onResult(final int errorCode, final Object result) {
				if (mBrowserFragment.isAdded()) {
					mBrowserFragment.getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							mBrowserFragment.onShareEnd(errorCode);
							
							// Show the system share dialog when share successful
							if (errorCode == 0) {
								Intent sendIntent = new Intent();
								sendIntent.setAction(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT,
										(String) result);
								try {
									// The chooser lets the user pick any app that accepts
									// plain-text sends.
									mBrowserFragment.getActivity().startActivity(Intent
											.createChooser(sendIntent, mBrowserFragment.getActivity()
													.getString(R.string.share)));
								} catch (ActivityNotFoundException ex) {
									// With no app to take the send, the fragment is told again
									// through onShareEnd, this time with code 600.
									mBrowserFragment.onShareEnd(600);
								}
							}
						}
					});
					
				}
				
			}
		});
	}

	/**
	 * Sorts the given list in place. The result shows only after the caller notifies the adapter,
	 * which updateContent does.
	 */
	protected void sortList(List<BrowserFile> files,
                               SortCriteria sortCriteria) {
		Comparator<BrowserFile> comparator;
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
			case AscendByOTime:
				comparator = mOriginationTimeAscendingComparator;
				break;
			case DescendByOTime:
				comparator = mOriginationTimeDescendingComparator;
				break;
			case AscendByNameIgnoreCaseSpecialFirst:
				comparator = mNameAscendingIgnoreCaseSpecialFirstComparator;
				break;
			case DescendByNameIgnoreCaseSpecialLast:
				comparator = mNameDescendingIgnoreCaseSpecialLastComparator;
				break;
			case AscendByTitleIgnoreCaseSpecialFirst:
				comparator = mTitleAscendingIgnoreCaseSpecialFirstComparator;
				break;
			case DescendByTitleIgnoreCaseSpecialLast:
				comparator = mTitleDescendingIgnoreCaseSpecialLastComparator;
				break;
			// Any criterion not listed above falls back to ascending by name.
			default:
				comparator = mNameAscendingComparator;
				break;
		}
		Collections.sort(files, comparator);
	}

	protected void loadThumbnail(int maxCropHeight, int maxCropWidth,
			ImageView imageView, BrowserFile file) {
		// A positive width selects the width-and-height thumbnail request; zero or a negative
		// width requests by height alone.
		if (maxCropWidth > 0) {
			file.getThumbnailContent(maxCropWidth, maxCropHeight, imageView);
		} else {
			file.getThumbnailContent(maxCropHeight, imageView);
		}
	}

	/**
	 * Subclasses choose the crop sizes for their own layout and usually delegate to the protected
	 * overload.
	 */
	public abstract void loadThumbnail(ImageView imageView, BrowserFile file);

	public void cancelThumbnailLoading() {
		// Thumbnail and preview work runs in the shared FileContentCache instance, so these calls
		// affect every adapter, not only this one.
		FileContentCache.getInstance().cancelThumbnailTask();
	}

	public void pauseThumbnailLoading() {
		FileContentCache.getInstance().pauseThumbnailTask();
	}

	public void resumeThumbnailLoading() {
		FileContentCache.getInstance().resumeThumbnailTask();
	}

	public void cancelPreviewLoading() {
		FileContentCache.getInstance().cancelPreviewTask();
	}
	
	protected abstract View getItemView(BrowserFile file, int position, 
			View convertView, ViewGroup parent);
}
