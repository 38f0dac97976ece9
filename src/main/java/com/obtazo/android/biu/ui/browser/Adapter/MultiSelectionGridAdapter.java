/*
 * Adds multi-selection to the padded grid, with mSelectedFiles holding the chosen files. Each
 * change is reported through onMultiSelectionSumChanged, then notifyDataSetChanged redraws the
 * marks. While nothing is selected, a tap opens the file through the subclass. Once anything is
 * selected, taps toggle selection just like long presses. Null filler and footer entries are never
 * selected.
 */
package com.obtazo.android.biu.ui.browser.Adapter;

import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.view.ActionMode;

import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.fragment.MultiSelectionBrowserFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiSelectionGridAdapter extends GridViewAdapter implements ActionMode.Callback {
	protected ArrayList<BrowserFile> mSelectedFiles = new ArrayList<BrowserFile>();
	protected MultiSelectionBrowserFragment mMultiSelectionBrowserFragment;
	
	protected MultiSelectionGridAdapter(final BrowserFolder currentBrowserFolder, final MultiSelectionBrowserFragment browserFragment) {
		super(currentBrowserFolder, browserFragment);
		mMultiSelectionBrowserFragment = browserFragment;
	}
	
	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		if (getItem(position) == null) {
			return;
		}
		
		if (mSelectedFiles.isEmpty()) {
			onFileItemClicked((BrowserFile) getItem(position), position);
		} else {
			onItemLongClick(parent, view, position, id);
		}
	}
	
	protected abstract void onFileItemClicked(final BrowserFile clickedFile, final int index);
	
	@Override
	public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final BrowserFile clickedFile = (BrowserFile) getItem(position);
		if (clickedFile == null) {
			return false;
		}
		
		if (mSelectedFiles.contains(clickedFile)) {
			mSelectedFiles.remove(clickedFile);
		} else {
			mSelectedFiles.add(clickedFile);
		}
		
		mMultiSelectionBrowserFragment.onMultiSelectionSumChanged(mSelectedFiles.size());
		
		notifyDataSetChanged();

		return true;
	}
	
	/**
	 * Reports -1 instead of 0 when bFinishActionMode is true.
	 */
	protected void deselectAll(final boolean bFinishActionMode) {
		mSelectedFiles.clear();
		mMultiSelectionBrowserFragment.onMultiSelectionSumChanged(bFinishActionMode ? -1 : 0);	
		notifyDataSetChanged();
	}
	
	/**
	 * Rebuilds the selection from every non-null entry, so fillers and the footer are left out.
	 */
	protected void selectAll() {
		mSelectedFiles.clear();
		for (BrowserFile file : mAllFiles) {
			if (file != null) {
				mSelectedFiles.add(file);
			}
		}
		
		mMultiSelectionBrowserFragment.onMultiSelectionSumChanged(mSelectedFiles.size());	
		notifyDataSetChanged();
	}

	/**
	 * Removes the given files from the selection, and reports and redraws only if at least one of
	 * them was selected. Null or empty input does nothing.
	 */
	public void removeSelectedFiles(final List<BrowserFile> files) {
		if (files == null || files.isEmpty()) {
			return;
		}
		
		if (mSelectedFiles.removeAll(files)) {
			mMultiSelectionBrowserFragment.onMultiSelectionSumChanged(mSelectedFiles.size());
			notifyDataSetChanged();
		}		
	}
}
