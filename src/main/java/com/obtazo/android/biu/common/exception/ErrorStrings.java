/*
 * Turns error codes into user-facing messages read from the string resources of the given Android
 * Context. The BIUException overload and the plain-code overload both funnel into
 * getErrorString(Context, int, int). That method first replaces the generic network-failure codes
 * with a more specific code based on current connectivity, then picks a resource in one switch,
 * and finally appends the detailed code in parentheses for a fixed set of generic failures. Many
 * codes share the error_unexpected text, so that suffix is the only visible difference between
 * them. A null Context gives an empty string in every overload.
 */
package com.obtazo.android.biu.common.exception;

import android.content.Context;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.networkmonitor.NetworkMonitor;
import com.obtazo.android.cloudapis.exception.BackendException;

public class ErrorStrings {

	
	/**
	 * Both arguments are checked because the code pair is read from the exception. Either one
	 * being null gives an empty string, not the unexpected-error message.
	 */
	public static String getErrorString(Context context, BIUException exception) {
		if (null == context || null == exception) {
			return "";
		} else {
			return getErrorString(context, exception.getErrorCode(), exception.getDetailedErrorCode());
		}
	}
	
	public static String getErrorString(Context context, int errorCode) {
		if (null == context) {
			return "";
		}
		// The detail passed on is 9999, so codes that append a detail show it. For example,
		// ERROR_JSON yields the error_unexpected text followed by " (9999)".
		return getErrorString(context, errorCode, 9999);
	}
	
