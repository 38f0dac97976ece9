/*
 * Maps a failed password renewal to a BackendErrorCode. The code of the first exception detail is
 * matched without regard to case against three codes, yielding RenewPwd_Email_Missing,
 * RenewPwd_User_Not_Found or RenewPwd_Interval_Too_Short. The top-level details code and the
 * status code are not read. Missing details, an empty list or an unknown code give Unexpected.
 */
package com.obtazo.android.cloudapis.model.ncsauth;

import android.text.TextUtils;

import com.obtazo.android.cloudapis.exception.BackendErrorCode;
import com.obtazo.android.cloudapis.model.base.BackendFailure;

import java.util.List;

public class RenewPasswordFailure extends BackendFailure {
    @Override
    public BackendErrorCode getBackendErrorCode() {
        BackendErrorCode backendErrorCode = BackendErrorCode.Unexpected;

        if (details != null) {
            List<Exception_detail> exception_details = details.getException_details();
            if (exception_details != null && exception_details.size() > 0) {

                // Later entries are ignored. A list whose second entry is user:passwordrenew:1
                // still yields Unexpected when the first entry's code is unknown.
                Exception_detail exception_detail = exception_details.get(0);
                String renewCode = exception_detail.getCode();
                exception_detail.getMessage();

                if (!TextUtils.isEmpty(renewCode)) {
                    if (renewCode.equalsIgnoreCase("invalid:email:String:1")) {
                        backendErrorCode = BackendErrorCode.RenewPwd_Email_Missing;
                    } else if (renewCode.equalsIgnoreCase("user:passwordrenew:1")) {
                        backendErrorCode = BackendErrorCode.RenewPwd_User_Not_Found;
                    } else if (renewCode.equalsIgnoreCase("user:passwordrenew:2")) {
                        backendErrorCode = BackendErrorCode.RenewPwd_Interval_Too_Short;
                    }
                }
            }
        }

        return backendErrorCode;
    }
}
