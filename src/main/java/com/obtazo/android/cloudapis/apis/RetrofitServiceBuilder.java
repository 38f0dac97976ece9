/*
 * Builds a Retrofit 1 service proxy for a given interface, sending requests through a
 * caller-supplied OkHttp client to a caller-supplied endpoint.
 */
package com.obtazo.android.cloudapis.apis;

import com.squareup.okhttp.OkHttpClient;

import retrofit.Endpoint;
import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.client.OkClient;

/**
 * Helper class used to build retrofit based backend APIs
 */
public class RetrofitServiceBuilder
{
    public static <T> T buildRetrofitService(Endpoint endPoint, OkHttpClient httpClient, Class<T> retrofitService)
    {
        // The log is tagged "retrofit" for Android logging, but the NONE level means no request or
        // response is logged.
        RestAdapter restAdapter = new RestAdapter.Builder().setClient(new OkClient(httpClient)).setEndpoint(endPoint)
                                                      .setLog(new AndroidLog("retrofit"))
                                                      .setLogLevel(RestAdapter.LogLevel.NONE)
                                                      .build();
        // The returned object implements the interface by turning each annotated method into an
        // HTTP call.
        return restAdapter.create(retrofitService);
    }

}
