/*
 * First-launch event that adds device details to the base name, time and version. The constructor
 * sets the name and fills the OS name and release, the country and language from EventBundle's
 * locale, a formatted timestamp, and EventBundle.getPhoneIdentity as the session id. The setters
 * let callers change any of these before the event is sent.
 */
package com.obtazo.utm4j.telemetry.services.events;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.obtazo.utm4j.common.JsonConvert;
import com.obtazo.utm4j.common.TimeUtil;
import com.obtazo.utm4j.telemetry.EventBundle;

import java.io.Serializable;
import java.util.Locale;

public class EventFirstLaunch extends EventBase implements Serializable {

    @SerializedName("os_name")
    private String osName;
    @SerializedName("os_version")
    private String osVersion;
    @SerializedName("os_country")
    private String osCountry;
    @SerializedName("os_language")
    private String osLanguage;
    @SerializedName("activity_ts")
    private String activityTs;
    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("more")
    private String more;

    /**
     * The context argument is not read; every value comes from Build, EventBundle or the clock.
     */
    public EventFirstLaunch(Context context){
        super.setName("first launch");
        this.osName = "Android";
        this.osVersion = Build.VERSION.RELEASE;
        this.osCountry = EventBundle.getLocal().getCountry();
        this.osLanguage = EventBundle.getLocal().getLanguage();
        // Formatted with timeFormat and Locale.ENGLISH, so the AM/PM marker is written in English.
        this.activityTs = TimeUtil.getFormatStringDetail(System.currentTimeMillis(), timeFormat, Locale.ENGLISH);
        Log.d("TAG", "EventFirstLaunch: activityTs" + activityTs);
        this.sessionId = EventBundle.getPhoneIdentity();
        this.more = "";
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsCountry() {
        return osCountry;
    }

    public void setOsCountry(String osCountry) {
        this.osCountry = osCountry;
    }

    public String getOsLanguage() {
        return osLanguage;
    }

    public void setOsLanguage(String osLanguage) {
        this.osLanguage = osLanguage;
    }

    public String getActivityTs() {
        return activityTs;
    }

    public void setActivityTs(String activityTs) {
        this.activityTs = activityTs;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getMore() {
        return more;
    }

    public void setMore(String more) {
        this.more = more;
    }

    @Override
    public String toJson() {
        return JsonConvert.toJson(this);
    }

    /**
     * Twelve-hour clock (hh) with an AM/PM marker (a) and no seconds.
     */
    public static final String timeFormat = "yyyy/MM/dd hh:mma";
}
