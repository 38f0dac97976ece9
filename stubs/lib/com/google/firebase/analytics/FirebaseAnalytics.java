package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Firebase Analytics (com.google.firebase.analytics.FirebaseAnalytics), which is not
 * served here. It sends nothing: it records each event it is given, in order, and
 * getLoggedEvents() hands them out.
 */
public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private static final List<LoggedEvent> sLoggedEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /**
     * Records the event with a copy of its parameters, so later changes to the caller's Bundle do
     * not reach the record. params may be null.
     */
    public void logEvent(String name, Bundle params) {
        synchronized (sLoggedEvents) {
            sLoggedEvents.add(new LoggedEvent(name, params == null ? null : new Bundle(params)));
        }
    }

    /**
     * A snapshot of every event recorded so far, oldest first.
     */
    public static List<LoggedEvent> getLoggedEvents() {
        synchronized (sLoggedEvents) {
            return Collections.unmodifiableList(new ArrayList<>(sLoggedEvents));
        }
    }

    /**
     * One recorded event: its name and its parameters (null when none were given).
     */
    public static final class LoggedEvent {
        public final String name;
        public final Bundle params;

        LoggedEvent(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }
}
