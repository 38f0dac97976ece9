package com.obtazo.android.cloudapis.model.file;

/**
 * Carries only the id of the file or folder to delete.
 */
public class DeleteFileRequest {
    private String fileid;

    public DeleteFileRequest(String fileId) {
        this.fileid = fileId;
    }

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }
}
