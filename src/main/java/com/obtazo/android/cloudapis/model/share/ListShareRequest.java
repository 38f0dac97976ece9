/*
 * Builds the paging query map for listing shares, with offset always set and num set only when
 * positive.
 */
package com.obtazo.android.cloudapis.model.share;

import java.util.HashMap;
import java.util.Map;

public class ListShareRequest {

	private Map<String, String> queryMap = new HashMap<String, String>();

	public ListShareRequest(Integer offset, Integer num) {
		queryMap.put("offset", String.valueOf(offset));
		// Unboxing throws on a null num. With num 0, only "offset" is sent.
		if (num > 0) {
			queryMap.put("num", String.valueOf(num));
		}
	}

	public Map<String, String> getQueryMap() {
		return queryMap;
	}
}
