/*
 * Turns a millisecond count into a "MM:SS" clock string, or "HH:MM:SS" once there is at least one
 * whole hour, with every field zero-padded to two digits.
 */
package com.obtazo.android.biu.common;

public class MillisSecondsConverter {

    /*
     * Function to convert milliseconds time to
     * [Hours:]Minutes:Seconds
     */
    public static String convertMillisToMinsSecs(long millis) {
        int seconds = (int) (millis / 1000) % 60;
        int minutes = (int) ((millis / (1000 * 60)) % 60);
        // Hours wrap at 24, so whole days are dropped: 3,725,000 ms gives 1 h, 2 min and 5 s,
        // which is "01:02:05", while exactly 86,400,000 ms gives "00:00".
        int hours = (int) ((millis / (1000 * 60 * 60)) % 24);

        String minuteText = "";
        if (minutes < 10) {
            minuteText = "0" + minutes;
        } else {
            minuteText = "" + minutes;
        }

        String hourText = "";
        if (hours < 10) {
            hourText = "0" + hours;
        } else {
            hourText = "" + hours;
        }

        String finalTimerString = "";
        String secondsString = "";

        // Add hours if there
        if (hours != 0) {
            finalTimerString = hourText + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + minuteText + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }
}