	public static String getErrorString(Context context, int errorCode, int detailErrorCode) {
		if (null == context) {
			return "";
		}
		
		// The two checks run in this order on the possibly replaced value. The cloud recheck only
		// returns 401 or 407, and neither equals 408, so at most one recheck applies.
		if (errorCode == ErrorCode.ERROR_NETWORK_FAILED_CLOUD) {
			// If there is no usable connection, 407 becomes ERROR_NETWORK_NOINTERNET_CLOUD and the
			// message carries no detailed code. Otherwise 407 is kept and the detail is shown.
			errorCode = recheckNetworkFailedCode_CLOUD(context);
		}
		if (errorCode == ErrorCode.ERROR_NETWORK_FAILED_PC) {
			errorCode = recheckNetworkFailedCode_PC(context);
		}
		
		String fullString = context.getResources().getString(R.string.error_unexpected);
		switch (errorCode) {
		case ErrorCode.ERROR_SDCARD_OUTOFSPACE:
			String sdcardStrngString = context.getResources().getString(R.string.local_storage);
			// The resource text is used as a format string, and String.format fills it with the
			// local_storage text. The storage name therefore also comes from resources.
			fullString = context.getResources().getString(R.string.sdcard_no_enough_space);
			fullString = String.format(fullString, sdcardStrngString);
			break;
		case ErrorCode.ERROR_CLOUD_OUTOFSPACE:
			fullString = context.getResources().getString(R.string.error_cloud_outofstorage);
			break;
		case ErrorCode.ERROR_PC_OUTOFSPACE:
			fullString = context.getResources().getString(R.string.error_pc_outofstorage);
			break;
		case ErrorCode.ERROR_ARGUMENT_ERROR:
			fullString = context.getResources().getString(R.string.error_unexpected);
			break;
		case ErrorCode.ERROR_SYSTEM_API:
			fullString = context.getResources().getString(R.string.error_unexpected);
			break;
		// A missing old password and an invalid one share one message. Several bad-new-password
		// codes below likewise share error_changePwd_newPwdInvalid.
		case ErrorCode.ERORR_CHANGEPWD_OLDPWDINVALID:
		case ErrorCode.ERROR_CHANGEPWD_OLDPWDMISSING:
			fullString = context.getResources().getString(R.string.error_invalidOldPwd);
			break;
		case ErrorCode.ERROR_CHANGEPWD_NEWPWDMISSING:
			fullString = context.getResources().getString(R.string.error_changePwd_newPwdMissing);
			break;
		case ErrorCode.ERROR_CHANGEPWD_NEWPWDINVALID:
		case ErrorCode.ERROR_CHANGEPWD_NEWPWDTOOSHORT:
		case ErrorCode.ERROR_REGISTER_PWDINVALID:
			fullString = context.getResources().getString(R.string.error_changePwd_newPwdInvalid);
			break;
		case ErrorCode.ERROR_ACCEPTTOS_EMAILNOTFOUND:
			fullString = context.getResources().getString(R.string.error_acceptTOS_emailNotFound);
			break;
		case ErrorCode.ERROR_REGISTER_ACTIVEFAILED:
			fullString = context.getResources().getString(R.string.error_login_inactived);
			break;
		case ErrorCode.ERROR_LOGIN_ACCEPTNEWTOS:
			fullString = context.getResources().getString(R.string.error_login_acceptNewTOS);
			break;
		case ErrorCode.ERROR_LOGIN_EMAILMISSING:
		case ErrorCode.ERROR_REGISTER_EMAILMISSING:
			fullString = context.getResources().getString(R.string.error_register_emailMissing);
			break;
		case ErrorCode.ERROR_LOGIN_EMAILPWDDISMATCHED:
			fullString = context.getResources().getString(R.string.error_login_emailPwdDismatched);
			break;
		case ErrorCode.ERROR_LOGIN_PWDMISSING:
			fullString = context.getResources().getString(R.string.error_login_pwdMissing);
			break;
		case ErrorCode.ERROR_LOGIN_USERNOTFOUND:
			// The user-not-found codes for login and for password renewal both reuse the
			// accept-TOS email-not-found text.
			fullString = context.getResources().getString(R.string.error_acceptTOS_emailNotFound);
			break;
		case ErrorCode.ERROR_REGISTER_COUNTRYMISSING:
			fullString = context.getResources().getString(R.string.error_register_countryMissing);
			break;
		case ErrorCode.ERROR_REGISTER_PWDMISSING:
			fullString = context.getResources().getString(R.string.error_register_pwdMissing);
			break;
		case ErrorCode.ERROR_REGISTER_SECURITYCODEMISSING:
			fullString = context.getResources().getString(R.string.error_register_securityCodeMissing);
			break;
		case ErrorCode.ERROR_REGISTER_NICKNAMEMISSING:
			fullString = context.getResources().getString(R.string.error_register_nicknameMisssing);
			break;
		case ErrorCode.ERROR_REGISTER_CHECKSUMMISSING:
			fullString = context.getResources().getString(R.string.error_register_checksumMissing);
			break;
		case ErrorCode.ERROR_REGISTER_DUPLICATEDEMAIL:
			fullString = context.getResources().getString(R.string.error_register_duplicateEmail);
			break;
		case ErrorCode.ERROR_RENEWPWD_NOTENOUGHTIME:
			fullString = context.getResources().getString(R.string.error_short_interval);
			break;
		case ErrorCode.ERROR_RETRY_FAILED:
			fullString = context.getResources().getString(R.string.error_unexpected);
			break;
		case ErrorCode.ERROR_DATABASE:
			fullString = context.getResources().getString(R.string.error_unexpected);
			break;
		case ErrorCode.ERROR_FILEIO:
			fullString = context.getResources().getString(R.string.error_unexpected);
			break;
		case ErrorCode.ERROR_JSON:
			fullString = context.getResources().getString(R.string.error_unexpected);
			break;
		case ErrorCode.ERROR_ENCRYPTION:
			fullString = context.getResources().getString(R.string.error_unexpected);
			break;
		case ErrorCode.ERROR_LOW_BATTERY:
			fullString = context.getResources().getString(R.string.battery_is_low);
			break;
		case ErrorCode.ERROR_NETWORK_NODATACONNECTION_CLOUD:
			fullString = context.getResources().getString(R.string.error_unexpected);
			break;
		case ErrorCode.ERROR_NETWORK_NOWIFI_PC:
			fullString = context.getResources().getString(R.string.error_connect_pc);
			break;
		case ErrorCode.ERROR_NETWORK_NOINTERNET_CLOUD:
		case ErrorCode.ERROR_NETWORK_NOWIFI_CLOUD:
			fullString = context.getResources().getString(R.string.connect_failed);
			break;
		case ErrorCode.ERROR_NETWORK_FAILED_CLOUD:
			// Reached only after the cloud recheck found a connection, and the detailed code is
			// appended. For example, detail 12310 gives the connect_failed text plus " (12310)".
			fullString = context.getResources().getString(R.string.connect_failed) + " ("+ String.valueOf(detailErrorCode) +")";
			break;
		case ErrorCode.ERROR_BROWSER_CAN_NOT_OPEN:
			fullString = context.getResources().getString(R.string.error_can_not_open);
			break;
		case ErrorCode.ERROR_BROWSER_IMAGE_DECODING_ERROR:
		case ErrorCode.ERROR_BROWSER_IMAGE_IO_ERROR:
		case ErrorCode.ERROR_BROWSER_IMAGE_NETWORK_DENIED:
		case ErrorCode.ERROR_BROWSER_IMAGE_OUT_OF_MEMORY:
		case ErrorCode.ERROR_BROWSER_IMAGE_UNKNOWN:
			fullString = context.getResources().getString(R.string.error_unexpected);
			break;
		case ErrorCode.ERROR_BROWSER_NO_SHARE_APP:
			fullString = context.getResources().getString(R.string.error_share_no_app);
			break;
		case ErrorCode.ERROR_NETWORK_FAILED_PC:
			// Reached only while Wi-Fi is connected, because otherwise the PC recheck turns 408
			// into 404. The detailed code is appended in the same way.
			fullString = context.getResources().getString(R.string.error_connect_pc) + " ("+ String.valueOf(detailErrorCode) +")";
			break;
		case ErrorCode.ERROR_PC_NOTCONNECT:
			fullString = context.getResources().getString(R.string.pc_need_login);
			break;
		case ErrorCode.ERROR_NOT_AUTHORIZED:
			fullString = context.getResources().getString(R.string.cloud_need_login);
			break;
		case ErrorCode.ERROR_NOT_LOGIN:
			fullString = context.getResources().getString(R.string.cloud_need_login);
			break;
		case ErrorCode.ERROR_LOCAL_FILE_NOT_EXIST:
		case ErrorCode.ERROR_ILLEGAL_STATE:
			fullString = context.getResources().getString(R.string.error_unexpected);
			break;
		case ErrorCode.ERROR_LOGIN_INVATIVED:
			fullString = context.getResources().getString(R.string.error_unexpected);
			break;
		case ErrorCode.ERROR_NO_SOURCE:
			fullString = context.getResources().getString(R.string.error_code_no_source);
			break;
		// ERROR_OK maps to the unexpected-error text, not to an empty string.
		case ErrorCode.ERROR_OK:
			fullString = context.getResources().getString(R.string.error_unexpected);
			break;
		case ErrorCode.ERROR_RENEWPWD_EMAILMISSING:
			fullString = context.getResources().getString(R.string.error_register_emailMissing);
			break;
		case ErrorCode.ERROR_RENEWPWD_USERNOTFOUND:
			fullString = context.getResources().getString(R.string.error_acceptTOS_emailNotFound);
			break;
		case ErrorCode.ERROR_SECURITY:
			fullString = context.getResources().getString(R.string.error_unexpected);
			break;
		case ErrorCode.ERROR_SERVER_IN_MAINTENANCE:
			fullString = context.getResources().getString(R.string.server_in_maintenance);
			break;

		case ErrorCode.ERROR_SDCARD_NOTAVAILABLE:
			fullString = context.getResources().getString(R.string.sdcard_not_exist);
			break;
		case ErrorCode.ERROR_USER_CANCEL:
			fullString = context.getResources().getString(R.string.halting);
			break;
		case ErrorCode.ERROR_CANCELLED:
			fullString = context.getResources().getString(R.string.cancel);
			break;
			
		case ErrorCode.ERROR_SERVER_NOSUCHFILE:
			fullString = context.getResources().getString(R.string.file_not_exist);
			break;
		case ErrorCode.ERROR_VENDOR_INFO:
			fullString = context.getResources().getString(R.string.error_unexpected);
			break;
		case ErrorCode.ERROR_UNKNOWN:
			fullString = context.getResources().getString(R.string.error_unexpected);
			break;
		case ErrorCode.WIFI_NOT_IN_THE_SAME_GATEWAY:
			fullString = context.getResources().getString(R.string.error_not_same_gateway);
			break;
		case ErrorCode.WIFI_SCAN_FAILED:
			fullString = context.getResources().getString(R.string.error_encode);
			break;

		default:
			// Codes not listed in the switch return here directly, so they never receive the
			// detailed-code suffix even though their text matches ERROR_UNKNOWN.
			return context.getResources().getString(R.string.error_unexpected);
		}
		
		// Generic failures show the detailed code as well
		if (	errorCode == ErrorCode.ERROR_UNKNOWN
				|| errorCode == ErrorCode.ERROR_SYSTEM_API 
				|| errorCode == ErrorCode.ERROR_VENDOR_INFO
				|| errorCode == ErrorCode.ERROR_ENCRYPTION 
				|| errorCode == ErrorCode.ERROR_JSON
				|| errorCode == ErrorCode.ERROR_FILEIO 
				|| errorCode == ErrorCode.ERROR_DATABASE 
				|| errorCode == ErrorCode.ERROR_ARGUMENT_ERROR
			) {
			// For example, ERROR_FILEIO with detail 12310 returns the error_unexpected text
			// followed by " (12310)". Codes outside this set that share the same base text, such
			// as ERROR_SECURITY, get no suffix.
			fullString += " ("+ String.valueOf(detailErrorCode) +")";
		}
		
		
		return fullString;
	}

