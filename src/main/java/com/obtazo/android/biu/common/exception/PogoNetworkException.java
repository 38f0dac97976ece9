/*
 * Turns a failed HTTP exchange with the CLOUD_POGO storage backend into one of the app's integer
 * error codes. The overridden getDetailErrorCodeFromHttpResponseException reads the status code
 * and treats the exception message as a JSON error body. It first tries a parser chosen by the
 * inherited mHttpAction, then the unauthorized check, then a maintenance check for 503, and
 * finally the HB-EXCEPTION lookup, which feeds the shared status-to-code table. Each body parser
 * returns 15000 when nothing matched, so the caller moves on to the next step, and 15035 when the
 * expected JSON cannot be read.
 */
package com.obtazo.android.biu.common.exception;

import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;

import org.apache.http.client.HttpResponseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Error for the CLOUD_POGO backend whose detail code comes from the server's JSON error body as
 * well as the HTTP status.
 */
public class PogoNetworkException extends NetworkException {

    private static final long serialVersionUID = 6137132194890765900L;
    
    private static final String TAG = "PogoNetworkException";

    /**
     * Fixes the storage type to StorageType.CLOUD_POGO, so callers only supply the message and
     * cause.
     */
    public PogoNetworkException(String message, Exception innerException) {
        super(message, StorageType.CLOUD_POGO, innerException);
    }

    /**
     * Returns the first specific code found, trying the steps in a fixed order; 15000 means
     * nothing matched. Unchecked throwables are caught at the outer level rather than propagated,
     * for example a NullPointerException when mHttpAction is null, or a NumberFormatException from
     * the maintenance parser.
     */
    @Override
    protected int getDetailErrorCodeFromHttpResponseException(final HttpResponseException httpException) {
    	    int retCode = 15000;
    	    try
    	    {
	        // A status in 200–299 means the request did not fail, so there is nothing to classify
	        // and the neutral 15000 is returned.
	        int responseCode = httpException.getStatusCode();
	        if (responseCode >= 200 && responseCode <= 299) {
	           Log.d(TAG, "got correct response?");
	           return 15000;
	        }
	    
	        // A 504 is classified by status alone, without reading the body, and maps to 15038
	        // through the table.
	        if (responseCode == 504) {
	            return getErrorCodeFromResponseCode(responseCode);
	        }
	
	        // The exception message is expected to hold the raw JSON body. When it is empty only
	        // the status is mapped: 500 gives 15002 and 413 gives 15014, while a status absent
	        // from the table, such as 404, gives 15000.
	        String jsonString = httpException.getMessage();
	        if (TextUtils.isEmpty(jsonString)) {
	            return getErrorCodeFromResponseCode(responseCode);
	        }
	
	        try {
	            // A message that is not valid JSON throws JSONException here and ends in 15035
	            // below.
	            JSONObject jsonObject = new JSONObject(jsonString);
	
	            // Only the parser for the current action runs, and its result is used only if it
	            // is not 15000; otherwise control falls through to the shared checks. An action
	            // matching none of the four strings goes straight to them.
	            if (mHttpAction.equals("register")) {
	                retCode = getRegisterCode(jsonObject);
	                if (retCode != 15000) {
	                    return retCode;
	                }
	            } else if (mHttpAction.equals("login")) {
	                retCode = getLoginCode(jsonObject);
	                if (retCode != 15000) {
	                    return retCode;
	                }
	            } else if (mHttpAction.equals("passwordchange")) {
	                retCode = getChangePasswordCode(jsonObject);
	                if (retCode != 15000) {
	                    return retCode;
	                }
	            } else if (mHttpAction.equals("passwordrenew")) {
	                retCode = getRenewPasswordCode(jsonObject);
	                if (retCode != 15000) {
	                    return retCode;
	                }
	            }
	
	            // Runs for every action, so a body of {"code":"401","message":"Unauthorized"}
	            // gives 15006 even on a register or login request whose own parser found nothing.
	            retCode = getUnAuthorizedCode(jsonObject);
	            if (retCode != 15000) {
	                return retCode;
	            }
	            // The maintenance parser is consulted only when the HTTP status itself is 503.
	            if (responseCode == 503) {
	                retCode = getServerInMaintenaceCode(jsonObject);
	                if (retCode != 15000) {
	                    return retCode;
	                }
	            }
	            // The HB-EXCEPTION result is returned as is, including 15000 when the body has no
	            // such entry.
	            retCode = getGeneralCode(jsonObject);
	            return retCode;
	        } catch (JSONException ex) {
	            ex.printStackTrace();
	            retCode = 15035;
	            return retCode;
	        }
    	    }
    	    catch(Throwable t)
    	    {
    	        // retCode is still 15000 whenever this catch is reached, because every earlier
    	        // assignment of another value is followed at once by a return.
    	        return retCode;
    	    }
    }

