/*
 * Holds the three values of a password change request. They are set together in the constructor
 * and can be replaced one by one through setters. The stored field names passwordold and
 * passwordnew are all lowercase, unlike the constructor's camel-case parameters.
 */
package com.obtazo.android.cloudapis.model.ncsauth;

public class ChangePasswordRequest {
    private String email;
    private String passwordold;
    private String passwordnew;

    public ChangePasswordRequest(String email, String passwordOld, String passwordNew) {
        this.email = email;
        this.passwordold = passwordOld;
        this.passwordnew = passwordNew;
    }

    public String getPasswordnew() {
        return passwordnew;
    }

    public void setPasswordnew(String passwordnew) {
        this.passwordnew = passwordnew;
    }

    public String getPasswordold() {
        return passwordold;
    }

    public void setPasswordold(String passwordold) {
        this.passwordold = passwordold;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
