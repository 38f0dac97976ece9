/*
 * Turns a failed file-creation response into a BackendErrorCode. It uses the status code, and for
 * two of the codes it also checks the details code. Any other combination keeps the Backend
 * default.
 */
package com.obtazo.android.cloudapis.model.file;

import android.text.TextUtils;

import com.obtazo.android.cloudapis.exception.BackendErrorCode;
import com.obtazo.android.cloudapis.model.base.BackendFailure;

public class CreateFileFailure extends BackendFailure{
    @Override
    public BackendErrorCode getBackendErrorCode() {
        BackendErrorCode errorCode = BackendErrorCode.Backend;
        Details details = getDetails();
        // Codes 412 and 409 change the result only when the details code also matches exactly. For
        // example, a 409 whose details code is missing or different stays Backend.
        switch (code){
            case 412:
                if (details != null && TextUtils.equals(details.getCode(), "pogoplug:817")){
                    errorCode = BackendErrorCode.Out_Of_Space;
                }
                break;
            case 409:
                if (details != null && TextUtils.equals(details.getCode(), "pogoplug:808")){
                    errorCode = BackendErrorCode.File_Exists;
                }
                break;
            case 400:
                errorCode = BackendErrorCode.Parameter_Error;
                break;
            default:
                break;
        }
        return errorCode;
    }
}
