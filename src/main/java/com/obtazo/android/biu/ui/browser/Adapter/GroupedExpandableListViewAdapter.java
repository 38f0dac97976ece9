/*
 * Tells whether an entry in mAllFiles starts a new lettered section of an expandable list. Index 0
 * always does.
 */
package com.obtazo.android.biu.ui.browser.Adapter;

import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.fragment.AbsListViewFragment;

public abstract class GroupedExpandableListViewAdapter extends ExpandableListViewAdapter {
	protected GroupedExpandableListViewAdapter(final BrowserFolder currentBrowserFolder,
			final AbsListViewFragment browserFragment) {
		super(currentBrowserFolder, browserFragment);
	}
	
	protected boolean isFirstItemOfGroup(final int nIndex) {
		if (nIndex == 0) {
			return true;
		}
		
		final String currentLetter = mAllFiles.get(nIndex).getFileName().substring(0, 1).toUpperCase();
		String beforeLetter = mAllFiles.get(nIndex - 1).getFileName().substring(0, 1).toUpperCase();
		// An entry starts a section only when its uppercased first character differs from the one
		// before and is A to Z. "Berry" after "apple" starts one; "2nd" after "apple" does not.
		return currentLetter.equals(beforeLetter) ? false : (currentLetter.matches("[A-Z]") ? true : false);
	}
}
