package com.obtazo.android.biu.ui.browser.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.core.view.MenuItemCompat;
import androidx.lifecycle.Lifecycle;

import com.obtazo.android.audiocore.AudioPlayer;
import com.obtazo.android.audiocore.AudioPlayerState;
import com.obtazo.android.audiocore.model.AudioTrack;
import com.obtazo.android.biu.R;
import com.obtazo.android.biu.core.audioplayer.service.AudioPlayerService;
import com.obtazo.android.biu.ui.browser.activity.audioplayer.AudioPlayerActivity;

import java.io.Serializable;

/**
 * Music Browser with an action bar equalizer indicator
 * It has an action bar equalizer indicator to indicate whether music is playing
 * User can click on the indicator to entry music player interface
 *
 */
public class MusicBrowserWithIndicatorActivity extends BrowserActionBarActivity implements AudioPlayer.AudioPlayerCallback {

    protected AudioPlayerService mAudioPlayerService;

    /**
     * Binding is asynchronous. Until onServiceConnected runs, mAudioPlayerService is null, so no
     * indicator is shown and onStart registers no callback.
     */
    protected ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. The IBinder is cast to the
			// service's binder class to access it directly.
			mAudioPlayerService = ((AudioPlayerService.AudioPlayerBinder)service).getService();
            // The callback is registered here as well as in onStart, because the first onStart can
            // run before the service is bound; a bind that completes after onStop registers none.
            if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                mAudioPlayerService.addAudioPlayerCallback(MusicBrowserWithIndicatorActivity.this);
            }
            runOnUiThread(new Runnable() {
				@Override
				public void run() {
                    // Rebuilds the menu now that the service is known, so the indicator can
                    // appear.
                    invalidateOptionsMenu();
				}
            });
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			mAudioPlayerService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(getApplicationContext(), AudioPlayerService.class);
		// Starting as well as binding keeps the service running after unbindService in onDestroy,
		// so playback can outlive this activity.
		startService(intent);
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if(mAudioPlayerService != null)
		{
			mAudioPlayerService.addAudioPlayerCallback(MusicBrowserWithIndicatorActivity.this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Removing the callback while stopped means status updates only rebuild the menu while
		// visible; onStart adds it back.
		if(mAudioPlayerService != null) {
			mAudioPlayerService.removeAudioPlayerCallback(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindService(mConnection);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.audio_player_indicator) {
			Intent intent = new Intent(this, AudioPlayerActivity.class);
			startActivity(intent);
		}
		return super.onOptionsItemSelected(item);
	}

	View.OnClickListener mMenuPlayingClickListener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MusicBrowserWithIndicatorActivity.this, AudioPlayerActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * The indicator is inflated only when the service is bound and its audio list is non-empty;
	 * otherwise the menu stays empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		if(mAudioPlayerService != null && mAudioPlayerService.getAudioListSize() > 0){
		    getMenuInflater().inflate(R.menu.menu_audio_player_indicator, menu);

		    ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setOnClickListener(mMenuPlayingClickListener);

		    MenuItem menuPlaying = menu.findItem(R.id.audio_player_indicator);
		    // Taps on a custom action view go to its own listener rather than
		    // onOptionsItemSelected, hence mMenuPlayingClickListener.
		    MenuItemCompat.setActionView(menuPlaying, imageView);
		    if(mAudioPlayerService.isStarted()) {
			    imageView.setImageResource(R.drawable.ic_equalizer_white_36dp);
			    // The cast requires ic_equalizer_white_36dp to be an animation-list drawable.
			    AnimationDrawable anim = (AnimationDrawable) imageView.getDrawable();
			    anim.start();
		    }else{
			    imageView.setImageResource(R.drawable.action_equalizer_1_white);
		    }
		    menuPlaying.setVisible(true);
		}

		return true;
	}

	@Override
	public void onStatusUpdated(AudioPlayerState newState, AudioTrack playerAudio, Serializable extras) {
		// Play-state changes switch the indicator between animated and still, so the menu is
		// rebuilt on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				invalidateOptionsMenu();
			}
		});
	}

	@Override public void onBufferingUpdate(int percent) { }
}
