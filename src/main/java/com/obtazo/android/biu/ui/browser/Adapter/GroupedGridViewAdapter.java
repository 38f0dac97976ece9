/*
 * Shows files as a list of year sections, each row holding a title and a nested grid of that
 * year's files. updateContent sorts the files and walks them once. It opens a new group whenever
 * the key taken from a file name differs from the previous file's, so only runs next to each other
 * merge and the grouping depends on the sort order. getView gives each row's nested grid a fresh
 * adapter over its group. That adapter builds cells with the subclass's getItemView and sends
 * clicks to this adapter.
 */
package com.obtazo.android.biu.ui.browser.Adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtazo.android.biu.BIUApplication;
import com.obtazo.android.biu.R;
import com.obtazo.android.biu.common.HardwareUtils;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.fragment.AbsListViewFragment;
import com.obtazo.android.biu.ui.browser.view.ExpandedHeightGridView;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class GroupedGridViewAdapter extends AbsListViewAdapter {
	/**
	 * Holds one entry per year group and is rebuilt by updateContent. mContentCount still counts
	 * files, not groups.
	 */
	protected List<ListViewItemData> mAllFiles = new ArrayList<ListViewItemData>();

    protected GroupedGridViewAdapter(final BrowserFolder currentBrowserFolder, final AbsListViewFragment browserFragment) {
		super(currentBrowserFolder, browserFragment);
	}
	
	@Override
    protected String updateContent(final ArrayList<BrowserFile> listData, final int nCode) {
		if (nCode != 0 || listData == null) {
			return null;
		}
		
		mContentCount = listData.size();
		
		mAllFiles.clear();
		sortList(listData, mSorCriteria);
		
		String sYear = "";
		List<BrowserFile> listChildren = null;
		// Names "2021-05", "2021-02" and "2020-11" give group "2021" with two files and group
		// "2020" with one. A name that cannot be parsed becomes its own key, so it groups only
		// with neighbours of the same name.
		for (final BrowserFile browserFile : listData) {
			final String sFileName = getYearFromFileName(browserFile.getFileName());
			if (sFileName.equals(sYear)) {
				listChildren.add(browserFile);
			} else {
				listChildren = new ArrayList<BrowserFile>();
				listChildren.add(browserFile);
				final ListViewItemData item = new ListViewItemData(sFileName, listChildren);
				mAllFiles.add(item);
			    sYear = sFileName;
			}
		}
		
		notifyDataSetChanged();
		return getFooterViewString();
    }
	
	@Override
	public int getCount() {
		return mAllFiles.size();
	}
	
	@Override
	public Object getItem(int position) {
		if (mAllFiles == null || mAllFiles.size() == 0) {
			return null;
		}
		return mAllFiles.get(position);
	}
	
	/**
	 * Returns null if the group entry is null. Column count is set only when a row is inflated, so
	 * a recycled row keeps the count it got then. Every bind makes a new BaseAdapter whose item
	 * ids are all 0.
	 */
	public View getView(final int nPosition, final View convertView, final ViewGroup parentView) {
		View targetView = null;
		ListViewItemViewHolder groupHolder = null;
		final ListViewItemData parentItem = mAllFiles.get(nPosition);
		if (parentItem == null) {
			return targetView;
		}

		final List<BrowserFile> listChildren = parentItem.mMonthList;
		String sGroupTitle = parentItem.mYearTitle;
		
		if (convertView != null) {
			targetView = convertView;
			groupHolder = (ListViewItemViewHolder) convertView.getTag();
		} else {
			targetView = mLayoutInflater.inflate(R.layout.timeline_listview_item, parentView, false);
			groupHolder = new ListViewItemViewHolder();
			groupHolder.mGroupTitle = (TextView) targetView.findViewById(R.id.listView_group_title);
			groupHolder.mGroupContent = (ExpandedHeightGridView) targetView.findViewById(R.id.listView_group_gridView);
			groupHolder.mGroupContent.setNumColumns(getNumColumns());
          
			targetView.setTag(groupHolder);
		}
		
		groupHolder.mGroupTitle.setText(sGroupTitle);
		groupHolder.mGroupContent.setOnItemClickListener(GroupedGridViewAdapter.this);
		groupHolder.mGroupContent.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return listChildren.size();
			}
			@Override
			public Object getItem(int position) {
				return listChildren.get(position);
			}
			@Override
			public long getItemId(int position) {
				return 0;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				return getItemView((BrowserFile) getItem(position), position, convertView, parent);
			}	
		});
		
		return targetView;
	}
	
	private class ListViewItemData {
		private String mYearTitle;
        private List<BrowserFile> mMonthList;
		private ListViewItemData(String sYear, List<BrowserFile> list) {
            mYearTitle = sYear;
			mMonthList = list;
		}
	}
	
	private class ListViewItemViewHolder {
		private TextView mGroupTitle;
		private ExpandedHeightGridView mGroupContent;
	}
	
	/**
	 * Chooses the phone or tablet integer resource. getView reads it only when a row is inflated.
	 */
	private int getNumColumns() {
		if (!HardwareUtils.isTablet(BIUApplication.getInstance().getApplicationContext())) {
			return mBrowserFragment.getResources().getInteger(R.integer.timeline_grid_columns);
		} else {
			return mBrowserFragment.getResources().getInteger(R.integer.timeline_grid_columns_tablelet);
		}
	}
	
	/**
	 * Parses the name as "yyyy-MM" and keeps only the year, so "2021-05" gives "2021".
	 * DateFormat.parse may stop before the end of the text, so a longer name that starts this way
	 * also parses. A name that fails to parse is returned unchanged.
	 */
	protected String getYearFromFileName(final String sFileName) {
		final DateFormat yearMonthFormat = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
		Date fileDate = null;
	    try {
	    	fileDate = yearMonthFormat.parse(sFileName);
        } catch (final ParseException e) {
	        return sFileName;
        }
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());
		return sdf.format(fileDate);
	}
	
	/**
	 * Same parse, then turns the month number into the locale's full month name. "2021-03" gives 3
	 * and index 2 of getMonths(), which is "March" in an English locale. An unparsable name is
	 * returned unchanged.
	 */
	protected String getMonthFromFileName(final String sFileName) {
        final DateFormat yearMonthFormat = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
		Date fileDate = null;
	    try {
	    	fileDate = yearMonthFormat.parse(sFileName);
        } catch (final ParseException e) {
	        return sFileName;
        }
		final SimpleDateFormat sdf = new SimpleDateFormat("MM", Locale.getDefault());
		final int nMonth = Integer.parseInt(sdf.format(fileDate));
		
		return new DateFormatSymbols(Locale.getDefault()).getMonths()[nMonth - 1];
	}
}
