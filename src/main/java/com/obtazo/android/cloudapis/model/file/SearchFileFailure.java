/*
 * Maps a failed file search to a BackendErrorCode. Only status 400 is singled out, as
 * Parameter_Error; every other code, including 404, yields Backend.
 */
package com.obtazo.android.cloudapis.model.file;

import com.obtazo.android.cloudapis.exception.BackendErrorCode;
import com.obtazo.android.cloudapis.model.base.BackendFailure;

public class SearchFileFailure extends BackendFailure{
    @Override
    public BackendErrorCode getBackendErrorCode() {
        BackendErrorCode backendErrorCode = BackendErrorCode.Backend;

        if (code == 400) {
            backendErrorCode = BackendErrorCode.Parameter_Error;
        }

        return backendErrorCode;

    }
}
