package com.obtazo.android.cloudapis.model.collection;

import com.obtazo.android.cloudapis.model.base.CollectionFileData;

import java.util.List;

/**
 * Body for creating a collection: its name, its description and the files it starts with. All
 * three are stored as given.
 */
public class CreateCollectionRequest {
    private String name;
    private String description;
    private List<CollectionFileData> files;

    public CreateCollectionRequest(String name, String description, List<CollectionFileData> files) {
        this.name = name;
        this.description = description;
        this.files = files;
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

    public List<CollectionFileData> getFiles() {
        return files;
    }

    public void setFiles(List<CollectionFileData> files) {
        this.files = files;
    }
}
