/*
 * Holds the six sign-in values as a mutable bean; the constructor sets every field from its
 * camelCase parameter, and the accessors read or replace one field each with no checks.
 */
package com.obtazo.android.cloudapis.model.ncsauth;

/**
 * Sign-in body. grant_type is "password" for an email and password sign-in; client_id and
 * client_secret name the calling application.
 */
public class AuthorizeRequest {
    private String email;
    private String password;
    private String language;
    /**
     * The snake_case names stay in the fields and carry into their getters and setters, such as
     * getGrant_type and setClient_id.
     */
    private String grant_type;
    private String client_id;
    private String client_secret;

    /**
     * Each argument is stored as given, so a null stays null; grantType, clientId and clientSecret
     * fill grant_type, client_id and client_secret.
     */
    public AuthorizeRequest(String email, String password, String language, String grantType, String clientId, String clientSecret) {
        this.email = email;
        this.password = password;
        this.language = language;
        this.grant_type = grantType;
        this.client_id = clientId;
        this.client_secret = clientSecret;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getGrant_type() {
        return grant_type;
    }

    public void setGrant_type(String grant_type) {
        this.grant_type = grant_type;
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getClient_secret() {
        return client_secret;
    }

    public void setClient_secret(String client_secret) {
        this.client_secret = client_secret;
    }
}
