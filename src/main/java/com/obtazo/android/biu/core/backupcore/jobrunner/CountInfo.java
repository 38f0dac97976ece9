/*
 * Serializable per-source item count and total size, put into a result Bundle by BackupCounterJob.
 */
package com.obtazo.android.biu.core.backupcore.jobrunner;

import java.io.Serializable;

public class CountInfo implements Serializable {
    public int mTotalFileCount = 0;
    public Long mTotalFileSize = 0L;
    private static final long serialVersionUID = -4809666381901514530L;
}
