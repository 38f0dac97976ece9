/*
 * Maps a failed file listing to a BackendErrorCode by status code only: 404 gives No_Such_File,
 * 400 gives Parameter_Error, and any other code stays Backend.
 */
package com.obtazo.android.cloudapis.model.file;

import com.obtazo.android.cloudapis.exception.BackendErrorCode;
import com.obtazo.android.cloudapis.model.base.BackendFailure;

public class ListFileResponseFailure extends BackendFailure{
    @Override
    public BackendErrorCode getBackendErrorCode() {
        // DEFAULT error code is Backend Error
        BackendErrorCode backendErrorCode = BackendErrorCode.Backend;

        if (code == 404) {
            backendErrorCode = BackendErrorCode.No_Such_File;
        } else if (code == 400) {
            backendErrorCode = BackendErrorCode.Parameter_Error;
        }

        return backendErrorCode;
    }
}
