/*
 * Maps a failed revoke to UnAuthorized only when the code is 401 and the message is exactly
 * Unauthorized, compared case-sensitively. Every other response, whatever its details, gives
 * Unexpected.
 */
package com.obtazo.android.cloudapis.model.ncsauth;

import android.text.TextUtils;

import com.obtazo.android.cloudapis.exception.BackendErrorCode;
import com.obtazo.android.cloudapis.model.base.BackendFailure;

public class RevokeFailure extends BackendFailure {
    @Override
    public BackendErrorCode getBackendErrorCode() {
        BackendErrorCode backendErrorCode = BackendErrorCode.Unexpected;
        if (code == 401 && TextUtils.equals(message, "Unauthorized")) {
            backendErrorCode = BackendErrorCode.UnAuthorized;
            return backendErrorCode;
        }
        return backendErrorCode;
    }
}
