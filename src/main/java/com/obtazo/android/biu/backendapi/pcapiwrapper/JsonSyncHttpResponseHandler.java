package com.obtazo.android.biu.backendapi.pcapiwrapper;

import com.obtazo.android.biu.backendapi.pcapiwrapper.loopj.TextHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Turns a raw HTTP body into JSONObject or JSONArray callbacks. Subclasses override the typed
 * onSuccess/onFailure overloads; the byte-level ones are final.
 */
public class JsonSyncHttpResponseHandler extends TextHttpResponseHandler {
    private static final String LOG_TAG = "JsonSyncHttpResponseHandler";

    public JsonSyncHttpResponseHandler() {
        // Bodies are decoded as UTF-8 unless another encoding is passed in.
        super(HTTP.UTF_8);
    }

    public JsonSyncHttpResponseHandler(String encoding) {
        super(encoding);
    }

    /**
     * Returns when request succeeds
     *
     * @param statusCode http response status line
     * @param headers    response headers if any
     * @param response   parsed response if any
     */
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    }

    /**
     * Returns when request succeeds
     *
     * @param statusCode http response status line
     * @param headers    response headers if any
     * @param response   parsed response if any
     */
    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
    }

    /**
     * Returns when request failed
     *
     * @param statusCode    http response status line
     * @param headers       response headers if any
     * @param throwable     throwable describing the way request failed
     * @param errorResponse parsed response if any
     */
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
    }

    /**
     * Returns when request failed
     *
     * @param statusCode    http response status line
     * @param headers       response headers if any
     * @param throwable     throwable describing the way request failed
     * @param errorResponse parsed response if any
     */
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
    }


    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
        // A 204 response has no body, so it is not parsed and is reported as success with an empty
        // JSONObject.
        if (statusCode != HttpStatus.SC_NO_CONTENT) {
            try {
                Object jsonResponse = parseResponse(responseBytes);

                if (jsonResponse instanceof JSONObject) {
                    onSuccess(statusCode, headers, (JSONObject) jsonResponse);
                } else if (jsonResponse instanceof JSONArray) {
                    onSuccess(statusCode, headers, (JSONArray) jsonResponse);
                } else {
                    // A body that is not a JSON object or array, such as plain text, reaches the
                    // JSONObject callback as null, and its text is not passed on.
                    onSuccess(statusCode, headers, (JSONObject) null);
                }
            } catch (JSONException e) {
                // Malformed JSON turns an HTTP success into a failure callback carrying the parse
                // exception.
                onFailure(statusCode, headers, e, (JSONObject) null);
            }
        } else {
            JSONObject emptyObj = new JSONObject();
            onSuccess(statusCode, headers, emptyObj);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String response) {
    }

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
        // With no body there is nothing to parse, so the original throwable goes to the JSONObject
        // overload with a null body.
        if (responseBytes != null) {
            try {
                Object jsonResponse = parseResponse(responseBytes);

                if (jsonResponse instanceof JSONObject) {
                    onFailure(statusCode, headers, throwable, (JSONObject) jsonResponse);
                } else if (jsonResponse instanceof JSONArray) {
                    onFailure(statusCode, headers, throwable, (JSONArray) jsonResponse);
                } else if (jsonResponse instanceof String) {
                    // A plain-text error body goes to the String overload, which does nothing
                    // unless overridden.
                    onFailure(statusCode, headers, (String) jsonResponse, throwable);
                } else {
                    onFailure(statusCode, headers, new JSONException("Unexpected response type " + jsonResponse.getClass().getName()), (JSONObject) null);
                }
            } catch (JSONException e) {
                onFailure(statusCode, headers, e, (JSONObject) null);
            }
        } else {
            onFailure(statusCode, headers, throwable, (JSONObject) null);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
    }

    /**
     * Returns null for null bytes. Otherwise it returns a JSONObject or JSONArray when the trimmed
     * text starts with '{' or '[', and the trimmed string in all other cases. For example, "
     * [1,2] " gives a JSONArray and "OK" gives "OK".
     */
    protected Object parseResponse(byte[] responseBytes) throws JSONException {
        if (null == responseBytes) {
            return null;
        } else {
            Object result = null;

            String jsonString = getResponseString(responseBytes, getCharset());
            if (jsonString != null) {
                jsonString = jsonString.trim();
                // Only objects and arrays are parsed, so bare values such as "true" or "42" come
                // back as strings.
                if (jsonString.startsWith("{") || jsonString.startsWith("[")) {
                    result = new JSONTokener(jsonString).nextValue();
                }
            }
            if (result == null) {
                result = jsonString;
            }

            return result;
        }
    }

}
