/*
 * Failure body for deleting a collection; it reports the generic Backend code whatever the
 * response carried.
 */
package com.obtazo.android.cloudapis.model.collection;

import com.obtazo.android.cloudapis.exception.BackendErrorCode;
import com.obtazo.android.cloudapis.model.base.BackendFailure;

public class DeleteCollectionFailure extends BackendFailure
{
    @Override
    public BackendErrorCode getBackendErrorCode()
    {
        return BackendErrorCode.Backend;
    }
}
