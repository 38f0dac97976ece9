package com.obtazo.android.cloudapis.model.base;

/**
 * Reply data of a registration: the new account's user id and the email it was registered with.
 */
public class RegisterInfo {

    private String userid;
    private String email;

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
