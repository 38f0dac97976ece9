/*
 * Retrofit endpoint that POSTs the EventBundle as JSON to a path relative to the base URL. It asks
 * the server to close the connection and not to compress the response. The returned Call runs only
 * when enqueued or executed.
 */
package com.obtazo.utm4j.telemetry.services.model;

import com.obtazo.utm4j.telemetry.EventBundle;
import com.obtazo.utm4j.telemetry.services.BaseService;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface IEventService extends BaseService {

    @Headers({
            "Content-Type:application/json",
            "Connection:close",
            "Accept-Encoding:identity"
    })
    @POST("api/SuiteMessage/AddSingleMessage")
    Call<ResponseInfo<String>> sendEvent(@Body EventBundle data);

}