    /**
     * Matches the top-level pair code "401" and message "Unauthorized" exactly and
     * case-sensitively; both keys must be present, otherwise the result is 15000. getString turns
     * a numeric 401 into "401", so either JSON form matches.
     */
    private int getUnAuthorizedCode(JSONObject jsonObject) {
        if (jsonObject == null || !(jsonObject instanceof JSONObject)) {
            return 15000;
        }

        try {
            if (!jsonObject.has("code")
                    || !jsonObject.has("message")) {
                return 15000;
            }
            String codeString = jsonObject.getString("code");
            if (TextUtils.equals(codeString, "401")) {
                String messageString = jsonObject.getString("message");
                if (TextUtils.equals(messageString, "Unauthorized")) {
                    return 15006;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 15035;
        }

        return 15000;
    }

    /**
     * Needs a top-level code equal to 503 and a details.retry_after value; the delay is parsed and
     * logged, but only 15001 is returned. A missing details object or retry_after throws
     * JSONException and gives 15035. A non-numeric code or retry_after throws
     * NumberFormatException, which escapes to the caller's outer catch.
     */
    private int getServerInMaintenaceCode(JSONObject jsonObject) {
        if (jsonObject == null || !(jsonObject instanceof JSONObject)) {
            Log.d(TAG, "json object null or class type error!");
            return 15000;
        }

        try {
            if (!jsonObject.has("code")) {
                return 15000;
            }

            String codeString = jsonObject.getString("code");
            int responseCode = Integer.parseInt(codeString);
            if (responseCode == 503) {
                JSONObject detailsJsonObject = jsonObject.getJSONObject("details");
                // retry_after is read with getString, so a numeric JSON value is turned into text
                // before parseInt.
                String retryAfterString = detailsJsonObject.getString("retry_after");
                Integer retryAfterSeconds = Integer.parseInt(retryAfterString);
                Log.d(TAG, "server in maintance mode, retry after: " + retryAfterSeconds);
                return 15001;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 15035;
        }

        return 15000;
    }

    /**
     * Reads only details.code. The comparison ignores case, so "REGISTER:3" and "register:3" both
     * give 15203. If details is present but is not an object, getJSONObject throws and the result
     * is 15035. An unlisted code such as register:2 falls through to 15000.
     */
    private int getRegisterCode(JSONObject jsonObject) {
        if (jsonObject == null || !(jsonObject instanceof JSONObject)) {
            return 15000;
        }

        try {
            if (jsonObject.has("details")) {
                JSONObject detailsJsonObject = jsonObject
                        .getJSONObject("details");
                if (detailsJsonObject == null || !(detailsJsonObject instanceof JSONObject)
                        || !detailsJsonObject.has("code")) {
                    return 15000;
                }

                String detailsCodeString = detailsJsonObject.getString("code");
                // An empty details.code gives 15000 before any comparison runs.
                if (TextUtils.isEmpty(detailsCodeString)) {
                    return 15000;
                }

                if (detailsCodeString
                        .equalsIgnoreCase("invalid:email:String:1202")) {
                    return 15208;
                } else if (detailsCodeString
                        .equalsIgnoreCase("register:1")) {
                    return 15201;
                } else if (detailsCodeString
                        .equalsIgnoreCase("register:3")) {
                    return 15203;
                } else if (detailsCodeString
                        .equalsIgnoreCase("register:4")) {
                    return 15204;
                } else if (detailsCodeString
                        .equalsIgnoreCase("register:5")) {
                    return 15205;
                } else if (detailsCodeString
                        .equalsIgnoreCase("register:6")) {
                    return 15202;
                } else if (detailsCodeString
                        .equalsIgnoreCase("register:7")) {
                    return 15206;
                } else if (detailsCodeString
                        .equalsIgnoreCase("register:8")) {
                    return 15207;
                } else if (detailsCodeString
                        .equalsIgnoreCase("password:invalid")) {
                    return 15209;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 15035;
        }

        return 15000;
    }

    /**
     * Recognises two shapes. When details has exception_details, only the first element's code is
     * read, so {"details":{"exception_details":[{"code":"login:4"}]}} gives 15103, and a code
     * placed directly under details is then ignored. Otherwise a code directly under details names
     * a missing or invalid request field; for example "grant_type:invalid" gives 15113.
     */
    private int getLoginCode(JSONObject jsonObject) {
        if (jsonObject == null || !(jsonObject instanceof JSONObject)) {
            return 15000;
        }

        try {
            if (jsonObject.has("details")) {
                JSONObject detailsJsonObject = jsonObject
                        .getJSONObject("details");
                if (detailsJsonObject == null || !(detailsJsonObject instanceof JSONObject)) {
                    return 15000;
                }
                if (detailsJsonObject.has("exception_details")) {
                    JSONArray expJsonArray = detailsJsonObject
                            .getJSONArray("exception_details");
                    // An empty exception_details array gives 15000 rather than an error.
                    if (expJsonArray.length() > 0) {
                        JSONObject expJsonObject = expJsonArray.getJSONObject(0);
                        if (expJsonObject.has("code")) {
                            String expMessaString = expJsonObject
                                    .getString("code");
                            if (TextUtils.isEmpty(expMessaString)) {
                                return 15000;
                            }
                            if (expMessaString
                                    .equalsIgnoreCase("login:3")) {
                                return 15106;
                            } else if (expMessaString
                                    .equalsIgnoreCase("login:4")) {
                                return 15103;
                            } else if (expMessaString
                                    .equalsIgnoreCase("login:6")) {
                                return 15104;
                            } else if (expMessaString
                                    .equalsIgnoreCase("login:7")) {
                                return 15107;
                            }
                        }
                    }
                } else if (detailsJsonObject.has("code")) {
                    String expMessaString = detailsJsonObject
                            .getString("code");
                    if (TextUtils.isEmpty(expMessaString)) {
                        return 15000;
                    }

                    if (expMessaString
                            .equalsIgnoreCase("client_id:missing")) {
                        return 15109;
                    } else if (expMessaString
                            .equalsIgnoreCase("client_secret:missing")) {
                        return 15110;
                    } else if (expMessaString
                            .equalsIgnoreCase("client_name:missing")) {
                        return 15111;
                    } else if (expMessaString
                            .equalsIgnoreCase("email:missing")) {
                        return 15108;
                    } else if (expMessaString
                            .equalsIgnoreCase("password:missing")) {
                        return 15101;
                    } else if (expMessaString
                            .equalsIgnoreCase("grant_type:missing")) {
                        return 15112;
                    } else if (expMessaString
                            .equalsIgnoreCase("grant_type:invalid")) {
                        return 15113;
                    } else if (expMessaString
                            .equalsIgnoreCase("client_id:invalid")) {
                        return 15114;
                    } else if (expMessaString
                            .equalsIgnoreCase("client_secret:invalid")) {
                        return 15115;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 15035;
        }

        return 15000;
    }

    /**
     * Uses the opposite precedence to the login parser. A code directly under details is checked
     * first, and only "password:invalid" is recognised there, giving 15305. exception_details is
     * read only when details has no code, and only its first element counts; for example
     * "password:3" gives 15304.
     */
    private int getChangePasswordCode(JSONObject jsonObject) {
        if (jsonObject == null || !(jsonObject instanceof JSONObject)) {
            Log.d(TAG, "json object null or class type error!");
            return 15000;
        }

        try {
            if (jsonObject.has("details")) {
                JSONObject detailsJsonObject = jsonObject
                        .getJSONObject("details");
                if (detailsJsonObject == null || !(detailsJsonObject instanceof JSONObject)) {
                    return 15000;
                }
            
                if(detailsJsonObject.has("code"))
                {
                    String codeString = detailsJsonObject.getString("code");
                    if(codeString.equalsIgnoreCase("password:invalid"))
                    {
                        return 15305;
                    }
                }
                else if (detailsJsonObject.has("exception_details")) {
                    JSONArray expJsonArray = detailsJsonObject
                            .getJSONArray("exception_details");
                    if (expJsonArray.length() > 0) {
                        JSONObject expJsonObject = expJsonArray.getJSONObject(0);
                        if (expJsonObject.has("code")) {
                            String expMessaString = expJsonObject
                                    .getString("code");
                            if (TextUtils.isEmpty(expMessaString)) {
                                return 15000;
                            }
                            if (expMessaString
                                    .equalsIgnoreCase("invalid:passwordold:String:1")) {
                                return 15301;
                            } else if (expMessaString
                                    .equalsIgnoreCase("invalid:passwordold:String:1")) {
                                return 15306;
                            } else if (expMessaString
                                    .equalsIgnoreCase("invalid:passwordnew:String:1")) {
                                return 15302;
                            } else if (expMessaString
                                    .equalsIgnoreCase("password:4")) {
                                return 15306;
                            } else if (expMessaString
                                    .equalsIgnoreCase("password:3")) {
                                return 15304;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 15035;
        }

        return 15000;
    }

    /**
     * Reads only details.exception_details[0].code, so a code placed directly under details is
     * ignored; "user:passwordrenew:2", for instance, gives 15603.
     */
    private int getRenewPasswordCode(JSONObject jsonObject) {
        if (jsonObject == null || !(jsonObject instanceof JSONObject)) {
            Log.d(TAG, "json object null or class type error!");
            return 15000;
        }

        try {
            if (jsonObject.has("details")) {
                JSONObject detailsJsonObject = jsonObject
                        .getJSONObject("details");
                if (detailsJsonObject == null || !(detailsJsonObject instanceof JSONObject)) {
                    return 15000;
                }
                if (detailsJsonObject.has("exception_details")) {
                    JSONArray expJsonArray = detailsJsonObject
                            .getJSONArray("exception_details");
                    if (expJsonArray.length() > 0) {
                        JSONObject expJsonObject = expJsonArray.getJSONObject(0);
                        if (expJsonObject.has("code")) {
                            String expMessaString = expJsonObject
                                    .getString("code");

                            if (TextUtils.isEmpty(expMessaString)) {
                                return 15000;
                            }
                            if (expMessaString
                                    .equalsIgnoreCase("invalid:email:String:1")) {
                                return 15601;
                            } else if (expMessaString
                                    .equalsIgnoreCase("user:passwordrenew:1")) {
                                return 15602;
                            } else if (expMessaString
                                    .equalsIgnoreCase("user:passwordrenew:2")) {
                                return 15603;
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 15035;
        }

        return 15000;
    }

    /**
     * Looks for an HB-EXCEPTION object with an ecode and maps that value through the same table as
     * HTTP statuses, so an ecode of 606 gives 15006 and 832 gives 15034. getInt also accepts a
     * numeric string such as "606". A non-numeric ecode makes it throw and gives 15035, and an
     * ecode outside the table gives 15000.
     */
    private int getGeneralCode(JSONObject jsonObject) {
        if (jsonObject == null || !(jsonObject instanceof JSONObject)) {
            Log.d(TAG, "json object null or class type error!");
            return 15000;
        }

        try {
            if (jsonObject.has("HB-EXCEPTION")) {
                JSONObject detailsJsonObject = jsonObject
                        .getJSONObject("HB-EXCEPTION");
                if (detailsJsonObject == null || !(detailsJsonObject instanceof JSONObject)) {
                    return 15000;
                }
                if (detailsJsonObject.has("ecode")) {
                    int errorCode = detailsJsonObject.getInt("ecode");
                    return getErrorCodeFromResponseCode(errorCode);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 15035;
        }

        return 15000;
    }

    // Maps HTTP status codes and server error codes to the app's error codes
    private int getErrorCodeFromResponseCode(int responseCode) {
        // HTTP statuses and HB-EXCEPTION ecode values share this one table, so an ecode of 500
        // yields the same 15002 as an HTTP 500. Values not listed, including gaps such as 603, 814
        // or 816, fall to the default 15000, which callers treat as no match.
        switch (responseCode) {
        case 600:
            return 15003;
        case 601:
            return 15004;
        case 602:
            return 15005;
        case 606:
            return 15006;
        case 607:
            return 15007;
        case 608:
            return 15008;

        case 800:
            return 15009;
        case 801:
            return 15010;
        case 802:
            return 15011;
        case 803:
            return 15012;
        // The output sequence jumps here: 803 gives 15012 and 804 gives 15015, while 15014 is
        // taken by HTTP 413.
        case 804:
            return 15015;
        case 805:
            return 15016;
        case 806:
            return 15017;
        case 807:
            return 15018;
        case 808:
            return 15019;
        case 809:
            return 15020;
        case 810:
            return 15021;
        case 811:
            return 15022;
        case 812:
            return 15023;
        case 813:
            return 15024;
        case 815:
            return 15025;

        case 817:
            return 15026;
        case 818:
            return 15027;
        case 819:
            return 15028;
        case 820:
            return 15029;
        case 822:
            return 15030;
        case 825:
            return 15031;
        case 826:
            return 15032;
        case 831:
            return 15033;
        case 832:
            return 15034;

        case 413:// payload too large
            return 15014;

        case 500:// internal server error
            return 15002;

        case 504:// gateway timeout
            return 15038;

        default:
            return 15000;
        }
    }
}
