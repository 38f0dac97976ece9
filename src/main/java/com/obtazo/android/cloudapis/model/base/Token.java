package com.obtazo.android.cloudapis.model.base;

import com.google.gson.annotations.SerializedName;

/**
 * Access token returned by authorize. BackendToken joins type and value into the Authorization
 * header, e.g. "Bearer abc".
 */
public class Token {

    @SerializedName("token_type")
    private String tokenType;

    @SerializedName("access_token")
    private String accessToken;

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
