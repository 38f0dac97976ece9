/*
 * Plain holder of three strings, each stored and returned unchanged by its setter and getter;
 * nothing is checked, and a field never set stays null.
 */
package com.obtazo.android.cloudapis.model.base;

/**
 * Reply data of a created collection: its id, name and description.
 */
public class CollectionInfo {

    private String collectionid;
    private String name;
    private String description;

    public String getCollectionid() {
        return collectionid;
    }

    public void setCollectionid(String collectionid) {
        this.collectionid = collectionid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
