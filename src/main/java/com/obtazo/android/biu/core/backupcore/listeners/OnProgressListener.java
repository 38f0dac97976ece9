package com.obtazo.android.biu.core.backupcore.listeners;

/**
 * Event listener for the progress of an operation.
 */
public interface OnProgressListener {

    /**
     * Call back method.
     * 
     * @param process current progress.
     * @param totalSize total size of the operation.
     */
    public void onProgress(long process, long totalSize);
}
