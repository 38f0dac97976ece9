/*
 * Maps a failed authorization response to a BackendErrorCode by reading its details, which come in
 * one of two shapes. When the details hold a non-empty list of exception details, the first
 * entry's code selects one of five login results. Otherwise the top-level details code selects one
 * of the client, grant, email and redirect parameter results. Matching ignores case, and the
 * status code and message are never read. Any absent, empty or unrecognised code leaves the
 * Unexpected default.
 */
package com.obtazo.android.cloudapis.model.ncsauth;

import android.text.TextUtils;

import com.obtazo.android.cloudapis.exception.BackendErrorCode;
import com.obtazo.android.cloudapis.model.base.BackendFailure;

import java.util.List;

/**
 * Authorize has a special error format
 */
public class AuthorizeFailure extends BackendFailure{
    @Override
    public BackendErrorCode getBackendErrorCode() {
        // The fallback here is Unexpected rather than Backend. A response with no details at all
        // also returns Unexpected.
        BackendErrorCode backendErrorCode = BackendErrorCode.Unexpected;

        Details details = getDetails();
        if (details != null) {
            List<Exception_detail> exception_details = details.getException_details();
            // A non-empty exception list takes priority. Once it is present, the top-level details
            // code is never read, even if it would have matched one of the parameter codes.
            if (exception_details != null && exception_details.size() > 0) {
                // only the first exception detail is evaluated
                String detailCode = exception_details.get(0).getCode();
                // Codes are compared with equalsIgnoreCase, so LOGIN:7 and login:7 both give
                // Authorize_User_Not_Found. A first-entry code outside the five listed keeps
                // Unexpected.
                if (!TextUtils.isEmpty(detailCode)) {
                    if (detailCode.equalsIgnoreCase("login:3")) {
                        backendErrorCode = BackendErrorCode.Authorize_Account_Not_Actived;
                    } else if (detailCode.equalsIgnoreCase("login:4")) {
                        backendErrorCode = BackendErrorCode.Authorize_Email_Password_Not_Match;
                    } else if (detailCode.equalsIgnoreCase("login:6")) {
                        backendErrorCode = BackendErrorCode.Authorize_Terms_Of_Use_Changed;
                    } else if (detailCode.equalsIgnoreCase("login:7")) {
                        backendErrorCode = BackendErrorCode.Authorize_User_Not_Found;
                    } else if (detailCode.equalsIgnoreCase("login:8")) {
                        backendErrorCode = BackendErrorCode.Authorize_Provided_Code_Invalid;
                    }
                }
            } else {
                // Other general error with message.
                String detailCode = details.getCode();
                // This branch runs only when the exception list is null or empty. The top-level
                // code is then tested in order against thirteen parameter codes and the first
                // match wins. For example, GRANT_TYPE:INVALID yields Authorize_Grant_Type_Invalid.
                if (!TextUtils.isEmpty(detailCode)) {
                    if (detailCode.equalsIgnoreCase("client_id:missing")) {
                        backendErrorCode = BackendErrorCode.Authorize_Client_ID_Missing;
                    } else if (detailCode.equalsIgnoreCase("client_secret:missing")) {
                        backendErrorCode = BackendErrorCode.Authorize_Client_Secret_Missing;
                    }
                    else if (detailCode.equalsIgnoreCase("client_name:missing")) {
                        backendErrorCode = BackendErrorCode.Authorize_Client_Name_Missing;
                    }
                    else if (detailCode.equalsIgnoreCase("email:missing")) {
                        backendErrorCode = BackendErrorCode.Authorize_Email_Is_Missing;
                    }
                    else if (detailCode.equalsIgnoreCase("password:missing")) {
                        backendErrorCode = BackendErrorCode.Authorize_Grant_Password_Missing;
                    }
                    else if (detailCode.equalsIgnoreCase("code:missing")) {
                        backendErrorCode = BackendErrorCode.Authorize_Grant_Code_Missing;
                    }
                    else if (detailCode.equalsIgnoreCase("grant_type:missing")) {
                        backendErrorCode = BackendErrorCode.Authorize_Grant_Type_Missing;
                    }
                    else if (detailCode.equalsIgnoreCase("grant_type:invalid")) {
                        backendErrorCode = BackendErrorCode.Authorize_Grant_Type_Invalid;
                    }
                    else if (detailCode.equalsIgnoreCase("client_secret_redirect_uri:invalid")) {
                        backendErrorCode = BackendErrorCode.Authorize_Client_Secret_Redirect_URI_Missing;
                    }
                    else if (detailCode.equalsIgnoreCase("response_type:invalid")) {
                        backendErrorCode = BackendErrorCode.Authorize_Response_Type_Invalid;
                    }
                    else if (detailCode.equalsIgnoreCase("redirect_uri:invalid")) {
                        backendErrorCode = BackendErrorCode.Authorize_Redirect_URI_Invalid;
                    }
                    else if (detailCode.equalsIgnoreCase("client_id:invalid")) {
                        backendErrorCode = BackendErrorCode.Authorize_Client_ID_Invalid;
                    }
                    else if (detailCode.equalsIgnoreCase("client_secret:invalid")) {
                        backendErrorCode = BackendErrorCode.Authorize_Client_Secret_Invalid;
                    }
                }
            }
        }
        return backendErrorCode;
    }

}
