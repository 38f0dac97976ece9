package com.obtazo.android.cloudapis.model.share;

/**
 * Carries only the id of the share to delete.
 */
public class DeleteShareRequest {
	private String shareid;

	public DeleteShareRequest(String shareId) {
		this.shareid = shareId;
	}

	public String getShareid() {
		return shareid;
	}

	public void setShareid(String shareid) {
		this.shareid = shareid;
	}
}
