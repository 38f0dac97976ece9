/*
 * Runs audio playback in an Android service, built around the shared AudioPlayer singleton.
 * Activities bind through AudioPlayerBinder, call the control and query methods, and register
 * their own callbacks. The player reports only to mServiceCallback, which passes each status to
 * those callbacks and rebuilds the media notification. Notification buttons send PendingIntents
 * back to this service, and onStartCommand maps their actions onto the same control methods.
 * Tracks whose file turns out to be missing are skipped and dropped from the list: directly for
 * code 50006, and after a cloud lookup for 50000 and 50002.
 */
package com.obtazo.android.biu.core.audioplayer.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.obtazo.android.audiocore.AudioPlayer;
import com.obtazo.android.audiocore.AudioPlayerConfiguration;
import com.obtazo.android.audiocore.AudioPlayerState;
import com.obtazo.android.audiocore.AudioRepeatMode;
import com.obtazo.android.audiocore.exception.AudioPlayerException;
import com.obtazo.android.audiocore.model.AudioTrack;
import com.obtazo.android.audiocore.model.AudioTrackList;
import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.browserapiwrapper.OnBrowserListener;
import com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice.ICloudFile;
import com.obtazo.android.biu.common.CommonUtility;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.browser.cache.FileCloudDownloader;
import com.obtazo.android.biu.ui.browser.activity.audioplayer.AudioPlayerActivity;

