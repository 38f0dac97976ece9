/*
 * Plain holder that pairs a BrowserFile with a string of sort letters; both start null and are set
 * and read only through these accessors.
 */
package com.obtazo.android.biu.ui.backup.view;

import com.obtazo.android.biu.core.browser.BrowserFile;

public class SortModel {
	
	
	private BrowserFile mFile;
	
	private String sortLetters;
	
	public BrowserFile getCommonFile() {
		
		return mFile;
	}
	
	public void setCommonFile(BrowserFile mFile) {
		
		this.mFile = mFile;
	}
	
	public String getSortLetters() {
		return sortLetters;
	}
	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}

}
