/*
 * Holds one create-file request as a plain mutable bean: the constructor fills all eight fields,
 * and each getter or setter reads or replaces one field without checking or copying it.
 */
package com.obtazo.android.cloudapis.model.file;

/**
 * Body for creating a file or folder under parentid. Null values are stored as given and are left
 * out of the JSON body.
 */
public class CreateFileRequest {
    private String parentid;
    /**
     * Boxed, as size and overwrite are, so it can be null and so unset, where a primitive boolean
     * would always hold false.
     */
    private Boolean is_dir;
    private String name;
    private String mimetype;
    private String contenthash;
    private String tag;
    private Long size;
    private Boolean overwrite;

    /**
     * The parameter names differ from the fields: isFolder fills is_dir, and parentId, mimeType
     * and contentHash fill the lower-case fields; any argument may be null.
     */
    public CreateFileRequest(String parentId, Boolean isFolder, String name, String mimeType, String contentHash,
                             String tag, Long size, Boolean overwrite) {
        this.parentid = parentId;
        this.is_dir = isFolder;
        this.name = name;
        this.mimetype = mimeType;
        this.contenthash = contentHash;
        this.tag = tag;
        this.size = size;
        this.overwrite = overwrite;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    /**
     * The accessors keep the field names, underscore included, so getIs_dir and setIs_dir pair
     * with is_dir.
     */
    public Boolean getIs_dir() {
        return is_dir;
    }

    public void setIs_dir(Boolean is_dir) {
        this.is_dir = is_dir;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMimetype() {
        return mimetype;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public String getContenthash() {
        return contenthash;
    }

    public void setContenthash(String contenthash) {
        this.contenthash = contenthash;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Boolean getOverwrite() {
        return overwrite;
    }

    public void setOverwrite(Boolean overwrite) {
        this.overwrite = overwrite;
    }
}
