/*
 * Failure body for fetching a collection that turns the numeric code held by its base class into a
 * BackendErrorCode.
 */
package com.obtazo.android.cloudapis.model.collection;

import com.obtazo.android.cloudapis.exception.BackendErrorCode;
import com.obtazo.android.cloudapis.model.base.BackendFailure;

public class GetCollectionFailure extends BackendFailure {

    @Override
    public BackendErrorCode getBackendErrorCode() {
        // 400 maps to Parameter_Error and 404 to Collection_Not_Found; any other value keeps the
        // generic Backend code.
        BackendErrorCode code = BackendErrorCode.Backend;
        switch(this.code){
            case 400:
                code = BackendErrorCode.Parameter_Error;
                break;
            case 404:
                code = BackendErrorCode.Collection_Not_Found;
                break;
        }
        return code;
    }
}
