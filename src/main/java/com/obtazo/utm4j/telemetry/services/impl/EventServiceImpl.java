/*
 * Delegates sendEvent to a Retrofit proxy of IEventService, taken once from RetrofitManager in the
 * constructor. Each analytics init therefore builds one proxy, and every send returns a new Call
 * that has not yet run.
 */
package com.obtazo.utm4j.telemetry.services.impl;

import com.obtazo.utm4j.telemetry.EventBundle;
import com.obtazo.utm4j.telemetry.http.RetrofitManager;
import com.obtazo.utm4j.telemetry.services.model.IEventService;
import com.obtazo.utm4j.telemetry.services.model.ResponseInfo;

import retrofit2.Call;

public class EventServiceImpl implements IEventService {

    private IEventService service;

    public EventServiceImpl(){
        service = RetrofitManager.getInstance().getService(IEventService.class);
    }

    @Override
    public Call<ResponseInfo<String>> sendEvent(EventBundle data) {
        return service.sendEvent(data);
    }
}
