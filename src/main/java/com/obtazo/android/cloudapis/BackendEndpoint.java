package com.obtazo.android.cloudapis;

import retrofit.Endpoint;

/**
 * Retrofit endpoint whose URL can be changed after the service is built. Retrofit reads getUrl()
 * on every request, so a setUrl takes effect at the next call made through the same service.
 */
public class BackendEndpoint implements Endpoint {

    private static final String NAME = "backend";

    private volatile String mUrl;

    public BackendEndpoint(String url) {
        mUrl = url;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public String getName() {
        return NAME;
    }
}
