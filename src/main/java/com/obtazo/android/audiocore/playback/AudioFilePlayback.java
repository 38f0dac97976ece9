/*
 * Plays one AudioTrack at a time through an Android MediaPlayer, keeping its own
 * AudioPlaybackState that follows the MediaPlayer state machine and reporting changes to an
 * optional callback. Control calls branch on that state and prepare the player asynchronously when
 * needed. The MediaPlayer listener methods then advance the state and decide whether to play or
 * pause. Two values carry intent across those asynchronous steps: mStarted records whether the
 * caller wants sound, and mSeekToInPercent holds a seek to run once preparing or an earlier seek
 * finishes. After release the state is End and most calls do nothing.
 */
package com.obtazo.android.audiocore.playback;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import com.obtazo.android.audiocore.exception.AudioPlayerException;
import com.obtazo.android.audiocore.model.AudioTrack;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * AudioFilePlayback
 * Playback body for a audio file. MediaPlayer is used for the playback implementation. 
 */
public class AudioFilePlayback implements IAudioPlayback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener {
    private static final String LOG_TAG = "AudioFilePlayer";
    
    private MediaPlayer mMediaPlayer;
    
    /**
     * Mirror of the MediaPlayer's state, read by the control methods to pick a MediaPlayer call
     * that is legal in that state.
     */
    private AtomicReference<AudioPlaybackState> mAudioPlaybackState = new AtomicReference<AudioPlaybackState>(AudioPlaybackState.Idle);
    
    /**
     * Pending seek target from 0 to 100, or -1 when none. onPrepared and onSeekComplete consume
     * it.
     */
    private AtomicInteger mSeekToInPercent = new AtomicInteger(-1);
    
    private AudioTrack mTrack;
    
    /**
     * True after start, false after pause, stop, completion or an error. It tells the listener
     * callbacks whether to resume playback.
     */
    private AtomicBoolean mStarted = new AtomicBoolean(false);
    
    private IAudioPlaybackCallback mCallback;
    
    private Context mContext;
    
    /**
     * Acquired only for tracks whose URI scheme is not file, so Wi-Fi stays up while streaming.
     */
    private final WifiManager.WifiLock mWifiLock;
    
    
    public AudioFilePlayback(Context context) {
        mContext = context;
        
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps Wi-Fi fully active while the lock is held.
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioPlayerLock"); 
        
        setAudioPlayerState(AudioPlaybackState.Idle);
        
        initMediaPlayer();
    }


    /**
     * Each new MediaPlayer needs its stream type, wake mode and listeners set again, so play calls
     * this whenever it replaces the player.
     */
    private void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // PARTIAL_WAKE_LOCK keeps the CPU running during playback while the screen is off.
        mMediaPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
        
