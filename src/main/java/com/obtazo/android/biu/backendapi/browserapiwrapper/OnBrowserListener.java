/*
 * Receives getFileByIdAsync outcomes: a result flag, the found file or null, and any error.
 */
package com.obtazo.android.biu.backendapi.browserapiwrapper;

import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.ICloudFile;
import com.obtazo.android.biu.common.exception.BIUException;

public interface OnBrowserListener {
    public void onGetFileResult(boolean result,ICloudFile file, BIUException exeption);
}
