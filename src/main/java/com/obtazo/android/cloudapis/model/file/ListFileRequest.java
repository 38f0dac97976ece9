/*
 * Builds the query parameters for a file listing once, in the constructor, and hands the map out
 * through getQueryMap for the caller to send.
 */
package com.obtazo.android.cloudapis.model.file;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ListFileRequest {
    private Map<String, String> queryMap;

    public ListFileRequest(String parentID, Integer offset, Integer num,
                            Boolean showHidden, String sortCrit, String filterCrit) {
        queryMap = new HashMap<String, String>();

        // The parentid, sortcrit and filtercrit keys are left out entirely when their value is
        // null or empty, rather than sent blank.
        if (!TextUtils.isEmpty(parentID))
            queryMap.put("parentid", parentID);

        queryMap.put("offset", String.valueOf(offset));
        // The num and showHidden values are unboxed, so they must not be null. A num of 0 or below
        // drops the key, so num 0 sends no num parameter.
        if (num > 0)
            queryMap.put("num", String.valueOf(num));
        queryMap.put("showhidden", showHidden ? "true" : "false");

        if (!TextUtils.isEmpty(sortCrit))
            queryMap.put("sortcrit", sortCrit);
        if (!TextUtils.isEmpty(filterCrit))
            queryMap.put("filtercrit", filterCrit);
    }

    public Map<String, String> getQueryMap() {
        return queryMap;
    }
}
