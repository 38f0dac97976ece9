/*
 * Backs a scrolling list or grid of one folder's files and reacts to its scrolling,
 * pull-to-refresh and clicks. The base class's page loads and refreshDirectory here all end in
 * updateContent. It swaps in the delivered list, sorts it with the current criterion and returns
 * footer text for the fragment. onScroll asks for another page once the rows left below the screen
 * shrink to about one screenful. A fling pauses thumbnail loading until scrolling slows or stops.
 */
package com.obtazo.android.biu.ui.browser.Adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.core.browser.cache.AbsAsyncLruCache;
import com.obtazo.android.biu.ui.browser.fragment.AbsListViewFragment;
import com.obtazo.android.biu.ui.browser.view.FooterView;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public abstract class AbsListViewAdapter extends BrowserAdapter implements OnRefreshListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{

	/**
	 * Rows the view shows; each successful updateContent replaces this list outright rather than
	 * appending to it, and getCount, getItem and getView all read it.
	 */
	protected ArrayList<BrowserFile> mAllFiles = new ArrayList<BrowserFile>();
	protected AbsListViewFragment mAbsListViewFragment;
	
	protected AbsListViewAdapter(BrowserFolder browserFolder, AbsListViewFragment absListViewFragment) {
		super(browserFolder, absListViewFragment);
		this.mAbsListViewFragment = absListViewFragment;
	}

	protected abstract String getFooterViewString();
	
	@Override
	protected String updateContent(ArrayList<BrowserFile> files, int errorCode) {
		// On a nonzero error code or a null list, the rows and mContentCount stay as they were,
		// and the caller gets null footer text.
		if (errorCode == 0 && files != null)
		{
			mContentCount = files.size();
			mAllFiles = files;
			// Sorting here keeps whatever order the delivered list had from overriding the user's
			// chosen criterion.
			sortList(mAllFiles, mSorCriteria);
			notifyDataSetChanged();
			
			String footerViewString = getFooterViewString();
			return footerViewString;
		}
		
		return null;
	}

	@Override
	public int getCount() {
		return mAllFiles.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions outside the list yield null instead of throwing; getView below does no such
		// check.
		if (position < mAllFiles.size() && position >= 0) {
			return mAllFiles.get(position);
		} 
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		return getItemView(mAllFiles.get(position),position,convertView, parent);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any state other than fling, meaning idle or finger-driven scrolling, lets thumbnails
		// load again.
		if (AbsListView.OnScrollListener.SCROLL_STATE_FLING == scrollState) {
			pauseThumbnailLoading();
		} else {
			resumeThumbnailLoading();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Counts rows not yet on screen below the visible ones; e.g. total 100, first visible 85,
		// 10 visible gives 5, which is at most 10, so a next page is requested. The footer check
		// stops a second request while one is still shown as loading.
		int firstBottomItem= totalItemCount - firstVisibleItem - visibleItemCount;
		// if the visible items on the screen below the first hidden item less than a page, start to load next page
		if (firstBottomItem <= visibleItemCount && FooterView.FooterViewStatus.Loading != mAbsListViewFragment.getFooterViewStatus()) {
			// If all files have been loaded, do not start to load next page
			if (mContentCount > 0 &&  mContentCount < mCurrentBrowserFolder.getChildCount()) {
				loadNextPage();
			}
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		refreshDirectory();	
	}
	
	public void refreshDirectory() {
		mAbsListViewFragment.onRefreshDirectoryStart();
		mCurrentBrowserFolder.refreshAll(mPageSize, mSorCriteria,
				new AbsAsyncLruCache.onCachedItemLoadListener<String, ArrayList<BrowserFile>>() {

					@Override
					public void onCachedItemLoadFinished(String key, final ArrayList<BrowserFile> item, final int errorCode) {
						// When the fragment is no longer attached its activity is gone, so the
						// result is dropped instead of posted.
						if (mAbsListViewFragment.isAdded()) {
							mAbsListViewFragment.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									String footerViewString = updateContent(item, errorCode);
									mAbsListViewFragment.onRefreshDirectoryEnd(errorCode, footerViewString);
								}
							});
						}
					}

					@Override
					public void onCachedItemLoadProgress(String key, long completedByteCount, long totalByteCount) {

					}
				});
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		return false;
	}
}
