/*
 * Defines the integer error codes used across the app and groups them by their hundreds digit into
 * an ErrorCategory: 0 Normal, 1 Local, 2 Server, 3 Internal, 4 Network and 5 Vendor.
 * getErrorCategory divides a code by 100 and resolves the quotient through
 * ErrorCategory.getContentType, which falls back to Normal when no category has that index.
 * getOutofStorageCode picks the out-of-space code that matches a storage type. The codes are
 * compile-time constants and hold no state.
 */
package com.obtazo.android.biu.common.exception;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;

import java.io.Serializable;

public class ErrorCode {
    public static final int ERROR_OK = 0;

    /**
     * 99 divides to quotient 0, so getErrorCategory reports ERROR_UNKNOWN as Normal rather than
     * Internal.
     */
    public static final int ERROR_UNKNOWN = 99;
    public static final int ERROR_RETRY_FAILED = 202;
    public static final int ERROR_NOT_AUTHORIZED = 204;
    public static final int ERROR_SERVER_IN_MAINTENANCE = 207;
    public static final int ERROR_SERVER_NOSUCHFILE = 271;

    public static final int ERROR_LOW_BATTERY = 101;
    public static final int ERROR_SDCARD_NOTAVAILABLE = 102;
    public static final int ERROR_NOT_LOGIN = 103;
    public static final int ERROR_PC_NOTCONNECT = 104;
    public static final int ERROR_NO_SOURCE = 105;
    public static final int ERROR_USER_CANCEL = 106;
    public static final int ERROR_CANCELLED = 107;
    public static final int ERROR_CLOUD_OUTOFSPACE = 108;
    public static final int ERROR_SDCARD_OUTOFSPACE = 109;
    public static final int ERROR_PC_OUTOFSPACE = 110;

    public static final int ERROR_ENCRYPTION = 301;
    public static final int ERROR_JSON = 302;
    public static final int ERROR_FILEIO = 303;
    public static final int ERROR_DATABASE = 304;
    public static final int ERROR_ARGUMENT_ERROR = 305;
    public static final int ERROR_SYSTEM_API = 307;
    public static final int ERROR_SECURITY = 308;
    public static final int ERROR_ILLEGAL_STATE = 309;
    public static final int ERROR_LOCAL_FILE_NOT_EXIST = 310;

    public static final int ERROR_LOGIN_PWDMISSING = 231;
    public static final int ERROR_LOGIN_INVATIVED = 232;
    public static final int ERROR_LOGIN_EMAILPWDDISMATCHED = 233;
    public static final int ERROR_LOGIN_ACCEPTNEWTOS = 234;
    public static final int ERROR_LOGIN_EMAILMISSING = 235;
    public static final int ERROR_LOGIN_USERNOTFOUND = 236;

    public static final int ERROR_REGISTER_NICKNAMEMISSING = 221;
    public static final int ERROR_REGISTER_PWDMISSING = 222;
    public static final int ERROR_REGISTER_EMAILMISSING = 223;
    public static final int ERROR_REGISTER_COUNTRYMISSING = 224;
    public static final int ERROR_REGISTER_SECURITYCODEMISSING = 225;
    public static final int ERROR_REGISTER_CHECKSUMMISSING = 226;
    public static final int ERROR_REGISTER_ACTIVEFAILED = 227;
    public static final int ERROR_REGISTER_DUPLICATEDEMAIL = 228;
    public static final int ERROR_REGISTER_PWDINVALID = 229;
    public static final int ERROR_ACCEPTTOS_EMAILNOTFOUND = 241;
    public static final int ERROR_RENEWPWD_EMAILMISSING = 261;

    public static final int ERROR_RENEWPWD_USERNOTFOUND = 262;
    public static final int ERROR_RENEWPWD_NOTENOUGHTIME = 263;

    public static final int ERROR_CHANGEPWD_OLDPWDMISSING = 251;
    public static final int ERORR_CHANGEPWD_OLDPWDINVALID = 252;
    public static final int ERROR_CHANGEPWD_NEWPWDMISSING = 253;
    public static final int ERROR_CHANGEPWD_NEWPWDTOOSHORT = 254;
    public static final int ERROR_CHANGEPWD_NEWPWDINVALID = 255;

