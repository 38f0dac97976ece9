package com.obtazo.android.cloudapis.model.base;

/**
 * Reply data of a created share: the share itself, described like a file, whose urls.view is the
 * link to hand out.
 */
public class ShareInfo {

    private FileInfo share;

    public FileInfo getShare() {
        return share;
    }

    public void setShare(FileInfo share) {
        this.share = share;
    }
}
