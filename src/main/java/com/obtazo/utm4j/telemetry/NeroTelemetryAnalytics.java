/*
 * Singleton that sends analytics events to a remote endpoint. init stores the context and config,
 * opens a private preferences file, builds the Retrofit-backed event service and caches the app
 * version name. Every sendEvent overload returns at once until init has run. Each send wraps one
 * JSON event in an EventBundle tagged with the config's UTM subtitle and enqueues it, so callers
 * never block and never see the result.
 */
package com.obtazo.utm4j.telemetry;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;

import com.obtazo.utm4j.AnalyticsConfig;
import com.obtazo.utm4j.common.JsonConvert;
import com.obtazo.utm4j.common.SharedPrefs;
import com.obtazo.utm4j.telemetry.services.events.EventBase;
import com.obtazo.utm4j.telemetry.services.events.EventFirstLaunch;
import com.obtazo.utm4j.telemetry.services.impl.EventServiceImpl;
import com.obtazo.utm4j.telemetry.services.model.ResponseInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NeroTelemetryAnalytics {

    public final static String TAG = "NeroTelemetryAnalytics";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile NeroTelemetryAnalytics sInstance;
    private NeroTelemetryAnalytics() {}

    private Context mContext;
    private EventServiceImpl mEventService = null;
    private SharedPrefs mApplicationPrefs = null;
    private String PREF_FILE_APPLICATION = "Nero_UTM_Analytics";

    private AnalyticsConfig mConfig = new AnalyticsConfig();

    public static NeroTelemetryAnalytics getInstance() {
        if (sInstance == null) {
            synchronized (NeroTelemetryAnalytics.class) {
                if (sInstance == null) {
                    sInstance = new NeroTelemetryAnalytics();
                }
            }
        }
        return sInstance;
    }

    /**
     * Must run before any event is sent. Calling it again replaces the context, config and
     * service.
     */
    public void init(final Context context, AnalyticsConfig config) {
        this.mContext = context;
        this.mConfig = config;
        mApplicationPrefs = new SharedPrefs(mContext, PREF_FILE_APPLICATION, Context.MODE_PRIVATE);
        mEventService =new EventServiceImpl();
        // Fills appVersionName so that events built afterwards carry the real version.
        getAppVersion(context);
    }

    public Context getContext(){
        return mContext;
    }

    /**
     * Events built before init read this initial value instead of the package version.
     */
    private String appVersionName = "";

    public String getAppVersion() {
        return appVersionName;
    }

    /**
     * Looks up the version name of the calling package and caches it. Any failure, including a
     * null PackageInfo rejected by requireNonNull and caught here, leaves the result as "Unknown".
     */
    public String getAppVersion(Context mContext) {
        String versionName = "Unknown";
        try {
            PackageInfo pi = Objects.requireNonNull(mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0));
            versionName = pi.versionName;
        } catch (Exception ex) {
        }
        appVersionName = versionName;
        return versionName;
    }

    public void sendFirstLaunchEvent(EventFirstLaunch eventBase){
        sendEvent(eventBase);
    }

    public void sendEvent(EventBase eventBase){
        if (mEventService == null) return;
        // The event's own JSON becomes the bundle content. The call is sent asynchronously, and
        // both callbacks ignore the outcome.
        EventBundle eventBundle = new EventBundle(mConfig.getUTMSubtitle());
        eventBundle.addContent(eventBase.toJson());
        mEventService.sendEvent(eventBundle)
                .enqueue(new Callback<ResponseInfo<String>>() {
                    @Override
                    public void onResponse(Call<ResponseInfo<String>> call, Response<ResponseInfo<String>> response) {
                    }

                    @Override
                    public void onFailure(Call<ResponseInfo<String>> call, Throwable t) {
                    }
                });
    }

    /**
     * Builds a bare EventBase that carries only the name plus the time and version captured now.
     * It sends it like the overload above, but logs the response message or the failed call.
     */
    public void sendEvent(String eventName){
        if (mEventService == null) return;
        EventBase eventBase = new EventBase();
        eventBase.setName(eventName);
        EventBundle eventBundle = new EventBundle(mConfig.getUTMSubtitle());
        eventBundle.addContent(eventBase.toJson());
        mEventService.sendEvent(eventBundle)
                .enqueue(new Callback<ResponseInfo<String>>() {
                    @Override
                    public void onResponse(Call<ResponseInfo<String>> call, Response<ResponseInfo<String>> response) {
                        Log.d(TAG, "sendEvent:" + response.message());
                    }

                    @Override
                    public void onFailure(Call<ResponseInfo<String>> call, Throwable t) {
                        Log.d(TAG, "sendEvent:" + call.toString());
                    }
                });
    }

    public void sendEvent(String eventName, Bundle params) {
        // A null Bundle drops the event rather than sending the name alone.
        if (mEventService == null || params == null) return;
        Map<String, Object> body = new HashMap<>();
        body.put("name", eventName);
        // Entries are copied after "name", so a params key "name" overwrites it: eventName "open"
        // with params {name: "x"} sends name "x". The HashMap keeps no key order in the JSON.
        for(String key : params.keySet()) {
            body.put(key, params.get(key));
        }
        EventBundle eventBundle = new EventBundle(mConfig.getUTMSubtitle());
        // Sent as a flat map, so this event has no time or app_version field unless params
        // supplies one.
        eventBundle.addContent(JsonConvert.toJson(body));
        mEventService.sendEvent(eventBundle)
                .enqueue(new Callback<ResponseInfo<String>>() {
                    @Override
                    public void onResponse(Call<ResponseInfo<String>> call, Response<ResponseInfo<String>> response) {
                        Log.d(TAG, "sendEvent:" + response.message());
                    }

                    @Override
                    public void onFailure(Call<ResponseInfo<String>> call, Throwable t) {
                        Log.d(TAG, "sendEvent:" + call.toString());
                    }
                });
    }
}
