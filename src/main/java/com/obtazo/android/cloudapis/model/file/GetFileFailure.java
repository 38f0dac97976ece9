/*
 * Maps a failed file lookup to a BackendErrorCode by status code alone: 400 becomes
 * Parameter_Error, 404 becomes No_Such_File, and anything else stays Backend.
 */
package com.obtazo.android.cloudapis.model.file;

import com.obtazo.android.cloudapis.exception.BackendErrorCode;
import com.obtazo.android.cloudapis.model.base.BackendFailure;

public class GetFileFailure extends BackendFailure{

    @Override
    public BackendErrorCode getBackendErrorCode() {
        BackendErrorCode backendErrorCode = BackendErrorCode.Backend;

        // Details are never read here, so a 404 maps to No_Such_File whatever its details code
        // says.
        switch (code){
            case 400:
                backendErrorCode = BackendErrorCode.Parameter_Error;
                break;
            case 404:
                backendErrorCode = BackendErrorCode.No_Such_File;
                break;
            default:
                break;
        }

        return backendErrorCode;

    }

}
