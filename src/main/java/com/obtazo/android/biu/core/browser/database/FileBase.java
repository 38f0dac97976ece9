/*
 * Serializable base for cached file records, each naming its provider table URI through
 * getContentUri.
 */
package com.obtazo.android.biu.core.browser.database;

import android.net.Uri;

import java.io.Serializable;

public abstract class FileBase implements Serializable {
	private static final long serialVersionUID = 4874150536441430300L;

	public long FileId;
	public String CloudId;

	abstract public Uri getContentUri();
}
