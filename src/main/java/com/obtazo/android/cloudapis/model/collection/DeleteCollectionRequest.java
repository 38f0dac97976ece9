/*
 * Request body carrying only the id of the collection to delete, set when built and replaceable
 * through the setter.
 */
package com.obtazo.android.cloudapis.model.collection;

public class DeleteCollectionRequest {
    private String collectionid;

    public DeleteCollectionRequest(String id){
        this.collectionid = id;
    }

    public String getCollectionid() {
        return collectionid;
    }

    public void setCollectionid(String collectionid) {
        this.collectionid = collectionid;
    }
}
