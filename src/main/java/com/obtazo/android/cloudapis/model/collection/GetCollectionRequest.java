/*
 * Builds the query parameters for fetching a collection, leaving out empty text values and a count
 * that is not positive.
 */
package com.obtazo.android.cloudapis.model.collection;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class GetCollectionRequest {

    private Map<String, String> queryMap;


    public GetCollectionRequest(String id, Integer offset, Integer num, String sortcrit, String filtercrit){
        queryMap = new HashMap<>();
        if(!TextUtils.isEmpty(id)){
            queryMap.put("collectionid", id);
        }
        // The offset is always sent as text. For example, an empty id, offset 0, num 20 and no
        // criteria give only offset=0 and num=20.
        queryMap.put("offset", String.valueOf(offset));
        if(num > 0){
            queryMap.put("num", String.valueOf(num));
        }
        if(!TextUtils.isEmpty(sortcrit)){
            queryMap.put("sortcrit", sortcrit);
        }

        if(!TextUtils.isEmpty(filtercrit)){
            queryMap.put("filtercrit", filtercrit);
        }
    }

    public Map<String, String> getQueryMap() {
        return queryMap;
    }

}
