/*
 * Shows a folder's documents and builds the list footer that counts them, using the singular label
 * for 0 or 1 and the plural label above that. Returns null once the fragment is detached.
 */
package com.obtazo.android.biu.ui.browser.Adapter;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.browser.BrowserFolder;
import com.obtazo.android.biu.ui.browser.fragment.AbsListViewFragment;

public class DocumentAdapter extends FileAdapter{

	public DocumentAdapter(BrowserFolder browserFolder, AbsListViewFragment absListViewFragment) {
		super(browserFolder, absListViewFragment);
	}

	@Override
	protected String getFooterViewString() {
		if(mBrowserFragment.isDetached())
			return null;
		// counting files to show how many files currently
		int count = mAllFiles.size();
		String filesString;
		StringBuilder sBuilder = new StringBuilder();
		if (count > 1) {
			sBuilder.append(count);
			sBuilder.append(" ").append(mBrowserFragment.getStringSafely(R.string.foot_files));
			filesString = sBuilder.toString();
		} else {
			sBuilder.append(count);
			sBuilder.append(" ").append(mBrowserFragment.getStringSafely(R.string.foot_file));
			filesString = sBuilder.toString();
		}
		
		return filesString;
	}

}
