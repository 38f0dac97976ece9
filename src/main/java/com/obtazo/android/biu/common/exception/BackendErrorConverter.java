/*
 * Translates a BackendException into the application's integer error codes and wraps them in a
 * BIUException. getErrorCode picks a code from the error type and then lets the specific
 * BackendErrorCode override it. getDetailedCode derives a second code from the exception's cause
 * through DetailedErrorCode, and getException simply combines both results.
 */
package com.obtazo.android.biu.common.exception;

import com.obtazo.android.cloudapis.exception.BackendErrorCode;
import com.obtazo.android.cloudapis.exception.BackendErrorType;
import com.obtazo.android.cloudapis.exception.BackendException;

public class BackendErrorConverter {

	public static BIUException getException(BackendException e) {
		
		int errorCode = getErrorCode( e );
		int detailedErrorCode= getDetailedCode( e );

		// Goes through the two-int constructor, so the description stays empty and a code of 204
		// still removes the current account.
		BIUException biuException = new BIUException(errorCode, detailedErrorCode);

		return biuException;
	}

	public static int getErrorCode( BackendException e )
	{
		
		// A null exception gets 99, the same value that types other than Network and Backend start
		// from.
		if( e == null )
			return 99;
		
		int errorCode = 99;
		
		// The type only sets a starting value that the code switch below overwrites for each
		// listed code: a Network-type error with Register_Email_Exist yields 228, while a
		// Network-type error whose code is not listed keeps 407.
		BackendErrorType type = e.getType();
		
		//set default error code according to error type
		switch( type )
		{
		case Network:
		case Backend:
			errorCode = 407;
			break;
		default:
			errorCode = 99;
			break;
		}
		
		// Codes with no case here leave the type-based value untouched; several codes share a
		// result, such as Register_Account_Active_Failed and Authorize_Account_Not_Actived both
		// giving 227.
		BackendErrorCode code = e.getCode();
		
		switch( code )
		{
		//register related exceptions
		case Register_Nickname_Not_Given:
			errorCode = 221;
			break;
		case Register_New_Password_Not_Given:
		case Register_Checksum_Not_Given:
			errorCode = 222;
			break;
		case Register_Email_Not_Given:
			errorCode = 223;
			break;
		case Register_Country_Not_Given:
			errorCode = 224;
			break;
		case Register_Security_Code_Not_Given:
			errorCode = 225;
			break;
		case Register_Account_Active_Failed:
			errorCode = 227;
			break;
		case Register_Email_Exist:
			errorCode = 228;
			break;
		case Register_Invalid_Password:
			errorCode = 229;
			break;

		//authorize related exceptions
		case Authorize_Account_Not_Actived:
			errorCode = 227;
			break;	
		case Authorize_Email_Password_Not_Match:
			errorCode = 233;
			break;
		case Authorize_User_Not_Found:
			errorCode = 236;
			break;
		case Authorize_Grant_Password_Missing:
			errorCode = 231;
			break;
		case Authorize_Email_Is_Missing:
			errorCode = 235;
			break;
		case Authorize_Client_ID_Missing:
		case Authorize_Client_Secret_Missing:
		case Authorize_Client_Name_Missing:
		case Authorize_Terms_Of_Use_Changed:
		case Authorize_Grant_Code_Missing:
		case Authorize_Grant_Type_Missing:
		case Authorize_Grant_Type_Invalid:
		case Authorize_Client_Secret_Redirect_URI_Missing:
		case Authorize_Response_Type_Invalid:
		case Authorize_Client_ID_Invalid:
		case Authorize_Client_Secret_Invalid:
		case Authorize_Redirect_URI_Invalid:
		case Authorize_Provided_Code_Invalid:
			errorCode = 407;
			break;
		
		//changePassword related exceptions
		case ChangePwd_Old_Password_Missing:
			errorCode = 251;
			break;
		case ChangePwd_Old_Password_Invalid:
			errorCode = 252;
			break;
		case ChangePwd_New_Password_Missing:
			errorCode = 253;
			break;
		case ChangePwd_New_Password_Invalid:
		case ChangePwd_New_Password_TooShort:
			errorCode = 255;
			break;
			
		//renew password related exceptions
		case RenewPwd_Email_Missing:
			errorCode = 261;
			break;
		case RenewPwd_User_Not_Found:
			errorCode = 262;
			break;
		case RenewPwd_Interval_Too_Short:
			errorCode = 263;
			break;

		//token related exceptions
		case UnAuthorized:
			// 204 is the value BIUException reacts to by removing the current account, so this
			// case is what turns an unauthorized backend reply into that removal.
			errorCode = 204;
			break;
			
		//file related exceptions
		case No_Such_File:
		case Collection_Not_Found:
			errorCode = 271;
			break;	
		case Out_Of_Space:
			errorCode = 108;
			break;
		case Cancel:
			errorCode = 107;
			break;
		case Backend:
		case Parameter_Error:
		case File_Exists:
		case FileIO_Write_File:
		case FileIO_File_Not_Found:
		case FileIO_Download_Save_File:
			errorCode = 407;
			break;
			
		case Service_In_Maintenance:
			errorCode = 207;
			break;
			
		//wrong format exceptions
		case Json_Conversion_Error:
		case VendorInfo_Class_Not_Found:
		case VendorInfo_Illegal_Access:
		case VendorInfo_Illegal_Argument:
		case VendorInfo_No_Such_Field:
		case Null_Response:
		case Invalid_Context:
		case Unexpected:
			errorCode = 99;
			break;
		case Network_Unavailable:
			errorCode = 407;
			break;

		}

		return errorCode;
	}

	public static int getDetailedCode( BackendException e )
	{
		// 9999 is returned when there is no exception or no cause, matching BIUException's default
		// detailed code.
		int detailedErrorCode = 9999;
		
		if( e == null || e.getCause() == null )
			return detailedErrorCode;

		// Only the cause is inspected, not the BackendException itself; the cause is cast to
		// Exception before DetailedErrorCode maps it.
		detailedErrorCode = DetailedErrorCode.getDetailedErrorCodeFromException( (Exception) e.getCause() );
		
		return detailedErrorCode;
	}
}
