/*
 * Failure model for the get-share call; it always reports the generic Backend error code.
 */
package com.obtazo.android.cloudapis.model.share;

import com.obtazo.android.cloudapis.exception.BackendErrorCode;
import com.obtazo.android.cloudapis.model.base.BackendFailure;

public class GetShareFailure extends BackendFailure {
	@Override
	public BackendErrorCode getBackendErrorCode() {
		return BackendErrorCode.Backend;
	}
}
