/*
 * Application exception carrying an error code, a detailed code and a description, built from raw
 * codes, from a BackendException through BackendErrorConverter, or from a JSONException.
 * Constructing one with error code 204 also removes the current account through StorageService.
 */
package com.obtazo.android.biu.common.exception;

import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.cloudapis.exception.BackendException;

import org.json.JSONException;

public class BIUException extends Exception {

	private static final long serialVersionUID = 6533134617253444900L;
	
	/**
	 * Defaults kept by the no-argument constructor: 99, 9999 and an empty description.
	 */
	protected int mErrorCode = 99;
	protected int mDetailedErrorCode = 9999;
	protected String mDescription = "";
	
	public static final String CONTENT_LENGTH_ZERO = "CONTENT_LENGTH_ZERO";

	public BIUException() {
		super();
	}
	
	public BIUException(BackendException e) {
		super("");
		mErrorCode = BackendErrorConverter.getErrorCode( e );
		mDetailedErrorCode = BackendErrorConverter.getDetailedCode( e );
		mDescription = "";
		// The converter maps BackendErrorCode.UnAuthorized to 204, so such backend errors also
		// remove the account here.
		if (mErrorCode == 204) {
			//AccessToken has been expired or invalid
			StorageService.getInstance().getAccountManager().removeCurrentAccount();
		}
	}

	public BIUException(int errorCode, int detailedErrorCode, String description) {
		super("");
		mErrorCode = errorCode;
		mDetailedErrorCode = detailedErrorCode;
		mDescription = description;
		if (mErrorCode == 204) {
			//AccessToken has been expired or invalid
			StorageService.getInstance().getAccountManager().removeCurrentAccount();
		}
	}
	
	public BIUException(int errorCode, int detailedErrorCode) {
		this(errorCode, detailedErrorCode, "");
	}
	
	public BIUException(int errorCode) {
		this(errorCode, 9999, "");
	}

	public BIUException(JSONException error) {
		// Fixed codes 302 and 20400; a null error gives an empty description instead of failing on
		// toString.
		this(302, 20400, 
				error == null? "" : error.toString());
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public int getDetailedErrorCode() {
		return mDetailedErrorCode;
	}
}
