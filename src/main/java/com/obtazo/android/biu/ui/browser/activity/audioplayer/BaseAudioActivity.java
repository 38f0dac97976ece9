/*
 * Base for the audio screens that starts and binds the player service and relays its status to
 * subclasses. When the service connects, it registers itself as a player callback if the screen is
 * already started. It then replays the current state with isFromPlayerService false and calls
 * onAudioPlayerServiceConnected. onStart and onStop add and remove the callback, so live updates
 * arrive only while the screen is visible. The three-argument callback from the service forwards
 * with true. Subclasses also get a delete helper that asks for confirmation, a share helper that
 * sends a link, and error-code handling.
 */
package com.obtazo.android.biu.ui.browser.activity.audioplayer;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.obtazo.android.audiocore.AudioPlayer;
import com.obtazo.android.audiocore.AudioPlayerState;
import com.obtazo.android.audiocore.model.AudioTrack;
import com.obtazo.android.audiocore.model.AudioTrackList;
import com.obtazo.android.biu.R;
import com.obtazo.android.biu.common.ToastEx;
import com.obtazo.android.biu.core.audioplayer.service.AudioPlayerService;
import com.obtazo.android.biu.core.browser.BrowserFile;
import com.obtazo.android.biu.core.browser.cache.FileCloudDownloader;
import com.obtazo.android.biu.ui.backup.activity.account.SignInActivity;
import com.obtazo.android.biu.ui.backup.view.Dialog;

import java.io.Serializable;

public abstract class BaseAudioActivity extends AppCompatActivity implements AudioPlayer.AudioPlayerCallback {

    protected AudioPlayerService mAudioPlayerService;
    /**
     * The connection may finish before or after onStart. The callback is registered here only when
     * the lifecycle is at least STARTED; otherwise onStart registers it.
     */
    protected ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mAudioPlayerService = ((AudioPlayerService.AudioPlayerBinder) iBinder).getService();
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                mAudioPlayerService.addAudioPlayerCallback(BaseAudioActivity.this);
            }
            onStatusUpdated(mAudioPlayerService.getAudioPlayerState(), mAudioPlayerService.getCurrentTrack(),
                    mAudioPlayerService.getCurrentException(), false);
            onAudioPlayerServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared on disconnect; onStart and onStop check for null before using it.
            mAudioPlayerService = null;
        }
    };

    /**
     * Filled by subclasses from the service's list and read by their adapters.
     */
    protected AudioTrackList mAudioTrackList;

    /**
     * Set by subclasses; it may stay null, which is why shareTrack checks it.
     */
    protected ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting the service before binding keeps it running after the unbind in onDestroy, so
        // it outlives this screen.
        Intent service = new Intent(getApplicationContext(), AudioPlayerService.class);
        startService(service);
        bindService(service, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mAudioPlayerService != null) {
            mAudioPlayerService.addAudioPlayerCallback(this);
            // Replays the current state after a restart, since updates sent while stopped were not
            // received.
            onStatusUpdated(mAudioPlayerService.getAudioPlayerState(), mAudioPlayerService.getCurrentTrack(),
                    mAudioPlayerService.getCurrentException(), false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mAudioPlayerService != null) {
            mAudioPlayerService.removeAudioPlayerCallback(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the bindService call made in onCreate.
        unbindService(mConnection);
    }

    @Override
    public void onStatusUpdated(AudioPlayerState state, AudioTrack track, Serializable extra) {
        onStatusUpdated(state, track, extra, true);
    }

    protected abstract void onAudioPlayerServiceConnected();
    protected abstract void onStatusUpdated(AudioPlayerState state, AudioTrack track, Serializable extra, boolean isFromPlayerService);

    protected void removeTrack(final AudioTrack track, final onDeleteAudioTrackListener listener) {
        if (track != null) {
            final Dialog alertDialog = new Dialog(this);

            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_items_delete, null);
            ((TextView)dialogView.findViewById(R.id.delete_msg)).setText(R.string.delete_item_from_list_confirm);
            alertDialog.setView(dialogView);

            alertDialog.setOkButton(getString(R.string.delete), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deleting the last track closes the screen. The listener is still told about
                    // the delete and the dialog is still dismissed.
                    mAudioPlayerService.remove(track);

                    if (mAudioPlayerService.getAudioListSize() == 0) {
                        finish();
                    }

                    if (listener != null) {
                        listener.onDeleteEnd(track, true);
                    }

                    alertDialog.dismiss();
                }
            });

            alertDialog.setCancelButton(getString(R.string.cancel), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // Cancelling reports isDeleted false and changes nothing.
                        listener.onDeleteEnd(track, false);
                    }

                    alertDialog.dismiss();
                }
            });

            alertDialog.show();
        }
    }

    protected void shareTrack(final AudioTrack track) {
        if (track != null) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.VISIBLE);
            }

            // The cast requires the track's original file to be a BrowserFile.
            BrowserFile browserFile = (BrowserFile) track.mAudioMetadata.getOriginalAudioFile();
            // On errorCode 0, result is cast to String and sent as plain text. The spinner is
            // hidden on the UI thread whatever the outcome.
            browserFile.enableShare(null, null, null, new FileCloudDownloader.onCommonCloudResultListener() {
                @Override
                public void onResult(final int errorCode, final Object result) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mProgressBar != null) {
                                mProgressBar.setVisibility(View.INVISIBLE);
                            }

                            if (errorCode == 0) {
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, (String) result);

                                try {
                                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share)));
                                } catch (ActivityNotFoundException ex) {
                                    // When no app can take the share intent, code 600 is handled
                                    // like any other failure.
                                    handleErrorCode(600);
                                }
                            } else {
                                handleErrorCode(errorCode);
                            }
                        }
                    });
                }
            });
        }
    }

    protected void handleErrorCode(int errorCode) {
        // 204: the user has to sign in again
        if (errorCode == 204) {
            startActivity(new Intent(this, SignInActivity.class));
        } else {
            // Every other code, including 600 from shareTrack, becomes an error toast.
            ToastEx.showErrorMessage(this, errorCode);
        }
    }

    /**
     * Reports the result of removeTrack: true after a confirmed removal, false on cancel.
     */
    protected interface onDeleteAudioTrackListener {
        void onDeleteEnd(AudioTrack track, boolean isDeleted);
    }
}
