/*
 * Network exception bound to PC storage that maps HTTP response statuses to detailed codes. Status
 * 413 gives 15014, which NetworkException turns into ERROR_PC_OUTOFSPACE. Every other status gives
 * 15000, which ends up as ERROR_NETWORK_FAILED_PC.
 */
package com.obtazo.android.biu.common.exception;

import android.util.Log;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;

import org.apache.http.client.HttpResponseException;

/**
 * The Class PCNetworkException.
 * The class is for http exception between phone and PC
 *
 */
public class PCNetworkException extends NetworkException {

	private static final long serialVersionUID = 6137132118967865900L;

	private static final String TAG = "PCNetworkException";

	public PCNetworkException(String httpAction, Exception cause) {
		super(httpAction, StorageType.PC, cause);
	}

	@Override
	protected int getDetailErrorCodeFromHttpResponseException(HttpResponseException e) {
		int statusCode = e.getStatusCode();
		// A 2xx status arriving inside an HttpResponseException is only logged at debug level and
		// still yields 15000.
		if (statusCode >= 200 && statusCode <= 299) { // 2xx
			Log.d(TAG, "got correct response?");
			return 15000;
		}
		return getDetailErrorCodeFromResponseCode(statusCode);
	}

	private int getDetailErrorCodeFromResponseCode(int statusCode) {
		switch (statusCode) {
		case 413: // request entity too large
			return 15014;
		}
		return 15000;
	}

}