import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioPlayerService extends Service {
    /**
     * These action strings are carried by the notification PendingIntents; onStartCommand compares
     * against the same literal values.
     */
    private final String ACTION_PLAY = "com.obtazo.android.audio.action.ACTION_PLAY";
    private final String ACTION_PAUSE = "com.obtazo.android.audio.action.ACTION_PAUSE";
    private final String ACTION_NEXT = "com.obtazo.android.audio.action.ACTION_NEXT";
    private final String ACTION_PREVIOUS = "com.obtazo.android.audio.action.ACTION_PREVIOUS";
    private final String ACTION_STOP = "com.obtazo.android.audio.action.ACTION_STOP";
    private final String ACTION_LAUNCH_NOW = "com.obtazo.android.audio.action.ACTION_LAUNCH_NOW";

    /**
     * The same id is used for startForeground and for notify, so each update replaces one
     * notification instead of adding another.
     */
    private final int NOTIFICATION_ID = 1080;

    private AudioPlayer mAudioPlayer;
    /**
     * Holds the repeat mode the user chose. Single-track mode overrides the player's mode but
     * leaves this value alone, so it can be reapplied to the next list.
     */
    private AudioRepeatMode mGlobalRepeatMode;
    /**
     * Holds the UI listeners that get copies of player events. It is created as a synchronized
     * list in onCreate and is null until then.
     */
    private List<AudioPlayer.AudioPlayerCallback> mUICallbackList;
    private NotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The player is a process-wide singleton, and the service installs itself as its callback.
        // UI code therefore registers through addAudioPlayerCallback rather than on the player.
        mAudioPlayer = AudioPlayer.getInstance();
        mAudioPlayer.init(new AudioPlayerConfiguration.Builder(this).build());
        mAudioPlayer.setCallback(mServiceCallback);
        // Seeds the saved repeat mode from whatever mode the player already holds.
        mGlobalRepeatMode = mAudioPlayer.getRepeatMode();
        mUICallbackList = Collections.synchronizedList(new ArrayList<AudioPlayer.AudioPlayerCallback>());
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification manager is handed over here before any notification is built. On
        // Android O and later, buildNotificationAfterLOP posts to a named channel.
        CommonUtility.setBIUNotificationChannel(mNotificationManager);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and only the default start result is returned.
        if (null != intent) {
            String action = intent.getAction();
            if ("com.obtazo.android.audio.action.ACTION_PLAY".equals(action)) {
                start();
            } else if ("com.obtazo.android.audio.action.ACTION_PAUSE".equals(action)) {
                pause();
            } else if ("com.obtazo.android.audio.action.ACTION_NEXT".equals(action)) {
                next();
            } else if ("com.obtazo.android.audio.action.ACTION_PREVIOUS".equals(action)) {
                previous();
            } else if ("com.obtazo.android.audio.action.ACTION_STOP".equals(action)) {
                // The notification's delete intent and cancel button also send ACTION_STOP.
                // Dismissing the notification therefore halts playback, and stopForeground(true)
                // removes it.
                stop();
                stopForeground(true);
            } else if ("com.obtazo.android.audio.action.ACTION_LAUNCH_NOW".equals(action)) {
                Intent activityIntent = new Intent(getApplicationContext(), AudioPlayerActivity.class);
                // NEW_TASK is needed to start an activity from a service context. CLEAR_TOP brings
                // an existing player activity to the front instead of stacking another one.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(activityIntent);
            }
        }
        // Returning the base Service result keeps the platform's default restart behaviour.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //not shot down the notification, but stop the audio player
        mAudioPlayer.stop();
        // Detaching the callback stops the singleton player from calling into this destroyed
        // instance and its UI list.
        mAudioPlayer.setCallback(null);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioPlayerBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients had unbound.
        return true;
    }

    /**
     * Gives bound clients the service instance itself, so they can call its public methods
     * directly.
     */
    public class AudioPlayerBinder extends Binder {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }


    /**
     * Duplicates are skipped using equals, so a listener registered twice still receives each
     * event once.
     */
    public void addAudioPlayerCallback(AudioPlayer.AudioPlayerCallback audioPlayercallback) {
        if (!mUICallbackList.contains(audioPlayercallback)) {
            mUICallbackList.add(audioPlayercallback);
        }
    }

    public void removeAudioPlayerCallback(AudioPlayer.AudioPlayerCallback audioPlayercallback) {
        if (mUICallbackList.contains(audioPlayercallback)) {
            mUICallbackList.remove(audioPlayercallback);
        }
    }

    /**
     * Loads a new list. With isSingleMode the player repeats one track; otherwise the saved global
     * mode is reapplied, so after a single-file play the user's chosen list mode returns.
     */
    public void setAudioList(@NonNull AudioTrackList audioTrackList, boolean isSingleMode) {
        mAudioPlayer.setAudioList(audioTrackList);
        if (isSingleMode) {
            mAudioPlayer.setRepeatMode(AudioRepeatMode.OneTrack);
        } else {
            mAudioPlayer.setRepeatMode(mGlobalRepeatMode);
        }
    }

    public void play(int index) {
        mAudioPlayer.play(index);
    }

    public void remove(int index) {
        mAudioPlayer.removeTrack(index);
    }

    public void remove(AudioTrack audioTrack) {
        mAudioPlayer.removeTrack(audioTrack);
    }

    public boolean isStarted() {
        return mAudioPlayer.isStarted();
    }
    
    public void seekTo(int timeInMills) {
        mAudioPlayer.seekTo(timeInMills);
    }

    public void start() {
        mAudioPlayer.start();
    }

    public void pause() {
        mAudioPlayer.pause();
    }

    public void stop() {
        mAudioPlayer.stop();
    }

    public void next() {
        mAudioPlayer.next();
    }

    public void previous() {
        mAudioPlayer.previous();
    }

    /**
     * Also records the mode as the global choice, so later non-single lists reuse it.
     */
    public void setRepeatMode(AudioRepeatMode repeatMode) {
        mAudioPlayer.setRepeatMode(repeatMode);
        mGlobalRepeatMode = repeatMode;
    }

    /**
     * Reports the player's live mode. While a single-mode list is loaded this is OneTrack, even if
     * the saved choice differs.
     */
    public AudioRepeatMode getRepeatMode() {
        return mAudioPlayer.getRepeatMode();
    }

    public AudioPlayerState getAudioPlayerState() {
        return mAudioPlayer.getCurrentState();
    }

    public AudioTrack getCurrentTrack() {
        return mAudioPlayer.getCurrentTrack();
    }

    public float getCurrentPositionInPercent() {
        return mAudioPlayer.getCurrentPositionInPercent();
    }

    public AudioPlayerException getCurrentException() {
        return mAudioPlayer.getCurrentException();
    }

    public AudioTrackList getAudioList() {
        return mAudioPlayer.getAudioList();
    }

    public int getAudioListSize() {
        return mAudioPlayer.getAudioListSize();
    }

    /**
     * Forwards one status event to every registered UI listener, in the order they were added.
     */
    private void sendCallback(AudioPlayerState audioPlayerState, AudioTrack track, Serializable exception) {
        if (mUICallbackList.size() > 0) {
            for (AudioPlayer.AudioPlayerCallback audioPlayercallback : mUICallbackList) {
                audioPlayercallback.onStatusUpdated(audioPlayerState, track, exception);
            }
        }
    }

    /**
     * Builds a fresh notification for the track on every status event. While playing, the service
     * is put in the foreground. Otherwise it leaves the foreground but keeps the notification and
     * reposts it, so the play button shows the current state. A null track removes the
     * notification entirely.
     */
    private void updateNotification(AudioTrack track) {
        if (null != track) {
            Notification notification = null;
            // Devices before Lollipop get a MediaStyle notification with standard actions; later
            // devices get the custom layouts.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                notification = buildNotificationBeforeLOP(track);
            } else {
                notification = buildNotificationAfterLOP(track);
            }
            // The priority is set on the built notification, so it applies to whichever builder
            // ran.
            notification.priority = Notification.PRIORITY_MAX;
            if (mAudioPlayer.isStarted()) {
                startForeground(NOTIFICATION_ID, notification);
            } else {
                stopForeground(false);
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        } else {
            stopForeground(true);
        }
    }

    private Notification buildNotificationBeforeLOP(AudioTrack track) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentIntent(generatePendingIntent(ACTION_LAUNCH_NOW));
        builder.setDeleteIntent(generatePendingIntent(ACTION_STOP));
        Bitmap icon = track.mAudioMetadata.getThumbnail();
        // Tracks without artwork fall back to the bundled music drawable.
        if (null == icon) {
            icon = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.music);
        }
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        // These indices refer to the actions in the order they are added below: previous, then
        // play or pause, then next.
        mediaStyle.setShowActionsInCompactView(0, 1, 2);
        mediaStyle.setShowCancelButton(true);
        mediaStyle.setCancelButtonIntent(generatePendingIntent(ACTION_STOP));

        String title = track.mAudioMetadata.getTitle();
        String artist = track.mAudioMetadata.getArtist();
        String album = track.mAudioMetadata.getAlbum();
        // Null metadata strings become empty text. setWhen(0) together with setShowWhen(false)
        // hides the timestamp.
        builder.setSmallIcon(R.drawable.notification_play)
                .setContentTitle(null == title ? "" : title)
                .setContentText(null == artist ? "" : artist)
                .setSubText(null == album ? "" : album)
                .setLargeIcon(icon)
                .setStyle(mediaStyle)
                .setAutoCancel(false)
                .setWhen(0).setShowWhen(false);
        builder.addAction(R.drawable.notification_audio_previous_white, "Previous",
                generatePendingIntent(ACTION_PREVIOUS));
        // The middle action follows the current state: Pause while playback is started, Play
        // otherwise.
        if(isStarted()){
            builder.addAction(R.drawable.notification_audio_pause_white, "Pause",
                    generatePendingIntent(ACTION_PAUSE));
        }else{
            builder.addAction(R.drawable.notification_audio_play_white, "Play",
                    generatePendingIntent(ACTION_PLAY));
        }
        builder.addAction(R.drawable.notification_audio_next_white, "Next",
                generatePendingIntent(ACTION_NEXT));
        return builder.build();
    }

    /**
     * Builds a base notification with a small icon and intents. It then replaces the collapsed and
     * expanded views with two separate RemoteViews, each filled by configRemoteViews.
     */
    private Notification buildNotificationAfterLOP(AudioTrack track) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        builder.setContentIntent(generatePendingIntent(ACTION_LAUNCH_NOW));
        builder.setDeleteIntent(generatePendingIntent(ACTION_STOP));

        builder.setSmallIcon(R.drawable.notification_play)
                .setAutoCancel(false)
                .setWhen(0).setShowWhen(false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // From Android O onward a channel id is required for the notification to be shown.
            builder.setChannelId("nero_biu_notification_channel");
        }
        Notification bnotification = builder.build();

        RemoteViews remoteViewsBig = new RemoteViews(getPackageName(), R.layout.notification_music_big);
        configRemoteViews(remoteViewsBig, track);

        bnotification.bigContentView = remoteViewsBig;

        RemoteViews remoteViewsNormal = new RemoteViews(getPackageName(), R.layout.notification_music_normal);
        configRemoteViews(remoteViewsNormal, track);
        bnotification.contentView = remoteViewsNormal;

        return bnotification;
    }

    /**
     * All actions share request code 0, but each intent has a different action, so each button
     * keeps its own PendingIntent instead of overwriting another's. FLAG_IMMUTABLE keeps senders
     * from changing the wrapped intent.
     */
    private PendingIntent generatePendingIntent(String action) {
        Intent intent = new Intent(getApplicationContext(), AudioPlayerService.class);
        intent.setAction(action);
        PendingIntent pendingIntent =
                PendingIntent.getService(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
        return pendingIntent;
    }

    /**
     * Fills one custom layout with artwork, metadata text and button targets. The same view ids
     * must exist in both notification layouts.
     */
    private void configRemoteViews(RemoteViews remoteViews, AudioTrack track) {
        Bitmap icon = track.mAudioMetadata.getThumbnail();
        if (null == icon) {
            remoteViews.setImageViewResource(R.id.thumbnail, R.drawable.music);
        } else {
            remoteViews.setImageViewBitmap(R.id.thumbnail, icon);
        }

        remoteViews.setTextViewText(R.id.title, track.mAudioMetadata.getTitle());
        remoteViews.setTextViewText(R.id.artist, track.mAudioMetadata.getArtist());
        remoteViews.setTextViewText(R.id.album, track.mAudioMetadata.getAlbum());

        // The play_pause button switches icon and action with the playback state. The notification
        // must therefore be rebuilt after each state change to stay correct.
        if (isStarted()) {
            remoteViews.setImageViewResource(R.id.play_pause, R.drawable.notification_audio_pause_white);
            remoteViews.setOnClickPendingIntent(R.id.play_pause, generatePendingIntent(ACTION_PAUSE));
        } else {
            remoteViews.setImageViewResource(R.id.play_pause, R.drawable.notification_audio_play_white);
            remoteViews.setOnClickPendingIntent(R.id.play_pause, generatePendingIntent(ACTION_PLAY));
        }
        remoteViews.setOnClickPendingIntent(R.id.previous, generatePendingIntent(ACTION_PREVIOUS));
        remoteViews.setOnClickPendingIntent(R.id.next, generatePendingIntent(ACTION_NEXT));
        remoteViews.setOnClickPendingIntent(R.id.stop, generatePendingIntent(ACTION_STOP));
    }

    /**
     * Acts as the single receiver of player events. Non-error events, and errors other than 50006,
     * 50000 and 50002, are passed unchanged to the UI listeners and the notification.
     */
    private AudioPlayer.AudioPlayerCallback mServiceCallback = new AudioPlayer.AudioPlayerCallback() {
        @Override
        public void onStatusUpdated(AudioPlayerState state, AudioTrack audioTracks, Serializable exception) {
            if (AudioPlayerState.Error == state) {
                int errorCode = ((AudioPlayerException)exception).getErrorCode();
                // For code 50006, the error is reported first. Then next() runs before remove(),
                // so playback has already moved on when the failed track leaves the list. Finally,
                // the UI gets the player's new state, track and exception.
                if (50006 == errorCode) {
                    sendCallback(state, audioTracks, exception);
                    updateNotification(audioTracks);

                    next();
                    remove(audioTracks);

                    sendCallback(mAudioPlayer.getCurrentState(), mAudioPlayer.getCurrentTrack(),
                            mAudioPlayer.getCurrentException());

                } else if (50000 == errorCode ||
                        50002 == errorCode) {
                    // check whether the file still exists; a missing file is reported as not found
                    FileCloudDownloader loader = FileCloudDownloader.getInstance();
                    // Here the UI update waits until the lookup by track id completes. A true res
                    // with a null file counts as a missing file: it is reported with a new
                    // FileNotFoundException and skipped as for 50006. Any other result forwards
                    // the original error.
                    loader.getFileByIdAsync(audioTracks.mId.toString(), new OnBrowserListener() {
                        @Override
                        public void onGetFileResult(boolean res, ICloudFile file, BIUException browserException) {
                            if (res && file == null) {
                                sendCallback(state, audioTracks, new AudioPlayerException(new FileNotFoundException()));
                                updateNotification(audioTracks);

                                next();
                                remove(audioTracks);

                                sendCallback(mAudioPlayer.getCurrentState(), mAudioPlayer.getCurrentTrack(),
                                        mAudioPlayer.getCurrentException());
                            } else {
                                sendCallback(state, audioTracks, exception);
                                updateNotification(audioTracks);
                            }
                        }
                    });
                } else {
                    sendCallback(state, audioTracks, exception);
                    updateNotification(audioTracks);
                }
            } else {
                sendCallback(state, audioTracks, exception);
                updateNotification(audioTracks);
            }
        }

        @Override
        public void onBufferingUpdate(int percent) {
            if (mUICallbackList.size() > 0) {
                for (AudioPlayer.AudioPlayerCallback audioPlayercallback : mUICallbackList) {
                    audioPlayercallback.onBufferingUpdate(percent);
                }
            }
        }
    };
}
