/*
 * Maps a failed password change to a BackendErrorCode. A 401 status whose message is exactly
 * Unauthorized returns UnAuthorized at once. Otherwise the details are examined: first the
 * top-level details code, and only when that is empty, the first exception detail's code. Anything
 * unmatched, or a response with no details, yields Unexpected.
 */
package com.obtazo.android.cloudapis.model.ncsauth;

import android.text.TextUtils;

import com.obtazo.android.cloudapis.exception.BackendErrorCode;
import com.obtazo.android.cloudapis.model.base.BackendFailure;

import java.util.List;

public class ChangePasswordFailure extends BackendFailure {
    @Override
    public BackendErrorCode getBackendErrorCode() {
        BackendErrorCode backendErrorCode = BackendErrorCode.Unexpected;
        // TextUtils.equals is case-sensitive, so a 401 whose message is unauthorized falls through
        // to the details checks instead.
        if (code == 401 && TextUtils.equals(message, "Unauthorized")) {
            backendErrorCode = BackendErrorCode.UnAuthorized;
            return backendErrorCode;
        }

        if (details != null) {

            String detailCode = details.getCode();
            // A non-empty top-level code is final. Only password:invalid is recognised there, and
            // the exception list is not consulted even when present.
            if (!TextUtils.isEmpty(detailCode)) {
                if (detailCode.equalsIgnoreCase("password:invalid")) {
                    backendErrorCode = BackendErrorCode.ChangePwd_New_Password_Invalid;
                }
            } else {
                List<Exception_detail> exception_details = details.getException_details();
                // Only the first exception detail is read, and matching ignores case. For example,
                // password:3 gives ChangePwd_New_Password_TooShort and password:4 gives
                // ChangePwd_Old_Password_Invalid.
                if (exception_details != null && exception_details.size() > 0) {
                    String exChangepwdCode = exception_details.get(0).getCode();
                    if (!TextUtils.isEmpty(exChangepwdCode)) {
                        if (exChangepwdCode.equalsIgnoreCase("invalid:passwordold:String:1")) {
                            backendErrorCode = BackendErrorCode.ChangePwd_Old_Password_Missing;
                        } else if (exChangepwdCode.equalsIgnoreCase("invalid:passwordold:String:1")) {
                            backendErrorCode = BackendErrorCode.ChangePwd_Old_Password_Invalid;
                        } else if (exChangepwdCode.equalsIgnoreCase("invalid:passwordnew:String:1")) {
                            backendErrorCode = BackendErrorCode.ChangePwd_New_Password_Missing;
                        } else if (exChangepwdCode.equalsIgnoreCase("password:4")) {
                            backendErrorCode = BackendErrorCode.ChangePwd_Old_Password_Invalid;
                        } else if (exChangepwdCode.equalsIgnoreCase("password:3")) {
                            backendErrorCode = BackendErrorCode.ChangePwd_New_Password_TooShort;
                        }
                    }
                }
            }
        }

        return backendErrorCode;
    }
}
