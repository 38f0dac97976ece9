package com.obtazo.android.biu.backendapi.pcapiwrapper.loopj;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

/**
 * Turns the raw byte callbacks into string callbacks, decoding with the charset set at
 * construction. Subclasses implement only the String overloads.
 */
public abstract class TextHttpResponseHandler extends AsyncHttpResponseHandler {
    private static final String LOG_TAG = "TextHttpResponseHandler";

    /**
     * Creates a new TextHttpResponseHandler with default charset "UTF-8"
     */
    public TextHttpResponseHandler() {
        this("UTF-8");
    }

    /**
     * Creates a new TextHttpResponseHandler with given string encoding
     *
     * @param encoding result string encoding, see {@link java.nio.charset.Charset Charset}
     */
    public TextHttpResponseHandler(String encoding) {
        super();
        setCharset(encoding);
    }

    /**
     * Called when request fails
     *
     * @param statusCode http response status line
     * @param headers    response headers if any
     * @param responseString string response of data
     * @param throwable  throwable returned when processing request
     */
    public abstract void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable);

    /**
     * Called when request succeeds
     *
     * @param statusCode http response status line
     * @param headers    response headers if any
     * @param responseString string response of data
     */
    public abstract void onSuccess(int statusCode, Header[] headers, String responseString);


    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
        // Null body bytes or an unsupported charset reach the subclass as a null responseString.
        onSuccess(statusCode, headers, getResponseString(responseBytes, getCharset()));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers,
                          byte[] responseBytes, Throwable error) {
        // The throwable is passed through unchanged; only the body is decoded.
        onFailure(statusCode, headers, getResponseString(responseBytes, getCharset()), error);
    }

    /**
     * Attempts to encode response bytes as string of set encoding
     *
     * @param charset charset to create string with
     * @param stringBytes response bytes
     * @return String of set encoding or null
     */
    public static String getResponseString(byte[] stringBytes, String charset) {
        try {
            // Charset names follow java.nio.charset.Charset, e.g. "UTF-8". An unknown name throws
            // UnsupportedEncodingException instead of falling back to another charset.
            return stringBytes == null ? null : new String(stringBytes, charset);
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "Encoding response into string failed", e);
            return null;
        }
    }
}
