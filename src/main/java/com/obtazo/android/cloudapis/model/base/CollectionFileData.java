package com.obtazo.android.cloudapis.model.base;

/**
 * One file put into a collection, named by its file id.
 */
public class CollectionFileData {

    private String fileid;

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }
}