    /**
     * Codes 600 to 606 give quotient 6, and no ErrorCategory has index 6, so their category
     * resolves to Normal.
     */
    public static final int ERROR_BROWSER_NO_SHARE_APP = 600;
    public static final int ERROR_BROWSER_CAN_NOT_OPEN = 601;
    public static final int ERROR_BROWSER_IMAGE_IO_ERROR = 602;
    public static final int ERROR_BROWSER_IMAGE_DECODING_ERROR = 603;
    public static final int ERROR_BROWSER_IMAGE_NETWORK_DENIED = 604;
    public static final int ERROR_BROWSER_IMAGE_OUT_OF_MEMORY = 605;
    public static final int ERROR_BROWSER_IMAGE_UNKNOWN = 606;

    public static final int ERROR_VENDOR_INFO = 500;

    public static final int ERROR_NETWORK_NOINTERNET_CLOUD = 401;
    public static final int ERROR_NETWORK_NOWIFI_CLOUD = 403;
    public static final int ERROR_NETWORK_NOWIFI_PC = 404;
    public static final int ERROR_NETWORK_NODATACONNECTION_CLOUD = 405;
    public static final int ERROR_NETWORK_FAILED_CLOUD = 407;
    public static final int ERROR_NETWORK_FAILED_PC = 408;

    /**
     * 121 and 122 fall in the 1xx range, so their category is Local, the same as the device-side
     * codes above.
     */
    public static final int WIFI_NOT_IN_THE_SAME_GATEWAY = 121;
    public static final int WIFI_SCAN_FAILED = 122;

    /**
     * Error category, derived from the hundreds digit of an error code.
     */
    public enum ErrorCategory implements Serializable {
        /**
         * Each index equals the hundreds digit of the codes it covers. Indices must stay unique
         * because getContentType(int) returns the first constant whose index matches.
         */
        Normal("Normal", 0), Local("Local", 1), Server("Server", 2), Internal("Internal", 3),
        Network("Network", 4), Vendor("Vendor", 5);

        private String mDescription;
        private int mIndex;

        /**
         * add description to error category
         * 
         * @param description the description of category
         * @param index the index of category
         */
        ErrorCategory(String description, int index) {
            mDescription = description;
            mIndex = index;
        }

        /**
         * get category description
         * 
         * @return description
         */
        public String getDescription() {
            return mDescription;
        }

        /**
         * get category index
         * 
         * @return category index
         */
        public int getIndex() {
            return mIndex;
        }

        /**
         * from category index to ErrorCategory enum
         * 
         * @param category the category
         * @return Normal if not found
         */
        public static ErrorCategory getContentType(int category) {
            // Linear scan over the constants. An index outside 0 to 5 returns Normal, for example
            // 6 from a browser code or -1 from a negative code such as -150, since Java integer
            // division truncates toward zero.
            ErrorCategory[] types = values();
            for (int i = 0; i < types.length; i++) {
                if (types[i].getIndex() == category) {
                    return types[i];
                }
            }

            return Normal;
        }

        /**
         * from category description to ErrorCategory enum
         * 
         * @param description the description
         * @return Normal if not found
         */
        public static ErrorCategory getContentType(String description) {
            // A null description skips the scan and yields Normal. Matching ignores case, so
            // "server" and "SERVER" both give Server.
            if (null != description) {
                ErrorCategory[] types = values();
                for (int i = 0; i < types.length; i++) {
                    if (types[i].getDescription().equalsIgnoreCase(description)) {
                        return types[i];
                    }
                }
            }

            return Normal;
        }
    }

    /**
     * Get error code according storage type
     * 
     * @param storageType storage type
     * @return error code
     */
    public static int getOutofStorageCode(StorageType storageType) {
        // Switching on a null storageType throws NullPointerException. Any storage type other than
        // the three listed falls through to ERROR_UNKNOWN.
        switch (storageType) {
        case SDCARD:
            return ErrorCode.ERROR_SDCARD_OUTOFSPACE;
        case PC:
            return ErrorCode.ERROR_PC_OUTOFSPACE;
        case CLOUD_POGO:
            return ErrorCode.ERROR_CLOUD_OUTOFSPACE;
        }
        return ErrorCode.ERROR_UNKNOWN;
    }

    public static ErrorCategory getErrorCategory(int errorCode) {
        // Integer division drops the last two digits: 303 gives 3 (Internal), 407 gives 4
        // (Network) and 271 gives 2 (Server).
        return ErrorCategory.getContentType(errorCode / 100);
    }
}
