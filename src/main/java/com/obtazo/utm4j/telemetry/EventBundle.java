package com.obtazo.utm4j.telemetry;

import android.os.Build;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Body of one telemetry message: the application's UTM subtitle, the device's locale and identity,
 * and the events added as JSON, which are sent nested rather than as strings.
 */
public class EventBundle {

    @SerializedName("subtitle")
    private String subtitle;
    @SerializedName("country")
    private String country;
    @SerializedName("language")
    private String language;
    @SerializedName("phone_identity")
    private String phoneIdentity;
    @SerializedName("content")
    private JsonArray content = new JsonArray();

    public EventBundle(String utmSubtitle) {
        this.subtitle = utmSubtitle;
        Locale locale = getLocal();
        this.country = locale.getCountry();
        this.language = locale.getLanguage();
        this.phoneIdentity = getPhoneIdentity();
    }

    /**
     * Adds one event given as JSON text, e.g. the output of EventBase.toJson(). Text that is not
     * JSON throws com.google.gson.JsonParseException.
     */
    public void addContent(String json) {
        content.add(JsonParser.parseString(json));
    }

    /**
     * The locale the device runs in.
     */
    public static Locale getLocal() {
        return Locale.getDefault();
    }

    /**
     * An identity of the phone that needs no permission: a name-based UUID of the build's
     * hardware and product fields, so it is the same on every call on one device.
     */
    public static String getPhoneIdentity() {
        String hardware = Build.BOARD + "/" + Build.BRAND + "/" + Build.DEVICE + "/" + Build.HARDWARE + "/"
                + Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.PRODUCT + "/" + Build.FINGERPRINT;
        return UUID.nameUUIDFromBytes(hardware.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
