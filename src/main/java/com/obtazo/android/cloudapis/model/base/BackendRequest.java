package com.obtazo.android.cloudapis.model.base;

/**
 * Super class of all backend requests.
 * It should be extended by all request class
 */
public class BackendRequest {

    /**
     * Holds no state; subclasses supply all request fields.
     */
    public BackendRequest() {
        super();
    }
}
