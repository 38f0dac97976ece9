/*
 * Declares the playback controls, status queries and Wi-Fi lock hooks of a playback engine, plus a
 * nested callback for reporting buffering progress and state changes.
 */
package com.obtazo.android.audiocore.playback;

import com.obtazo.android.audiocore.exception.AudioPlayerException;
import com.obtazo.android.audiocore.model.AudioTrack;

/**
 * IAudioPlayback
 * The interface of an audio playback
 */
public interface IAudioPlayback {
    
    void play(AudioTrack track);

    void start();

    void pause();

    void stop();

    void seekTo(int percent);

    boolean isStarted();

    boolean isPlaying();

    float getCurrentPositionInPercent(); 
    
    int getDuration();
    
    void setVolume(float leftVolume, float rightVolume);

    void setLooping(boolean looping);

    void release();

    void setCallback(IAudioPlaybackCallback callback);
     
    void lockWifiIfRequire();

    void releaseWifiIfRequire();

    void setTrack(AudioTrack track);


    /**
     * Registered through setCallback. The exception argument may be null when the new state is not
     * an error.
     */
    public interface IAudioPlaybackCallback {
        void onBufferingUpdate(int percent);

        void onStatusChanged(AudioPlaybackState state, AudioPlayerException e);
    }
}
