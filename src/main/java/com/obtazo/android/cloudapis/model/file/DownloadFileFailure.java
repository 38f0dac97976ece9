/*
 * Reports every failed file download as the generic Backend code, whatever status, message or
 * details the response carries.
 */
package com.obtazo.android.cloudapis.model.file;

import com.obtazo.android.cloudapis.exception.BackendErrorCode;
import com.obtazo.android.cloudapis.model.base.BackendFailure;

public class DownloadFileFailure extends BackendFailure {
    @Override
    public BackendErrorCode getBackendErrorCode() {
        return BackendErrorCode.Backend;
    }
}
