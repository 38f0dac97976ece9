/*
 * Turns an audio player error code into a message for the UI. The code picks a string resource,
 * and the numeric code is appended in parentheses.
 */
package com.obtazo.android.biu.core.audioplayer.error;

import android.content.Context;

import com.obtazo.android.biu.R;

public class AudioPlayerErrorString {

    /**
     *  通过errorcode获取能够展示到UI上的错误描述
     * @param context  用于取资源的
     * @param errorCode    错误码
     * @return             返回的错误描述
     */
    public static String getErrorString(Context context, int errorCode) {

        int resourceId = R.string.music_playback_error;

        // Code 50006 selects the file-not-found text, and 50002 and 50005 select the network text.
        // Any other code keeps the generic playback error; for example, 50005 yields the network
        // message followed by "(50005)".
        switch (errorCode) {
            case 50006:
                resourceId = R.string.music_playback_error_file_not_found;
                break;
            case 50002:
            case 50005:
                resourceId = R.string.music_playback_error_network;
                break;
            default:
                break;
        }
        String info = "(" + errorCode + ")";
        return context.getResources().getString(resourceId) + info;
    }
}
