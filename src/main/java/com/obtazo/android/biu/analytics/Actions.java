/*
 * Holds analytics action names, used as the action value in event bundles.
 */
package com.obtazo.android.biu.analytics;

public class Actions {
    public static final String FIRST_LAUNCH = "FirstLaunch";
}
