/*
 * Builds the query-parameter map for fetching a share's contents. Optional text fields are added
 * only when they are non-empty, while offset is always present.
 */
package com.obtazo.android.cloudapis.model.share;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class GetShareRequest {

	private Map<String, String> queryMap = new HashMap<String, String>();

	public GetShareRequest(String shareid, Integer offset, Integer num, String sortCrit, String filterCrit) {
		if (!TextUtils.isEmpty(shareid)) {
			queryMap.put("shareid", shareid);
		}
		// String.valueOf on a null Integer yields the text "null", so a null offset is sent as
		// that string.
		queryMap.put("offset", String.valueOf(offset));
		// num is unboxed here, so a null num throws NullPointerException. A value of zero or below
		// leaves "num" out entirely.
		if (num > 0) {
			queryMap.put("num", String.valueOf(num));
		}
		if (!TextUtils.isEmpty(sortCrit)) {
			queryMap.put("sortcrit", sortCrit);
		}
		if (!TextUtils.isEmpty(filterCrit)) {
			queryMap.put("filtercrit", filterCrit);
		}
	}

	public Map<String, String> getQueryMap() {
		return queryMap;
	}
}
