/*
 * Result callback for backend calls: success gets the parsed body with the raw HTTP response, and
 * failure gets a BackendException.
 */
package com.obtazo.android.cloudapis;

import com.obtazo.android.cloudapis.exception.BackendException;

import retrofit.client.Response;

/**
 * @Description: backend callback
 */
public interface BackendCallback<T> {
    void success(T res, Response response);

    void failure(BackendException e);
}
