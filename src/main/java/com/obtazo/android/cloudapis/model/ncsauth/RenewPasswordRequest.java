package com.obtazo.android.cloudapis.model.ncsauth;

/**
 * Carries only the email of the account whose password is to be renewed.
 */
public class RenewPasswordRequest {
    private String email;

    public RenewPasswordRequest(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
