package com.obtazo.android.audiocore.exception;

/**
 * Audio Engine's error code.
 * @see com.obtazo.android.audiocore.exception.AudioPlayerErrorCode#AUDIO_PLAYBACK_ERROR_UNKNOWN
 * @see com.obtazo.android.audiocore.exception.AudioPlayerErrorCode#AUDIO_PLAYBACK_ERROR_SERVER_DIED
 * @see com.obtazo.android.audiocore.exception.AudioPlayerErrorCode#AUDIO_PLAYBACK_ERROR_STREAMING
 * @see com.obtazo.android.audiocore.exception.AudioPlayerErrorCode#AUDIO_PLAYBACK_ERROR_TIMEOUT
 * @see com.obtazo.android.audiocore.exception.AudioPlayerErrorCode#AUDIO_PLAYBACK_ERROR_UNSUPPORT
 * @see com.obtazo.android.audiocore.exception.AudioPlayerErrorCode#AUDIO_PLAYBACK_ERROR_NETWORK
 * @see com.obtazo.android.audiocore.exception.AudioPlayerErrorCode#AUDIO_PLAYBACK_ERROR_FILE_NOT_FOUND
 */
public class AudioPlayerErrorCode {
    /**
     * Unknown error
     */
    public static final int AUDIO_PLAYBACK_ERROR_UNKNOWN            = 50000;
    
    /**
     * Media server was died.
     */
    public static final int AUDIO_PLAYBACK_ERROR_SERVER_DIED        = 50001;
    
    /**
     * Network or I/O error.
     */
    public static final int AUDIO_PLAYBACK_ERROR_NETWORK            = 50002;
    
    /**
     * Media format error.
     */
    public static final int AUDIO_PLAYBACK_ERROR_STREAMING          = 50003;
    
    /**
     * Audio format is unsupported.
     */
    public static final int AUDIO_PLAYBACK_ERROR_UNSUPPORT          = 50004;
    
    /**
     * Audio buffering timeout
     */
    public static final int AUDIO_PLAYBACK_ERROR_TIMEOUT            = 50005;
    
    /**
     * Audio file can not be found.
     */
    public static final int AUDIO_PLAYBACK_ERROR_FILE_NOT_FOUND     = 50006;
}
