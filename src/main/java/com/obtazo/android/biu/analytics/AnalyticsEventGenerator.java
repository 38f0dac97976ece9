/*
 * Builds analytics event Bundles keyed by category, action, label and value; the first-launch
 * bundle sets only category and action, so label and value are absent.
 */
package com.obtazo.android.biu.analytics;

import android.os.Bundle;

public class AnalyticsEventGenerator {
    public static Bundle generateDefaultEventBundle(String category, String action, String label, int value) {
        Bundle bundle = new Bundle();
        bundle.putString("category", category);
        bundle.putString("action", action);
        bundle.putString("label", label);
        bundle.putInt("value", value);

        return  bundle;
    }

    public static Bundle generateFirstLaunchedEventBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("category", Categories.APPLICATION);
        bundle.putString("action", Actions.FIRST_LAUNCH);

        return  bundle;
    }
}