	/**
	 * Decides whether a cloud failure is really a missing connection. When
	 * NetworkMonitor.isConnectOnlyWifi is true, Wi-Fi must be connected; otherwise general
	 * internet connectivity is checked. Without a connection the code becomes
	 * ERROR_NETWORK_NOINTERNET_CLOUD; otherwise ERROR_NETWORK_FAILED_CLOUD is kept.
	 */
	private static int recheckNetworkFailedCode_CLOUD(Context context) {
		if (NetworkMonitor.isConnectOnlyWifi(context)) {
			if (!NetworkMonitor.isWifiConnected(context)) {
				return ErrorCode.ERROR_NETWORK_NOINTERNET_CLOUD;
			}
		} else {
			if (!NetworkMonitor.isInternetConnected(context)) {
				return ErrorCode.ERROR_NETWORK_NOINTERNET_CLOUD;
			}
		}
		return ErrorCode.ERROR_NETWORK_FAILED_CLOUD;
	}
	
	/**
	 * PC failures are checked against Wi-Fi alone. No Wi-Fi gives ERROR_NETWORK_NOWIFI_PC, which
	 * shows error_connect_pc without a detail suffix; otherwise 408 is kept.
	 */
	private static int recheckNetworkFailedCode_PC(Context context) {
		if (!NetworkMonitor.isWifiConnected(context)) {
			return ErrorCode.ERROR_NETWORK_NOWIFI_PC;
		}
		return ErrorCode.ERROR_NETWORK_FAILED_PC;
	}

    public static String getErrorString(Context context, BackendException e) {
        if (context == null) {
            return "";
        }

        String errorDescription = null;
        return errorDescription;


    }
	
}
