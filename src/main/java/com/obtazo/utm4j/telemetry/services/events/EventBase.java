/*
 * Base event, serialized with its SerializedName keys. The time and app version are captured when
 * the object is constructed, not when it is sent.
 */
package com.obtazo.utm4j.telemetry.services.events;

import com.google.gson.annotations.SerializedName;
import com.obtazo.utm4j.common.JsonConvert;
import com.obtazo.utm4j.telemetry.NeroTelemetryAnalytics;

import java.io.Serializable;

public class EventBase implements Serializable {
    @SerializedName("name")
    private String name;
    @SerializedName("time")
    private long time = System.currentTimeMillis();
    @SerializedName("app_version")
    private String appVersion = NeroTelemetryAnalytics.getInstance().getAppVersion();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String toJson() {
        return JsonConvert.toJson(this);
    }

    public long getTime() {
        return time;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
