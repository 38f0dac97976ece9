package com.obtazo.android.cloudapis.exception;

/**
 * Error codes carried by BackendException next to a BackendErrorType. The type says where a
 * failure came from and the code says what went wrong. For Retrofit failures, an unparsable body
 * gives Json_Conversion_Error, and an HTTP error with no response gives Null_Response. A network
 * error gives Cancel when its message is exactly "CANCEL", Service_In_Maintenance for status 503,
 * No_Such_File for status 804, and Backend otherwise. Backend is also the fallback for failure
 * bodies with no finer mapping. Constants are matched by name in switches across the module, so
 * renaming one breaks those references. Reordering changes ordinal() values for anything that
 * relies on them.
 */
public enum BackendErrorCode
{
    /************* Network / Backend error codes **************/
  
    // Generic backend error
    Backend,
    
    // Token error
    UnAuthorized,
      
    // Service in maintenance
    Service_In_Maintenance,
    
    // Out of Space
    Out_Of_Space,

    //cancel error
    Cancel,
    /************* Register error **************************/

    // Register nick name not given
    Register_Nickname_Not_Given,

    // Register email not given
    Register_Email_Not_Given,

    // Register country not given
    Register_Country_Not_Given,

    // Register secure code not given
    Register_Security_Code_Not_Given,

    // Register new password not given
    Register_New_Password_Not_Given,

    // Register checksum not given
    Register_Checksum_Not_Given,

    // Register account active failed
    Register_Account_Active_Failed,

    // Register email already exist
    Register_Email_Exist,

    // Register invalid password
    Register_Invalid_Password,

    /************** Authorize error ****************************/

    // Authorize (Login) account not actived
    Authorize_Account_Not_Actived,

    // Authorize (Login) email and password not match
    Authorize_Email_Password_Not_Match,

    // Authorize (Login) term of use changed
    Authorize_Terms_Of_Use_Changed,
    
    // Authorize (Login) user not found
    Authorize_User_Not_Found,

    // authorize code data field invalid
    Authorize_Provided_Code_Invalid,

    // authorize request header field client id missing
    Authorize_Client_ID_Missing,

    // authorize request header field client secret missing
    Authorize_Client_Secret_Missing,

    // authorize request header field client name missing
    Authorize_Client_Name_Missing,

    // authorize request data field email missing
    Authorize_Email_Is_Missing,

    // authorize request data field password missing
    Authorize_Grant_Password_Missing,

    // authorize request data field code missing
    Authorize_Grant_Code_Missing,

    // authorize request data field grant type missing
    Authorize_Grant_Type_Missing,

    // authorize request data field grant type invalid
    Authorize_Grant_Type_Invalid,

    // authorize request data field redirect uri missing
    Authorize_Client_Secret_Redirect_URI_Missing,

    // authorize request data field response type invalid
    Authorize_Response_Type_Invalid,

    // authorize request header field client id invalid
    Authorize_Client_ID_Invalid,

    // authorize request header field client secret invalid
    Authorize_Client_Secret_Invalid,

    // authorize request header field redirect uri invalid
    Authorize_Redirect_URI_Invalid,

    /************** Change Password error ********************/

    // Change Pwd old password field missing
    ChangePwd_Old_Password_Missing,

    // Change Pwd old password invalid
    ChangePwd_Old_Password_Invalid,

    // Change Pwd new password field missing
    ChangePwd_New_Password_Missing,

    // Change Pwd new password invalid
    ChangePwd_New_Password_Invalid,

    // Change pwd new password not long enough
    ChangePwd_New_Password_TooShort,

    /************* Renew (Forgot) Password error ***************/

    // Forgot password field email missing
    RenewPwd_Email_Missing,

    // Forgot password field user not found
    RenewPwd_User_Not_Found,

    // Forgot password field password email interval to short
    RenewPwd_Interval_Too_Short,

    /********************* Cloud common error *****************/
    // Parameter error
    Parameter_Error,
    
    // cloud sync no such file error
    No_Such_File,

    // cloud sync file exist error
    File_Exists,

    // cloud collection not found error
    Collection_Not_Found,
    /***** Local error send by calling API functions **********/
    
    // No Network
    Network_Unavailable,
    
    // Unexpected exception
    Unexpected,

    // Local json conversion error.
    Json_Conversion_Error,

    // File not found 
    FileIO_File_Not_Found,
    
    // Download not save the file
    FileIO_Download_Save_File,

    // write to file issue
    FileIO_Write_File,

    // in current status, the context is not valid to execute the function.
    Invalid_Context,

    // the Response is null
    Null_Response,

    /********************* errors when get vendor information ********************/
    VendorInfo_No_Such_Field,

    VendorInfo_Illegal_Argument,

    VendorInfo_Illegal_Access,

    VendorInfo_Class_Not_Found
}
