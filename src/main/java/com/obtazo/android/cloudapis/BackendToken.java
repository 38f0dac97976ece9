/*
 * Holds a token type and value and joins them into an Authorization header value, so type "Bearer"
 * with value "abc" gives "Bearer abc".
 */
package com.obtazo.android.cloudapis;

import android.text.TextUtils;

import com.obtazo.android.cloudapis.model.base.Token;

public class BackendToken {
    public BackendToken(String type, String value) {
        mType = type;
        mValue = value;
    }

    /**
     * A null token leaves both fields null, and tokenHeader then returns the empty string.
     */
    public BackendToken(Token token) {
        if (token != null) {
            mType = token.getTokenType();
            mValue = token.getAccessToken();
        }
    }

    public String tokenHeader() {
        // If either part is null or empty, no partial header is built.
        if (TextUtils.isEmpty(mType) || TextUtils.isEmpty(mValue)) {
            return "";
        }

        return mType + " " + mValue;
    }

    public String mType;

    public String mValue;
}
