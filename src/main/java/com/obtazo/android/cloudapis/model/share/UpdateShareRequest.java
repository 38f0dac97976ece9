/*
 * Holds a share id and the two lists of entries to add to and remove from that share.
 */
package com.obtazo.android.cloudapis.model.share;

import java.util.ArrayList;
import java.util.List;

public class UpdateShareRequest {
	private String shareid;
	private List<String> to_add = new ArrayList<String>();
	private List<String> to_delete = new ArrayList<String>();

	public UpdateShareRequest(String shareid, List<String> to_add, List<String> to_delete) {
		super();
		this.shareid = shareid;
		// Non-empty lists are copied, so later changes to the caller's list do not reach this
		// request. A null or empty argument keeps the fresh empty list, so the getters return
		// non-null after construction.
		if (to_add != null && to_add.size() > 0)
			this.to_add = new ArrayList<String>(to_add);
		if (to_delete != null && to_delete.size() > 0)
			this.to_delete = new ArrayList<String>(to_delete);
	}

	public String getShareid() {
		return shareid;
	}

	public void setShareid(String shareid) {
		this.shareid = shareid;
	}

	public List<String> getTo_add() {
		return to_add;
	}

	/**
	 * The setters store the given reference without copying, and a null argument is kept as null.
	 */
	public void setTo_add(List<String> to_add) {
		this.to_add = to_add;
	}

	public List<String> getTo_delete() {
		return to_delete;
	}

	public void setTo_delete(List<String> to_delete) {
		this.to_delete = to_delete;
	}

}
