/*
 * Collects the string pieces that request code joins into cloud service addresses: a scheme, a
 * host name, API path prefixes, action names, rendering flags and parameter names. The class
 * builds no request itself. GO_URL is read from a system property once, when the class is
 * initialised, and the two pogo_API_ fields are plain mutable strings that any code can change.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper;

/**
 * Constants used for composing cloud service requests.
 *
 */
public class CloudRequestURIs {

    /**
     * Ends with both slashes, so a bare host such as NERO_SERVICE_RELEASE can be appended directly
     * to form an absolute address.
     */
    public static final String SCHEME_HTTPS = "https://";
    //Constants for appending to the path before requests for supported formats
    public static final String PATH_GET_USER_API = "/api/v1/user";
    /**
     * Unlike the PATH_ constants, this has no leading slash and only a trailing one, so it fits
     * after a path that already ends in a slash.
     */
    public static final String FORMAT_JSON = "json/";
    public static final String PATH_SVC_API = "/svc/api/";
    public static final String PATH_SVC_FILES = "/svc/files/";
    /**
     * A bare host name with no scheme and no path; SCHEME_HTTPS has to be put in front of it.
     */
    public static final String NERO_SERVICE_RELEASE = "services.my.cloud-vault.example";
    /**
     * Both NCS paths end in a slash, so a following segment can be appended as is, whereas
     * PATH_GET_USER_API has no trailing slash.
     */
    public static final String PATH_NCS_AUTH_API = "/api/v1/auth/ncs/";
    public static final String PATH_NCS_SUBSCRIPTIONS_POGO = "/api/v1/subscriptions/pogoplug/";

    //Constants for appending to the path before requests
    public static final String ACTION_CREATE_FILE = "createFile";
    /**
     * These are literal strings, so changing their spelling or case changes exactly what is sent.
     */
    public static final String ACTION_MOVE_FILE = "moveFile";
    public static final String ACTION_REMOVE_FILE = "removeFile";
    public static final String ACTION_LIST_FILES = "listFiles";
    public static final String ACTION_SEARCH_FILES = "searchFiles";
    public static final String ACTION_LIST_SERVICES = "listServices";
    public static final String ACTION_LIST_DEVICES = "listDevices";
    public static final String ACTION_SEND_SHARE = "sendShare";
    public static final String ACTION_ENABLE_SHARE = "enableShare";
    public static final String ACTION_DISABLE_SHARE = "disableShare";
    public static final String ACTION_LIST_SHARES = "listShares";
    public static final String ACTION_GET_USER = "getUSer";
    public static final String ACTION_AUTHORIZE = "authorize";
    public static final String ACTION_REVOKE = "revoke";
    public static final String ACTION_REGISTER = "register";
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_LOGOUT = "logout";
    public static final String ACTION_GET_FILE = "getFile";
    public static final String ACTION_PASSWORDCHANGE = "passwordchange";
    public static final String ACTION_PASSWORDRENEW = "passwordrenew";

    //Constants for flags
    public static final String FLAG_THUMBNAIL = "tn";
    public static final String FLAG_STREAM = "st";
    public static final String FLAG_PREVIEW = "pv";
    public static final String FLAG_DOWNLOAD = "dl";

    //Constants for first level parameters
    public static final String PARAM_SERVICEID = "serviceid";
    public static final String PARAM_DEVICEID = "deviceid";

    //Constant for the token parameter
    public static final String PARAM_TOKEN = "valtoken";

    //Constants for parameters needed for requests for various actions
    public static final String PARAM_FILEID = "fileid";
    public static final String PARAM_PARENTID = "parentid";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_FILENAME = "filename";
    public static final String PARAM_DATA = "data";
    public static final String PARAM_FILESIZE = "fsize";
    public static final String PARAM_MTIME = "mtime";
    public static final String PARAM_FILTERCRIT = "filtercrit";
    public static final String PARAM_SORTCRIT = "sortcrit";
    public static final String PARAM_OFFSET = "offset";
    public static final String PARAM_MAXCOUNT = "maxcount";
    public static final String PARAM_SHOWHIDDEN = "showhidden";
    public static final String PARAM_RECURSE = "recurse";
    public static final String PARAM_SEARCHCRIT = "searchcrit";
    public static final String PARAM_EMAILS = "emails";
    public static final String PARAM_PERMISSIONS = "permissions";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_PASSWORDOLD = "passwordold";
    public static final String PARAM_PASSWORDNEW = "passwordnew";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_CLIENT_ID = "client_id";
    public static final String PARAM_CLIENT_SECRET = "client_secret";
    public static final String PARAM_CLIENT_GRANT_TYPE = "grant_type";
    public static final String PARAM_CLIENT_NAME = "client_name";
    public static final String PARAM_ACCEPTTOS = "accept_tos";
    public static final String PARAM_AFFILIATEID = "affiliate_id";
    public static final String PARAM_AFFILIATETTL = "affiliate_ttl";
    public static final String PARAM_COUNTRY = "country";

    /**
     * Unlike the lowercase parameter names, this is spelled as the standard HTTP Authorization
     * header name.
     */
    public static final String PARAM_AUTHORIZATION = "Authorization";
    /**
     * Not final: the value comes from the cloud.web.url system property when the class is
     * initialised, falls back to the built-in web client address, and any code can reassign it
     * later.
     */
    public static String GO_URL =  System.getProperty("cloud.web.url", "https://my.cloud-vault.example/r/webclient") ;

    /**
     * Mutable and initialised empty, so these carry a value only after other code assigns one.
     */
    public static String pogo_API_Device_Url = "";
    public static String pogo_API_File_Url = "";

    /**
     * Returns a fixed literal that equals SCHEME_HTTPS followed by NERO_SERVICE_RELEASE but does
     * not use those constants, so editing either constant leaves this result unchanged.
     */
    public static String getNCSAPIUrl() {
        return "https://services.my.cloud-vault.example";
    }
}
