package com.obtazo.android.cloudapis.model.file;

/**
 * Body for moving or renaming a file: the file id with the from and to values as the caller gives
 * them.
 */
public class MoveFileRequest {
    private String fileid;
    private String from;
    private String to;

    public MoveFileRequest(String fileId, String from, String to) {
        this.fileid = fileId;
        this.from = from;
        this.to = to;
    }

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
