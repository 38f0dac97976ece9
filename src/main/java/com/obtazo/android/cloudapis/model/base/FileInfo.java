/*
 * Holds one backend file record as plain fields, each with a getter and setter, plus the nested
 * Metadata holder. No method checks or converts a value, so the date stays a string and links and
 * tags stay in their own objects. A field never set keeps its Java default: null for objects,
 * false for is_dir and 0 for size.
 */
package com.obtazo.android.cloudapis.model.base;

/**
 * One file or folder as the storage backend describes it. modificationdate is a backend date
 * string (see BackendTimeUtils), urls holds the transfer and view links, and metadata the media
 * tags.
 */
public class FileInfo {

    private String fileid;
    private String parentid;
    private String name;
    private String mimetype;
    /**
     * The default false cannot tell a file from a record that never set this field.
     */
    private boolean is_dir;
    /**
     * A long, so sizes past the 2^31 - 1 limit of an int still fit.
     */
    private long size;
    private String modificationdate;
    private Urls urls;
    private Metadata metadata;

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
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

    /**
     * Named after the field as getIs_dir rather than a boolean-style isIs_dir.
     */
    public boolean getIs_dir() {
        return is_dir;
    }

    public void setIs_dir(boolean is_dir) {
        this.is_dir = is_dir;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getModificationdate() {
        return modificationdate;
    }

    public void setModificationdate(String modificationdate) {
        this.modificationdate = modificationdate;
    }

    public Urls getUrls() {
        return urls;
    }

    public void setUrls(Urls urls) {
        this.urls = urls;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Media tags of a file; fields the backend does not know stay null.
     */
    public static class Metadata {
        /**
         * Each tag is kept exactly as given; no trimming or defaulting happens here.
         */
        private String title;
        private String artist;
        private String album;
        private String genre;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getArtist() {
            return artist;
        }

        public void setArtist(String artist) {
            this.artist = artist;
        }

        public String getAlbum() {
            return album;
        }

        public void setAlbum(String album) {
            this.album = album;
        }

        public String getGenre() {
            return genre;
        }

        public void setGenre(String genre) {
            this.genre = genre;
        }
    }
}
