/*
 * Shows short on-screen messages through one shared Toast that every method reuses, placed at the
 * screen center or bottom. Plain text, string resources, error codes resolved by ErrorStrings and
 * audio player codes resolved by AudioPlayerErrorString all end in show or showAtBottom. Those two
 * call updateMessage first, so the shared toast exists before its gravity is set and it is shown.
 */
package com.obtazo.android.biu.common;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.obtazo.android.biu.common.exception.ErrorStrings;
import com.obtazo.android.biu.core.audioplayer.error.AudioPlayerErrorString;

public class ToastEx {
    /**
     * Created on the first call with that call's context and kept for later calls, so a new
     * message replaces the text of the one toast instead of queuing another.
     */
    private static Toast toast = null;

    public static void show(Context context, String text) {
        updateMessage(context, text);
        // Gravity is set on every call because the shared toast keeps whatever position the
        // previous call gave it.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showAtBottom(Context context, String text) {
        updateMessage(context, text);
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.show();
    }

    public static void show(Context context, int resid) {
        String msg = context.getResources().getString(resid);
        show(context, msg);
    }

    public static void showAtBottom(Context context, int resid) {
        String msg = context.getResources().getString(resid);
        showAtBottom(context, msg);
    }

    public static void showErrorMessage(Context context, int errorCode) {
        String errorMessage = ErrorStrings.getErrorString(context, errorCode);
        show(context, errorMessage);
    }

    public static void showErrorMessageAtBottom(Context context, int errorCode) {
        String errorMessage = ErrorStrings.getErrorString(context, errorCode);
        showAtBottom(context, errorMessage);
    }

    public static void showErrorMessage(Context context, int errorCode, int detailedErrorCode) {
        String errorMessage = ErrorStrings.getErrorString(context, errorCode, detailedErrorCode);
        show(context, errorMessage);
    }

    public static void showErrorMessageAtBottom(Context context, int errorCode, int detailedErrorCode) {
        String errorMessage = ErrorStrings.getErrorString(context, errorCode, detailedErrorCode);
        showAtBottom(context, errorMessage);
    }

    public static void showMusicPlaybackErrorMessage(Context context, int what) {
        String errorMessage = AudioPlayerErrorString.getErrorString(context, what);
        // The raw code is appended in parentheses, so a message "X" for what 100 becomes "X(100)".
        errorMessage += "(" + what + ")";
        show(context, errorMessage);
    }

    private static void updateMessage( Context context, String message )
    {
        // Toast.LENGTH_LONG is fixed here at creation; later calls only change the text, and the
        // context they pass is not used.
        if ( toast == null )
            toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        else
        {
            toast.setText( message );
        }
    }
}
