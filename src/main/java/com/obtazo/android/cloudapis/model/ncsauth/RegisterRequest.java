/*
 * Carries the registration fields email, password and country, plus optional affiliate values
 * taken from vendor information when requested. The constructor fills everything at once, and
 * setters allow each value to be changed later.
 */
package com.obtazo.android.cloudapis.model.ncsauth;

import android.content.Context;

import com.obtazo.android.cloudapis.apis.VendorInfo;
import com.obtazo.android.cloudapis.exception.BackendException;

public class RegisterRequest {
    private String country;
    private String email;
    private String password;
    private String affiliate_id;
    private Integer affiliate_ttl;

    /**
     * The declared BackendException belongs to the vendor info lookup, which is the only call in
     * the constructor. That call is made only on the affiliate path.
     */
    public RegisterRequest(Context context, String email, String password , String country, boolean needAffiliate) throws BackendException {
        this.email = email;
        this.password = password;
        this.country = country;
        // The affiliate fields stay null unless needAffiliate is true, a Context is supplied, and
        // loadVendorInfo returns a non-null result. A null context skips them quietly rather than
        // failing.
        if (needAffiliate && context != null) {
            VendorInfo info = VendorInfo.loadVendorInfo(context);
            if (info != null) {
                this.affiliate_id = info.mAffiliateID;
                this.affiliate_ttl = info.mAffiliateTTL;
            }
        }
    }

    public String getAffiliate_id() {
        return affiliate_id;
    }

    public void setAffiliate_id(String affiliate_id) {
        this.affiliate_id = affiliate_id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getAffiliate_ttl() {
        return affiliate_ttl;
    }

    public void setAffiliate_ttl(Integer affiliate_ttl) {
        this.affiliate_ttl = affiliate_ttl;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