        mMediaPlayer.setOnBufferingUpdateListener(this); 
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);
        mMediaPlayer.setOnInfoListener(this);
        mMediaPlayer.setOnPreparedListener(this);
        
        mMediaPlayer.setOnSeekCompleteListener(this);
    }
    
    
    private void setAudioPlayerState(AudioPlaybackState state, AudioPlayerException e) {
        AudioPlaybackState previousState = mAudioPlaybackState.getAndSet(state);
        
        // The callback fires on each real change. It also always fires for Preparing and Seeking,
        // so start or pause calls made during those phases are still reported.
        if (mCallback != null && (previousState != state || AudioPlaybackState.Preparing == state || AudioPlaybackState.Seeking == state)){                        
            mCallback.onStatusChanged(state, e);
        }
    }
    
    
    private void setAudioPlayerState(AudioPlaybackState state) {
        setAudioPlayerState(state, null);
    }
    
    
    @Override
    public void play(AudioTrack track) {
        // No effect after release. A different track resets or replaces the player and returns to
        // Idle, so start loads the new URI. The same track just resumes through start, and a null
        // track stops playback.
        if (mAudioPlaybackState.get() != AudioPlaybackState.End) {
            
            if (track != null) {
                if (!track.equals(mTrack)) {
                    setTrack(track);
                    
                    // onPrepared drops late callbacks from the old player because it checks mp
                    // against mMediaPlayer.
                    if (mAudioPlaybackState.get() == AudioPlaybackState.Preparing) {
                        // preparing the audio file may last a while, so the old player is
                        // released in the background and a new one is created.
                        
                        MediaPlayer previousMediaPlayer = mMediaPlayer;
                        
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                previousMediaPlayer.release();
                            }
                        })).start();
                        
                        initMediaPlayer();
                    } else {
                        mMediaPlayer.reset();
                    }
                    
                    setAudioPlayerState(AudioPlaybackState.Idle);
                }
                
                start();
            } else {
                stop();
            }
            
        }
    }
    
    
    @Override
    public void start() {
        // Set first so that, if preparing or seeking is still under way, onPrepared or
        // onSeekComplete calls start once they finish.
        mStarted.set(true);
        
        switch (mAudioPlaybackState.get()) {
            case Started:
            case Paused:
            case Prepared:
            case Completed:
            case Sought:
                mMediaPlayer.start();
                setAudioPlayerState(AudioPlaybackState.Started);
                
                return;
            case Initialized:
            case Stopped:
                // An Initialized or Stopped player must be prepared before it can play. Playback
                // then begins in onPrepared because mStarted is true.
                mMediaPlayer.prepareAsync();
                setAudioPlayerState(AudioPlaybackState.Preparing);
                
                return;
            case Error:
                // An errored player is reset and falls through to the Idle branch to reload the
                // current track.
                mMediaPlayer.reset();
                setAudioPlayerState(AudioPlaybackState.Idle);
            case Idle:
                if (mTrack != null) {
                    try {
                        // If setDataSource throws, the state moves to Error with FILE_NOT_FOUND
                        // for a FileNotFoundException and UNKNOWN for other IOExceptions.
                        mMediaPlayer.setDataSource(mContext, mTrack.mUri);
                        setAudioPlayerState(AudioPlaybackState.Initialized);
                        
                        mMediaPlayer.prepareAsync();
                        setAudioPlayerState(AudioPlaybackState.Preparing);
                    } catch (IOException e) {
                        e.printStackTrace();
                        
                        setAudioPlayerState(AudioPlaybackState.Error, new AudioPlayerException(e));
                    }
                }
                
                return;
            case Preparing:
                // Nothing to do until preparing finishes. The state is reported again so listeners
                // see the request.
                setAudioPlayerState(AudioPlaybackState.Preparing);
                
                return;
            case Seeking:
                setAudioPlayerState(AudioPlaybackState.Seeking);
                
                return;
            default:
                Log.w(LOG_TAG, "Error state when call start: " + mAudioPlaybackState.toString());
                
                return;
        }
    }

    
    @Override
    public void pause() {
        // Cleared before branching so that onPrepared or onSeekComplete pause rather than start
        // when they run.
        mStarted.set(false); 
        
        switch (mAudioPlaybackState.get()) {
            case Started:
            case Paused:
            case Completed:
                // These states fall through to the Prepared branch, which records Paused.
                mMediaPlayer.pause();
            // Prepared and Sought call MediaPlayer.pause() only when it is actually playing.
            case Prepared:
            case Sought:
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
                setAudioPlayerState(AudioPlaybackState.Paused);
                
                return;
            case Preparing:
                setAudioPlayerState(AudioPlaybackState.Preparing);
                
                return;
            case Seeking:
                setAudioPlayerState(AudioPlaybackState.Seeking);
                
                return;
            default:
                Log.w(LOG_TAG, "Error state when call pause: " + mAudioPlaybackState.toString());
                
                return;
        }
    }

    
    @Override
    public void stop() {
        mStarted.set(false);
        // A queued seek is dropped so a later prepare does not jump to an old position.
        mSeekToInPercent.set(-1);
        
        switch (mAudioPlaybackState.get()) {
            case Started:
            case Paused:
            case Completed:
            case Prepared:
            case Sought:
            case Stopped:
            case Preparing:
            case Seeking:
                // After stop the player must be prepared again, which start and seekTo do for the
                // Stopped state.
                mMediaPlayer.stop();
                setAudioPlayerState(AudioPlaybackState.Stopped);
                
                return;
            default:
                Log.w(LOG_TAG, "Error state when call stop: " + mAudioPlaybackState.toString());
                
                return;
        }
    }
    
    
    @Override
    public void seekTo(int percent) {
        // Percentages outside 0 to 100 are ignored.
        if (percent < 0 || percent > 100) {
            return;
        }
        
        switch (mAudioPlaybackState.get()) {
            case Started:
            case Paused:
            case Completed:
            case Sought:
            case Prepared: {
                // Converts percent to milliseconds. A 200000 ms track at 25 percent seeks to
                // 200000 * 25 / 100 = 50000 ms, and multiplying first keeps integer division from
                // losing the fraction.
                mMediaPlayer.seekTo(mMediaPlayer.getDuration() * percent / 100);
                setAudioPlayerState(AudioPlaybackState.Seeking);
                
                return;
            }
            case Initialized:
            case Stopped:
                // Starts preparing, then falls through to queue the seek for onPrepared.
                mMediaPlayer.prepareAsync();
                setAudioPlayerState(AudioPlaybackState.Preparing);
            case Preparing:
            case Seeking:
                // the seek is applied once preparing or the running seek has finished
                mSeekToInPercent.set(percent);
                
                return;
            case Error:
                // Resets, then falls through to load the track as start does, queuing the seek to
                // run after preparing.
                mMediaPlayer.reset();
                setAudioPlayerState(AudioPlaybackState.Idle);
            case Idle:
                if (mTrack == null) {
                    return;
                }
                
                try {
                    mMediaPlayer.setDataSource(mContext, mTrack.mUri);
                    setAudioPlayerState(AudioPlaybackState.Initialized);
                    
                    mMediaPlayer.prepareAsync();
                    setAudioPlayerState(AudioPlaybackState.Preparing);
                    
                    mSeekToInPercent.set(percent);
                } catch (IOException e) {
                    e.printStackTrace();
                    
                    setAudioPlayerState(AudioPlaybackState.Error, new AudioPlayerException(e));
                }
                
                return;
            default:
                Log.w(LOG_TAG, "Error state when call seekTo: " + mAudioPlaybackState.toString());
                
                return;
        }
    }
    
    
    @Override
    public boolean isStarted() {
        return mStarted.get();
    }

    
    /**
     * End and Error are checked first because mMediaPlayer is null after release.
     */
    @Override
    public boolean isPlaying() {
        if (mAudioPlaybackState.get() == AudioPlaybackState.End || mAudioPlaybackState.get() == AudioPlaybackState.Error) {
            return false;
        }
        
        return mMediaPlayer.isPlaying(); 
    }

    
    @Override
    public float getCurrentPositionInPercent() {
        if (mAudioPlaybackState.get() == AudioPlaybackState.End || mAudioPlaybackState.get() == AudioPlaybackState.Error) {
            return 0;
        }
        
        if (mSeekToInPercent.get() >= 0) {
            return mSeekToInPercent.get() / 100.0f;
        } 
        
        int total = getDuration();
        
        // getDuration returns 0 in states without a duration, which this guards against.
        return (total == 0) ? 0 : mMediaPlayer.getCurrentPosition() * 1.0f / total;
    }
    
    
    @Override
    public int getDuration() {
        // Only states in which MediaPlayer has a duration query it. Idle, Initialized, Preparing,
        // Error and End give 0.
        switch (mAudioPlaybackState.get()) {
            case Started:
            case Paused:
            case Stopped:
            case Completed:
            case Prepared:
            case Sought:
            case Seeking: 
                return mMediaPlayer.getDuration(); 
        }
        
        return 0;
    }
    
    
    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        if (mAudioPlaybackState.get() == AudioPlaybackState.End) {
            return;
        }
        
        // An errored player is reset first so the call is accepted. It then waits in Idle until
        // start or seekTo reloads the track.
        if (mAudioPlaybackState.get() == AudioPlaybackState.Error) {
            mMediaPlayer.reset();
            setAudioPlayerState(AudioPlaybackState.Idle);
        }
        
        mMediaPlayer.setVolume(leftVolume, rightVolume);
    }
    
    
    @Override
    public void setLooping(boolean looping) {
        if (mAudioPlaybackState.get() == AudioPlaybackState.End) {
            return;
        }
        
        // Same Error reset as setVolume, for the same reason.
        if (mAudioPlaybackState.get() == AudioPlaybackState.Error) {
            mMediaPlayer.reset();
            setAudioPlayerState(AudioPlaybackState.Idle);
        }
        
        mMediaPlayer.setLooping(looping);
    }
    

    @Override
    public void release() {
        // Guarded so a second release does nothing. Afterwards the state is End and play,
        // setVolume, setLooping and lockWifiIfRequire return early.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            
            setAudioPlayerState(AudioPlaybackState.End);
            mMediaPlayer = null;
            
            releaseWifiIfRequire();
        }
    }
    
    
    @Override
    public void setCallback(IAudioPlaybackCallback callback) {
        mCallback = callback;
    }
    
    
    @Override
    public void lockWifiIfRequire() {
        // Do not lock the wifi if it is on local file
        if (mAudioPlaybackState.get() != AudioPlaybackState.End && mTrack != null && !mTrack.mUri.getScheme().equalsIgnoreCase("file")) {
            // The isHeld check keeps the reference-counted lock from being acquired twice, so one
            // release frees it.
            if (!mWifiLock.isHeld()) {
                mWifiLock.acquire();
            }
        }
    }

    
    @Override
    public void releaseWifiIfRequire() {
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }


    @Override
    public void setTrack(AudioTrack track) {
        // Only records the track and drops a queued seek. The player keeps its old data source
        // until play resets it.
        if (!track.equals(mTrack)) {
            mTrack = track;
            mSeekToInPercent.set(-1); 
        }
    }
    
    
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mCallback != null) {
            mCallback.onBufferingUpdate(percent);
        }
    }
    
    
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Clears the intent to play, so a seek after completion ends paused until start is called.
        mStarted.set(false);
            
        setAudioPlayerState(AudioPlaybackState.Completed);
    }
    
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        mStarted.set(false);
        mSeekToInPercent.set(-1); 
        
        // AudioPlayerException maps what and extra to an AudioPlayerErrorCode.
        setAudioPlayerState(AudioPlaybackState.Error, new AudioPlayerException(what, extra));
        
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
    
    
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mMediaPlayer) {
            return;
        }
        
        setAudioPlayerState(AudioPlaybackState.Prepared);
         
        // getAndSet consumes the pending seek so it runs once. With a target, the player starts
        // and seekTo, now in the Prepared state, issues a real seek. That seek's completion then
        // decides between play and pause.
        int seekTarget = mSeekToInPercent.getAndSet(-1);
        
        if (seekTarget >= 0) {
            mMediaPlayer.start();
            
            seekTo(seekTarget);
        } else if (mStarted.get()) {
            start();
        } else {
            // In the Prepared state, pause only records Paused, since the player is not yet
            // playing.
            pause();
        }
    }
    
    
    @Override
    public void onSeekComplete(MediaPlayer mp) {
        setAudioPlayerState(AudioPlaybackState.Sought);
        
        // A seek queued while this one ran is applied now. Otherwise mStarted chooses between
        // start and pause.
        int seekTarget = mSeekToInPercent.getAndSet(-1);
        
        if (seekTarget >= 0) {
            seekTo(seekTarget);
        } else if (mStarted.get()) {
            start();
        } else {
            pause();
        }
    }

    
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Info events are not handled here.
        return false;
    }
}
