package com.obtazo.android.cloudapis.utils;

/**
 * num is the running total so far, not the latest chunk.
 */
public interface ProgressListener {
	/**
	 * @param num
	 *            number of bytes
	 */
	public void onProgress(long num);
}
