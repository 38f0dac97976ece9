/*
 * Static, mutable feature switches: call log, SMS and system settings support off, SD card
 * disabled.
 */
package com.obtazo.android.biu;

public class BIUConfiguration {
    public static boolean IsSupportCallLogAndSMS = false;
    public static boolean IsSupportSystemSettings = false;
    public static boolean IsSDCARDDisabled = true;
}
