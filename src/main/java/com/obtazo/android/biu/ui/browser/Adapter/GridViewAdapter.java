/*
 * Base for grid adapters whose backing list holds the sorted files, then null fillers that pad the
 * last row, then one null at the end that stands for the footer. updateContent builds that list.
 * getView maps each position to the footer view, a FillerView or a file cell built by the
 * subclass's getItemView. Filler cells copy their height from the most recent file cell, kept in
 * mLastViewSeen.
 */
package com.obtazo.android.biu.ui.browser.Adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.fragment.AbsListViewFragment;

import java.util.ArrayList;

public abstract class GridViewAdapter extends AbsListViewAdapter {
	private View mLastViewSeen;

    protected GridViewAdapter(final BrowserFolder currentBrowserFolder, final AbsListViewFragment browserFragment) {
		super(currentBrowserFolder, browserFragment);
	}
	
	public abstract int getNumColumns();
	
	/**
	 * Returns null and changes nothing when nCode is nonzero or the list is null. Padding with 3
	 * columns: 7 files give 7 % 3 = 1, so the filler is 2 and there are 9 cells. 6 files give a
	 * filler of 3, which equals the column count, so nothing is added. The list passed in is kept
	 * and grown in place.
	 */
	@Override
    protected String updateContent(final ArrayList<BrowserFile> listData, final int nCode) {	
		if (nCode != 0 || listData == null) {
			return null;
		}
		
		mContentCount = listData.size();
			
		mAllFiles = listData;
		sortList(mAllFiles, mSorCriteria);
		
		int filler = getNumColumns() - (mContentCount % getNumColumns());

		if (getNumColumns() != filler) {
			for (int i=0; i<filler; i++) {
				mAllFiles.add(null);
			}
		}
		
		//The listview supports single footer view, set null indicating footer.
		mAllFiles.add(null);
		notifyDataSetChanged();
		return getFooterViewString();
	}
	
	/**
	 * The last position is always the footer, stretched to the display width. A footer or filler
	 * arriving as convertView is not passed to getItemView, because it carries no item holder.
	 */
	public View getView(final int pos, final View convertView, final ViewGroup parentView){
		if ((mAllFiles.size()-1) == pos) {
			View footView = mAbsListViewFragment.getFooterView();
			footView.setLayoutParams(new AbsListView.LayoutParams(getDisplayWidth((Activity) mAbsListViewFragment.getActivity()), AbsListView.LayoutParams.WRAP_CONTENT));
			return footView;
		}
				
		if (getItem(pos) == null) {
			return getFillerView(convertView, parentView, mLastViewSeen);
		}

		if (convertView == null || (mAbsListViewFragment.getFooterView() == convertView || convertView instanceof FillerView)) {
			mLastViewSeen = getItemView((BrowserFile) getItem(pos), pos, null, parentView);
		} else {
			mLastViewSeen = getItemView((BrowserFile) getItem(pos), pos, convertView, parentView);
		}
		return mLastViewSeen;
	}
	
	@SuppressWarnings("deprecation")
	private int getDisplayWidth(final Activity activity) {
		return activity.getWindowManager().getDefaultDisplay().getWidth();
	}
	
	@SuppressLint("NewApi")
	protected FillerView getFillerView(final View convertView, final ViewGroup parentView, final View measureTarget) {
		if (convertView instanceof FillerView) {
			return (FillerView) convertView;
		} else {
			FillerView fillerView = new FillerView(parentView.getContext());
			fillerView.setMeasureTarget(measureTarget);
			return fillerView;
		}
	}
	
	protected class FillerView extends View {
		private View mMeasureTarget;
		
		public FillerView(final Context context) {
			super(context);
		}
		
		public FillerView(final Context context, final AttributeSet attrs) {
			super(context, attrs);
		}
		
		public FillerView(final Context context, final AttributeSet attrs, final int defStyle) {
			super(context, attrs, defStyle);
		}
		
		@SuppressLint("NewApi")
		public void setMeasureTarget(final View measureTarget) {
			mMeasureTarget = measureTarget;
		}
		
		/**
		 * Keeps the parent's width spec but forces an exact height equal to the target cell's
		 * measured height, so padded cells match the row.
		 */
		@SuppressLint("DrawAllocation")
		@Override
		protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mMeasureTarget.getMeasuredHeight(), MeasureSpec.EXACTLY));	
		}
	}
}
