package com.obtazo.utm4j;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obtazo.utm4j.telemetry.NeroTelemetryAnalytics;

/**
 * The manager to process the necessary events.
 */
public class NeroAnalyticsManager {

    public static class Event{
        /**
         * All common events.
         */
        public static final String Common = "nero_common";
    }

    public static class Param{
        public static final String ACTION = "action";
        public static final String CATEGORY = "category";
        public static final String LABEL = "label";
        public static final String VALUE = "value";
    }

    /**
     * Private so the only instance comes from getInstance(). It starts with All until init()
     * overwrites the flags.
     */
    private NeroAnalyticsManager() {
        mValidAnalysisCollector = AnalysisCollector.All;
    }

    public int getValidAnalysisCollector() {
        return mValidAnalysisCollector;
    }

    public void setValidAnalysisCollector(int collectors) {
        mValidAnalysisCollector = collectors;
    }

    // Check if GA4 is enabled.
    public boolean getIsGA4Enabled() {
        // Either the All bit or the GA4 bit enables GA4: flags 1, 2 or 3 give true, 4 gives false.
        // Stays false before init(), because mFirebaseAnalytics is set only there.
        return ((mValidAnalysisCollector & AnalysisCollector.All) != 0 ||
                (mValidAnalysisCollector & AnalysisCollector.GA4) != 0)
                && mFirebaseAnalytics != null;
    }

    // Check if NeroUTM is enabled.
    public boolean getIsNeroUTMEnabled() {
        // Either the All bit or the NeroUTM bit counts: 1 or 5 give true, 2 gives false. Also
        // requires mFirebaseAnalytics, so it is false before init().
        return ((mValidAnalysisCollector & AnalysisCollector.All) != 0 ||
                (mValidAnalysisCollector & AnalysisCollector.NeroUTM) != 0)
                && mFirebaseAnalytics != null;
    }

    /**
     * Lazy creation. The second null check inside the lock stops two racing threads from each
     * building an instance.
     */
    public static NeroAnalyticsManager getInstance() {
        if (_instance == null) {
            synchronized (NeroAnalyticsManager.class) {
                if (_instance == null) {
                    _instance = new NeroAnalyticsManager();
                }
            }
        }

        return _instance;
    }

    /**
     * Initialization. Must be called at the beginning before using other functions in this lib.
     * The initialization of collectors would fail unless this is called.
     * @param context The application context.
     * @param conf    The configuration for the lib.
     */
    public void init(Context context, AnalyticsConfig conf) {
        // Read from conf on every call, so a later init() replaces the earlier flags.
        setValidAnalysisCollector(conf.getAnalysisCollector());

        // Always init the Firebase lib.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // Init NeroTelemetryAnalytics as the conf.
        mNeroTelemetryAnalytics = NeroTelemetryAnalytics.getInstance();
        mNeroTelemetryAnalytics.init(context, conf);
    }

    /**
     * Each collector is checked separately. A disabled one is skipped without error, and nothing
     * is sent before init().
     */
    public void sendEvent(String name, Bundle params) {
        sendEventToGA4(name, params);
        sendEventToNeroUTM(name, params);
    }

    private void sendEventToGA4(String name, Bundle params) {
        if (!getIsGA4Enabled()) {
            return;
        }

        mFirebaseAnalytics.logEvent(name, params);
    }

    private void sendEventToNeroUTM(String name, Bundle params) {
        if (!getIsNeroUTMEnabled()) {
            return;
        }

        mNeroTelemetryAnalytics.sendEvent(name, params);
    }

    // The manager holds a firebase instance and a NeroTelemetryAnalytics instance.
    private FirebaseAnalytics mFirebaseAnalytics;
    private NeroTelemetryAnalytics mNeroTelemetryAnalytics;

    private int mValidAnalysisCollector;

    private static volatile NeroAnalyticsManager _instance = null;
}
