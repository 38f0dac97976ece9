package com.obtazo.android.cloudapis.model.share;

import java.util.List;

/**
 * Body for creating a share. Either list may hold the ids to share; both are stored as given.
 */
public class CreateShareRequest {
	private List<String> files;
	private List<String> collections;

	public CreateShareRequest(List<String> files, List<String> collections) {
		this.files = files;
		this.collections = collections;
	}

	public List<String> getFiles() {
		return files;
	}

	public void setFiles(List<String> files) {
		this.files = files;
	}

	public List<String> getCollections() {
		return collections;
	}

	public void setCollections(List<String> collections) {
		this.collections = collections;
	}
}
