/*
 * Maps a failed registration to a BackendErrorCode using only the top-level details code, compared
 * without regard to case. The numbered register codes report a missing field or a failed account
 * activation. Two further codes report an existing email or an invalid password. The status code,
 * message and exception details are ignored, and an absent, empty or unknown code leaves
 * Unexpected.
 */
package com.obtazo.android.cloudapis.model.ncsauth;

import android.text.TextUtils;

import com.obtazo.android.cloudapis.exception.BackendErrorCode;
import com.obtazo.android.cloudapis.model.base.BackendFailure;

public class RegisterFailure extends BackendFailure {

    @Override
    public BackendErrorCode getBackendErrorCode() {
        BackendErrorCode backendErrorCode = BackendErrorCode.Unexpected;

        if (details != null) {
            String detailCode = details.getCode();
            // The branches are tested in order and the first match wins. For example, REGISTER:5
            // yields Register_Security_Code_Not_Given, while register:2 matches none and stays
            // Unexpected.
            if (!TextUtils.isEmpty(detailCode)) {
                if (detailCode.equalsIgnoreCase("register:1")) {
                    backendErrorCode = BackendErrorCode.Register_Nickname_Not_Given;
                } else if (detailCode.equalsIgnoreCase("register:3")) {
                    backendErrorCode = BackendErrorCode.Register_Email_Not_Given;
                }
                else if (detailCode.equalsIgnoreCase("register:4")) {
                    backendErrorCode = BackendErrorCode.Register_Country_Not_Given;
                }
                else if (detailCode.equalsIgnoreCase("register:5")) {
                    backendErrorCode = BackendErrorCode.Register_Security_Code_Not_Given;
                }
                else if (detailCode.equalsIgnoreCase("register:6")) {
                    backendErrorCode = BackendErrorCode.Register_New_Password_Not_Given;
                }
                else if (detailCode.equalsIgnoreCase("register:7")) {
                    backendErrorCode = BackendErrorCode.Register_Checksum_Not_Given;
                }
                else if (detailCode.equalsIgnoreCase("register:8")) {
                    backendErrorCode = BackendErrorCode.Register_Account_Active_Failed;
                }
                else if (detailCode.equalsIgnoreCase("invalid:email:String:1202")) {
                    backendErrorCode = BackendErrorCode.Register_Email_Exist;
                }
                else if (detailCode.equalsIgnoreCase("password:invalid")) {
                    backendErrorCode = BackendErrorCode.Register_Invalid_Password;
                }
            }
        }
        return backendErrorCode;
    }

}
