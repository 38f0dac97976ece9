package com.obtazo.android.cloudapis.model.base;

import java.util.List;

/**
 * Reply data of the storage subscription call: the storage API host and the token for it, and
 * the account's subscriptions with their plan and space.
 */
public class SubscriptionInfo {

    private String api_host;
    private String token_type;
    private String access_token;
    private List<Subscription> subscriptions;

    public String getApi_host() {
        return api_host;
    }

    public void setApi_host(String api_host) {
        this.api_host = api_host;
    }

    public String getToken_type() {
        return token_type;
    }

    public void setToken_type(String token_type) {
        this.token_type = token_type;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(List<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }
}
