/*
 * Holds analytics category names, used as the category value in event bundles.
 */
package com.obtazo.android.biu.analytics;

public class Categories {
    public static final String APPLICATION = "Application";
}
