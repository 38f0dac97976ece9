/*
 * Builds the query parameters for listing collections: the type only when it is non-empty, the
 * offset always, and num only when it is above zero.
 */
package com.obtazo.android.cloudapis.model.collection;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class ListCollectionRequest {

    private Map<String, String> queryMap;


    public ListCollectionRequest(String type, Integer offset, Integer num){
        queryMap = new HashMap<>();
        if(!TextUtils.isEmpty(type)){
            queryMap.put("type", type);
        }
        queryMap.put("offset", String.valueOf(offset));
        // For example, a null type, offset 10 and num 0 yield just offset=10.
        if(num > 0){
            queryMap.put("num", String.valueOf(num));
        }
    }

    public Map<String, String> getQueryMap() {
        return queryMap;
    }

}
