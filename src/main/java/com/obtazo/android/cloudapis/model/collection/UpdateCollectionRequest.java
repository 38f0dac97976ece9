/*
 * Request body that names a collection and lists the files to add and the ids to delete in one
 * update.
 */
package com.obtazo.android.cloudapis.model.collection;

import android.text.TextUtils;

import com.obtazo.android.cloudapis.model.base.CollectionFileData;

import java.util.ArrayList;
import java.util.List;

public class UpdateCollectionRequest {

    private String collectionid;

    /**
     * Both lists start empty, so the getters return an empty list rather than null unless a setter
     * stores null.
     */
    private List<CollectionFileData> to_add = new ArrayList<>();

    private List<String> to_delete = new ArrayList<>();

    public UpdateCollectionRequest(){
    }

    /**
     * An empty id leaves collectionid null, and null or empty lists keep the empty defaults.
     * Non-empty lists are copied into new ArrayLists, so later changes to the caller's lists do
     * not reach this request.
     */
    public UpdateCollectionRequest(String id, List<CollectionFileData> add, List<String> delete){
        if(!TextUtils.isEmpty(id)){
            this.collectionid = id;
        }
        if(add != null && add.size() > 0){
            this.to_add = new ArrayList<>(add);
        }
        if(delete != null && delete.size() > 0){
            this.to_delete = new ArrayList<>(delete);
        }
    }

    public String getCollectionid() {
        return collectionid;
    }

    public void setCollectionid(String collectionid) {
        this.collectionid = collectionid;
    }

    public List<CollectionFileData> getTo_add() {
        return to_add;
    }

    /**
     * Unlike the constructor, the setters store the given list itself without copying it.
     */
    public void setTo_add(List<CollectionFileData> to_add) {
        this.to_add = to_add;
    }

    public List<String> getTo_delete() {
        return to_delete;
    }

    public void setTo_delete(List<String> to_delete) {
        this.to_delete = to_delete;
    }
}
