package com.obtazo.android.audiocore.exception;

import android.media.MediaPlayer;

import java.io.FileNotFoundException;
import java.io.Serializable;

/**
 * This represents any audio engine exceptions when operating the media
 * file by the audio engine.
 * @see AudioPlayerErrorCode
 */
public class AudioPlayerException extends Exception implements Serializable {
    private static final long serialVersionUID = 6533134111113444123L;
    
    /**
     * Starts as the unknown code; each constructor replaces it with a value mapped into
     * AudioPlayerErrorCode.
     */
    protected int mCode = AudioPlayerErrorCode.AUDIO_PLAYBACK_ERROR_UNKNOWN;
    protected String mMessage;
    protected Throwable mCause;
    
    /**
     * Initialize the exception by the error code got from audio engines.
     * This is only used for audio player which are implemented by using
     * android's native media player.
     * @param code      Error code from NMP media player.
     * @param codetwo   Error code from NMP media player.
     */
    public AudioPlayerException(int code , int codetwo) {
        super();
        
        this.mCode      = getAudioErrorFromCode(code, codetwo);
        // Empty here, and getErrorMessage also turns a null message into "", so callers never get
        // null from it.
        this.mMessage   = "";
        this.mCause     = null;
    }
    
    /**
     * Throw the exception for audio engine exception.
     * 
     * @param cause            Throwable object
     */
    public AudioPlayerException(Throwable cause) {
        // The cause must be an Exception or null, or the cast fails. Null maps to the unknown
        // code.
        mCode = getAudioErrorFromException((Exception)cause);
        this.mCause = cause;
    }
    
    /**
     * Return the error code which has been defined in the {@link AudioPlayerErrorCode}.
     * 
     * @return                 Value of the definition in {@link AudioPlayerErrorCode}.
     */
    public int getErrorCode() {
        return mCode;
    }
    
    /**
     * Return the error message which is customized by customer.
     * @return The error message or emplty string is no message exists.
     */
    public String getErrorMessage() {
        return mMessage == null ? "" : mMessage;
    }
    
    /**
     * Map an exception to an error code.
     * 
     * @param cause    Exception thrown while operating the media player.
     * @return         Error code for major AudioPlayerErrorCode.
     */
    private int getAudioErrorFromException(Exception cause) {
        int code = AudioPlayerErrorCode.AUDIO_PLAYBACK_ERROR_UNKNOWN;
        
        // Only FileNotFoundException gets its own code; every other exception, and null, stays
        // unknown.
        if (cause != null && cause instanceof FileNotFoundException) {
            code = AudioPlayerErrorCode.AUDIO_PLAYBACK_ERROR_FILE_NOT_FOUND;
        }
        
        return code;
    }
    
    /**
     * Initialize the exception by the error code got from audio engines.
     * This is only used for audio player which are implemented by using
     * android's native media player.
     * 
     * @param code     First error code from NMP media player.
     * @param codetwo  Second error code from NMP media player.
     * @return         Error code for major AudioPlayerErrorCode.
     */
    private int getAudioErrorFromCode(int code , int codetwo) {
        int ret = AudioPlayerErrorCode.AUDIO_PLAYBACK_ERROR_UNKNOWN;
        
        // The second code decides first. The first code counts only when the second matched
        // nothing: (MEDIA_ERROR_SERVER_DIED, MEDIA_ERROR_IO) gives the network code, not server
        // died.
        switch (codetwo) {
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                // "MediaPlayer Malformed" error
                ret = AudioPlayerErrorCode.AUDIO_PLAYBACK_ERROR_STREAMING;
                break;

            case MediaPlayer.MEDIA_ERROR_IO:
                // "MediaPlayer IO failed" error
                ret = AudioPlayerErrorCode.AUDIO_PLAYBACK_ERROR_NETWORK;
                break;

            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                // "MediaPlayer Unsupported datatype" error
                ret = AudioPlayerErrorCode.AUDIO_PLAYBACK_ERROR_UNSUPPORT;
                break;

            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                ret = AudioPlayerErrorCode.AUDIO_PLAYBACK_ERROR_TIMEOUT;
                break;

            // The raw values 901 and 902 map to the unsupported and timeout codes.
            case 901:
                ret = AudioPlayerErrorCode.AUDIO_PLAYBACK_ERROR_UNSUPPORT;
                break;

            case 902:
                ret = AudioPlayerErrorCode.AUDIO_PLAYBACK_ERROR_TIMEOUT;
                break;

            default:
                break;
        }
        
        // Server died is reported only when the second code left the result at unknown.
        if (ret == AudioPlayerErrorCode.AUDIO_PLAYBACK_ERROR_UNKNOWN &&
            code == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            ret = AudioPlayerErrorCode.AUDIO_PLAYBACK_ERROR_SERVER_DIED;
        }
        
        return ret;
    }
    
    /**
     * Return the cause that generates this exception.
     */
    @Override
    public Throwable getCause() {
        // Returns only mCause. super() is never given the cause, and the two-int constructor
        // leaves it null.
        return mCause;
    }
}
