package com.obtazo.android.cloudapis.model.base;

/**
 * Links of one file: signed download and upload URLs used by the transfer calls, and the view,
 * thumbnail, preview, stream and file URLs used by the browser and player.
 */
public class Urls {

    private String download;
    private String upload;
    private String view;
    private String thumbnail;
    private String preview;
    private String stream;
    private String file;

    public String getDownload() {
        return download;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public String getUpload() {
        return upload;
    }

    public void setUpload(String upload) {
        this.upload = upload;
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getPreview() {
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public String getStream() {
        return stream;
    }

    public void setStream(String stream) {
        this.stream = stream;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }
}
