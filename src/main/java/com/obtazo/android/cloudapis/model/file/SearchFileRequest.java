/*
 * Builds the query parameters for a file search in the constructor and exposes them through
 * getQueryMap.
 */
package com.obtazo.android.cloudapis.model.file;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class SearchFileRequest {
    private Map<String, String> queryMap;

    public SearchFileRequest(String searchCrit, Integer offset, Integer num, Boolean showHidden, String sortCrit) {

        queryMap = new HashMap<String, String>();

        // The searchcrit and sortcrit keys are omitted when null or empty. The offset and num keys
        // are always sent, even a num of 0. The showHidden value is unboxed, so it must be
        // non-null.
        if (!TextUtils.isEmpty(searchCrit))
            queryMap.put("searchcrit", searchCrit);

        queryMap.put("offset", String.valueOf(offset));
        queryMap.put("num", String.valueOf(num));
        queryMap.put("showhidden", showHidden ? "true" : "false");

        if (!TextUtils.isEmpty(sortCrit))
            queryMap.put("sortcrit", sortCrit);

    }

    public Map<String, String> getQueryMap() {
        return queryMap;
    }
}
