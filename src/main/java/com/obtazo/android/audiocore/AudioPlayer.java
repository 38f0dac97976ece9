package com.obtazo.android.audiocore;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.obtazo.android.audiocore.exception.AudioPlayerException;
import com.obtazo.android.audiocore.model.AudioTrack;
import com.obtazo.android.audiocore.model.AudioTrackList;
import com.obtazo.android.audiocore.playback.AudioFilePlayback;
import com.obtazo.android.audiocore.playback.AudioPlaybackState;
import com.obtazo.android.audiocore.playback.IAudioPlayback;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Singleton audio player
 * <h1>How to use it</h1>
 * 1. Get the instance + initialize with a configuration model of the current audio player
 * <pre>
 * {@code
 * AudioPlayer mPlayer = AudioPlayer.getInstance();
 * mPlayer.init(AudioPlayerConfiguration); 
 * }
 * </pre>
 * 2. Create an list of audio tracks, could set repeat mode 
 * <pre>
 * {@code
 * AudioTrackList mAudioTrackList = AudioTrackList.createEmptyAudioList(); 
 * ... 
 * ...Fill this list 
 * ... 
 * if (mAudioTrackList != null && mAudioTrackList.size() > 0){ 
 *      mPlayer.setRepeatMode(AudioRepeatMode.RepeatAll); 
 *      mPlayer.setAudioList(mAudioTrackList); 
 * } 
 * }
 * </pre>
 * 3. Set a callback to react on any status change: playing track or being buffered, error track or 
 * error (Handing over an AudioPlayerException instance)
 * <pre>
 * {@code
 * mPlayer.setCallback(AudioPlayerCallback); 
 * }
 * </pre>
 * 4. Start playing
 * <pre>
 * {@code
 * //1. Play with a specified audio track, a new list is created if none is set 
 * mAudioPlayer.play(AudioTrack); 
 * 
 * //2. Play the track at a position in the list
 * mAudioPlayer.play(int index); 
 * }
 * </pre>
 * 5. Change to next track, repeat according to the repeat mode
 * <pre>
 * {@code
 * mPlayer.next(); 
 * }
 * </pre>
 * 6. Change to previous track, repeat according to the repeat mode
 * <pre>
 * {@code
 * mPlayer.previous(); 
 * }
 * </pre>
 * 7. Seek to a specified position
 * <pre>
 * {@code
 * mPlayer.seekTo(int percent); 
 * }
 * </pre>
 * 8. Stop playing
 * <pre>
 * {@code
 * mPlayer.stop(); 
 * }
 * </pre>
 */

public class AudioPlayer implements IAudioPlayback.IAudioPlaybackCallback {
	
	/**
	 * Created lazily by getInstance(). The static media button receiver reaches the player only
	 * through this instance.
	 */
	private static AudioPlayer sInstance;
	/**
	 * Status related fields
	 */
	private AtomicReference<AudioPlayerState> mAudioPlayerSate = new AtomicReference<AudioPlayerState>(
			AudioPlayerState.Stopped);
	//Only Generate state callback while its states are changed or audiotrack is changed.
	private AudioPlayerState mLastState = AudioPlayerState.Stopped;
	/**
	 * Paired with mLastState to suppress repeated callbacks. While it is null, every updateState
	 * call broadcasts.
	 */
	private AudioTrack mLastTrack = null;
	private AudioPlayerException mCurrentException = null;

	/**
	 * Created on demand by createAudioPlayback() and set back to null only in
	 * releaseAfterAudioFocusLoss(). A null value means no internal player is holding resources.
	 */
	private IAudioPlayback mAudioPlayback;
	/**
	 * Holds a clone of the list passed to setAudioList(), so later edits to the caller's list do
	 * not reach the player.
	 */
	private AudioTrackList mAudioTrackList;
	private AtomicReference<AudioRepeatMode> mRepeatMode = new AtomicReference<AudioRepeatMode>(AudioRepeatMode.RepeatAll);

	private AudioPlayerCallback mCallback;
	private Context mContext;
	private AudioPlayerConfiguration mConfiguration;

	/**
	 * Audio hardware control keys releated fields
	 */
	private ComponentName mMediaButtonEventReceiver;
	private RemoteControlClient mRemoteControlClient;
	private boolean mAudioBecomingNoisyReceiverRegistered = false;

	public interface AudioPlayerCallback {
		
		/**
		 * Callback configured to handle some specified changes, each change will be passed to this method with 
		 * corresponding information
		 * 
		 * @param state
		 *            current player state
		 * @param currentAudioTrack
		 *            current audio
		 * @param exception
		 *            If having, the filling this wrapper while state is error
		 */
		void onStatusUpdated(AudioPlayerState state, AudioTrack currentAudioTrack, Serializable exception);

		/**
		 * Callback configured to handle buffering percentage update info 
		 * @param percent
		 */
		void onBufferingUpdate(int percent);
	}

	/**
	 * Audio focus handling
	 */
	private AudioManager mAudioManager;
	/**
	 * Gaining focus resumes through start(). A transient loss pauses and a permanent loss stops.
	 * Ducking drops the volume to 10%, and startAfterAudioFocusGain() restores full volume on the
	 * next start.
	 */
	private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			// Focus gain case
			case AudioManager.AUDIOFOCUS_GAIN:
				start();
				break;
			// Resource loss case
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				pause();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				stop();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (mAudioPlayback != null && mAudioPlayback.isPlaying()) {
					mAudioPlayback.setVolume(0.1f, 0.1f);
				}
				break;
			}
		}
	};

	/**
	 * Registered only while playing with mEnableHandlingAudioBecomingNoisy set. It pauses rather
	 * than stops, so playback can be resumed later.
	 */
	private BroadcastReceiver mAudioBecomingNoisyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
				pause();
			}
		}
	};

	/**
	 * Singleton pattern implementation
	 */
	public static AudioPlayer getInstance() {
		if (sInstance == null) {
			sInstance = new AudioPlayer();
		}
		return sInstance;
	}

	/**
	 * Private, so every caller shares the instance from getInstance().
	 */
	private AudioPlayer() {

	}

	/**
	 * Initialize the audio player
	 * 
	 */
	public void init(AudioPlayerConfiguration configuration) {

		// Stops before the configuration is replaced. Without an internal player, this still
		// records Stopped. On the first call mConfiguration is still null, so updateState skips
		// the remote control client.
		stop();

		mRepeatMode.set(AudioRepeatMode.RepeatAll);

		mConfiguration = configuration;
		mContext = mConfiguration.mContext;

		// 1. Init media button receiver
		if (mConfiguration.mEnableHardwarePlaybackControlKeys) {
			// Only set when hardware keys are enabled. The remote control client below targets
			// this component, which is why Builder.build() forces hardware keys on together with
			// it.
			mMediaButtonEventReceiver = new ComponentName(mContext.getPackageName(),
					HardwarePlaybackControlKeysReceiver.class.getName());
		}

		// 2. Init remote control client, only enabled by default before Android 5.0
		if (mConfiguration.mEnableRemoteControlClient) {
			Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			mediaButtonIntent.setComponent(mMediaButtonEventReceiver);
			PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(mContext, 0, mediaButtonIntent,
					PendingIntent.FLAG_IMMUTABLE);
			// Hardware controllers are offered only play/pause, next and previous.
			mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
			mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
					| RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);
		}

		// 3. Get needed resources
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

	}

	/********************** Callback handler... *****************************/

	@Override
	public void onBufferingUpdate(int percent) {
		
		// Ignored when there is no current track. The percent is kept on the track and reset to 0
		// when a new track reaches Initialized.
		if (mAudioTrackList != null && mAudioTrackList.getCurrentTrack() != null) {
			// Persist the percent into the current audiotrack object
			mAudioTrackList.getCurrentTrack().mBufferedPercent = percent;

			if (mCallback != null) {
				mCallback.onBufferingUpdate(percent);
			}
			
		}
	}

	@Override
	public void onStatusChanged(AudioPlaybackState playbackSate, AudioPlayerException exception) {
		
		if (mAudioTrackList != null) {
			AudioTrack currentTrack = mAudioTrackList.getCurrentTrack();
			
			// A null state sends no callback after the switch. Prepared deliberately leaves it
			// null.
			AudioPlayerState state = null;

			switch (playbackSate) {
			case Idle:
				state = AudioPlayerState.Preparing;
				break;

			case Initialized:
				state = AudioPlayerState.Preparing;
				
				// Reset buffered info for the new track
				if (null != currentTrack){
					currentTrack.mBufferedPercent = 0; 
				}
				break;

			case Prepared:
				//Take the opportunity to set the duration
				if (currentTrack != null  && currentTrack.mDuration == 0){
					// Only fills a duration that is still 0, so a known duration is kept. It is
					// pushed to the remote control client when Started is reported.
					currentTrack.mDuration = mAudioPlayback.getDuration();
				}
				state = null;
				break;

			case Preparing:
				// Reported as Paused when the internal player was not started. For example,
				// seekTo() on a fresh player sets a track without playing it.
				if (mAudioPlayback.isStarted()) {
					state = AudioPlayerState.Preparing;
				} else {
					state = AudioPlayerState.Paused;
				}
				break;

			case Started:
				state = AudioPlayerState.Started;
				
				//Lock resource if needed...
				if (mConfiguration.mEnableResourceLock){
					// The wifi lock is taken on Started and released on Paused, both only when
					// mEnableResourceLock is set.
					mAudioPlayback.lockWifiIfRequire();
				}
				break;

			case Paused:
				state = AudioPlayerState.Paused;
				
				//Release resource if needed...
				if (mConfiguration.mEnableResourceLock){
					mAudioPlayback.releaseWifiIfRequire();
				}
				
				break;

			case Stopped:
				state = AudioPlayerState.Stopped;
				
				// Update status info firstly and then release resource...
				updateState(state, currentTrack, exception);

				// Release audio focus and resources
				if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager
						.abandonAudioFocus(mOnAudioFocusChangeListener)) {
					// Resources are released only if abandoning focus is granted. Otherwise the
					// internal player and receivers stay in place.
					releaseAfterAudioFocusLoss();
				}
				
				// Returns so the shared updateState after the switch does not run a second time.
				return;

			case Completed:
				state = AudioPlayerState.Completed;

				//Update state firstly and then move to the next track
				updateState(state, currentTrack, exception);

				// Auto-advance passes true, while next() and previous() pass false. A null result
				// means the list is finished under the current repeat mode, so focus and resources
				// are released.
				AudioTrack track = mAudioTrackList.moveToNextTrack(mRepeatMode.get(), true);

				if (track != null) {
					start();
				} else {
					// Release audio focus lock here while reaching the end of the play list
					if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager
							.abandonAudioFocus(mOnAudioFocusChangeListener)) {
						releaseAfterAudioFocusLoss();
					}
				}
				
				return;

			case Error:
				state = AudioPlayerState.Error;
				
				//Update with the error info firstly...
				updateState(state, currentTrack, exception);

				// Release audio focus and resources
				if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager
						.abandonAudioFocus(mOnAudioFocusChangeListener)) {
					releaseAfterAudioFocusLoss();
				}
				return;

			case Seeking:
				// Same rule as Preparing: Seeking on a player that was not started is reported as
				// Paused.
				if (mAudioPlayback.isStarted()) {
					state = AudioPlayerState.Seeking;
				} else {
					state = AudioPlayerState.Paused;
				}
				break;
			}

			if (null != state) {
				updateState(state, currentTrack, exception);
			}
		}
	}

	/********************** External interface... *****************************/

	/**
	 * Set player status callback 
	 * @param callback
	 *            message will be handled with AudioPlayerState, AudioTrack and Some Exception instance if having
	 */
	public void setCallback(AudioPlayerCallback callback) {
		this.mCallback = callback;
	}

	/**
	 * Set audio list to be played, current audio track will also be changed if this method is called
	 * 
	 * @param newList
	 */
	public void setAudioList(AudioTrackList newList) {
		// Trying to avoid resetting each time with setting the same audio list
		if (newList != null && newList.size() > 0 && !newList.equals(mAudioTrackList)) {
			// Stops before swapping lists, so Stopped is reported with the old current track.
			stop();
			// Cloned so the caller's list stays separate. The equals check above compares against
			// this internal clone.
			this.mAudioTrackList = newList.clone();
		}
	}

	/**
	 * Play the audio track at a position of the current audio list
	 * 
	 * @param index
	 *            Position in the list, start with 0
	 */
	public void play(int index) {
		// A null result from setCurrentTrack leaves playback unchanged.
		if (mAudioTrackList != null && mAudioTrackList.setCurrentTrack(index) != null) {
			start();
		}
	}

	/**
	 * Play with a specified audio track, if there is no audio list available, a new one will be created with this
	 * audio track added inside
	 */
	public void play(AudioTrack track) {
		if (track == null){
			return;
		}
		
		//Create an audio list if none exists
		if (mAudioTrackList == null){
			mAudioTrackList = AudioTrackList.createEmptyAudioList();
		}

		if (mAudioTrackList.size() == 0) {
			// Add the track if the list is empty
			mAudioTrackList.addTrack(track);
			start();
		} else {
			// In a non-empty list the given track is not added. Playback starts only if
			// setCurrentTrack accepts it.
			if (mAudioTrackList.setCurrentTrack(track) != null) {
				start();
			}
		}
	}

	/**
	 * Start or resume playback.
	 * <p>
	 * Requests audio focus and only starts if it is granted
	 */
	public void start() {
		
		//Requires a current track and granted audio focus
		if (mAudioTrackList != null && mAudioTrackList.getCurrentTrack() != null
				&& AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(
				mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {

			//Re-config the client with audio focus granted callback called
			startAfterAudioFocusGain();
		}
		
	}

	/**
	 * Pause the playback<p>
	 * 
	 * No check for audio focus state, method will only pause the internal player
	 */
	public void pause() {

		// Only the internal player is paused. Audio focus is kept, and resources are released only
		// on Stopped, Error, or Completed at the end of the list.
		if (mAudioPlayback != null) {
			mAudioPlayback.pause();
		}

	}

	/**
	 * Stop internal player
	 */
	public void stop() {
		
		// Without an internal player nothing would emit a Stopped callback, so the state is
		// recorded here directly.
		if (mAudioPlayback != null) {
			// Process player object existing case
			mAudioPlayback.stop();
		} else {
			// Process player object not existing case
			updateState(AudioPlayerState.Stopped, getCurrentTrack(), null);
		}
	}

	/**
	 * Next audio based on the repeat mode
	 */
	public void next() {
		
		// A null result means there is no next track under the repeat mode, and nothing starts.
		if (mAudioTrackList != null && mAudioTrackList.moveToNextTrack(mRepeatMode.get(), false) != null) {
			start();
		}
	}

	/**
	 * Previous audio based on the repeat mode
	 */
	public void previous() {
		
		if (mAudioTrackList != null && mAudioTrackList.moveToPreviousTrack(mRepeatMode.get(), false) != null) {
			start();
		}
	}


	/**
	 * Seek to a position based on the current audio track, internal player will be simply created on-demand
	 * 
	 * @param percent
	 */
	public void seekTo(int percent) {
		
		if (mAudioTrackList != null && mAudioTrackList.getCurrentTrack() != null) {
			// Create
			if (mAudioPlayback == null) {

				// The player created here gets a track but is never played, and no audio focus is
				// requested. Status callbacks then report Paused rather than Seeking.
				createAudioPlayback();
				
				mAudioPlayback.setTrack(mAudioTrackList.getCurrentTrack());
			}

			mAudioPlayback.seekTo(percent);
		}
	}


	/**
	 * Whether if it was started
	 */
	public boolean isStarted() {

		// Preparing counts as started. The play/pause key therefore pauses during buffering, and
		// removeTrack restarts playback.
		switch (mAudioPlayerSate.get()) {
		case Started:
		case Seeking:
		case Preparing:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Set volume for this player this is used while audio not loss but duck...
	 * 
	 * @param leftVolume
	 * @param rightVolume
	 */
	public void setVolume(float leftVolume, float rightVolume) {

		// Create internal player on demand
		if (mAudioPlayback == null) {
			// The player created here has no track and holds no audio focus.
			createAudioPlayback();
		}

		mAudioPlayback.setVolume(leftVolume, rightVolume);
	}

	/**
	 * Remove a track from the current audio list, stop playing if the list is empty
	 * 
	 * @param index
	 */
	public void removeTrack(int index) {
		// After a removal, a started player restarts on whatever track is now current. Otherwise
		// Stopped is reported with that track, so callers learn the new current track.
		if (mAudioTrackList != null && mAudioTrackList.removeTrack(index)) {
			if (mAudioTrackList.size() > 0) {

				// Resume playing...
				if (isStarted()) {
					start();
				} else {
					updateState(AudioPlayerState.Stopped, mAudioTrackList.getCurrentTrack(), null);
				}
			} else {
				stop();
			}
		}
	}

	/**
	 * Remove audio from player list with specified audio track
	 * 
	 * @param track
	 */
	public void removeTrack(AudioTrack track) {

		if (mAudioTrackList != null){
			removeTrack(mAudioTrackList.indexOf(track));
		}
	}

	/**
	 * Remove current audio track from list
	 */
	public void removeCurrentTrack() {

		if (mAudioTrackList != null){
			removeTrack(mAudioTrackList.getIndex());
		}
	}

	/**
	 * Add track to the audio list
	 */
	public void addTrack(AudioTrack track) {
		// Dropped when no list exists yet. play(AudioTrack) is what creates a list.
		if (mAudioTrackList != null){
			mAudioTrackList.addTrack(track);
		}
	}

	/**
	 * Set repeat mode
	 */
	public void setRepeatMode(AudioRepeatMode repeatMode) {
		this.mRepeatMode.set(repeatMode);
	}

	/**
	 * Return the current repeat mode
	 */
	public AudioRepeatMode getRepeatMode() {
		return mRepeatMode.get();
	}

	/********************** Getters... *****************************/

	/**
	 * Get audio play list
	 */
	public AudioTrackList getAudioList() {
		
		// A null return means no list has been set or created yet.
		if (mAudioTrackList != null){
			//Clone the instance to make external changes do not affect the internal data...
			return mAudioTrackList.clone();
		}
		
		return null;
	}
	
	
	
	/**
	 * Get audio play list size
	 */
	public int getAudioListSize() {
		
		if (mAudioTrackList != null){
			return mAudioTrackList.size();
		}
		
		return 0;
	}

	/**
	 * Return current reading position in percent
	 */
	public float getCurrentPositionInPercent() {
		
		if (mAudioPlayback != null){
			return mAudioPlayback.getCurrentPositionInPercent();
		}
		
		//No internal player created yet
		return 0F;
	}

	/**
	 * Return current track, might be NULL
	 */
	public AudioTrack getCurrentTrack() {
		if (mAudioTrackList != null){
			return mAudioTrackList.getCurrentTrack();
		}
		
		return null;
	}

	/**
	 * Get current exception
	 */
	public AudioPlayerException getCurrentException() {
		return mCurrentException;
	}

	/**
	 * Return current player status
	 */
	public AudioPlayerState getCurrentState() {
		return mAudioPlayerSate.get();
	}

	/********************** Tools method... *****************************/
	/**
	 * Update player state and broadcast if requires
	 * 
	 * @param state
	 *            New status for this audio player
	 * @param track
	 *            Current track
	 * @param exception
	 *            Exception instance while error...
	 */
	private void updateState(AudioPlayerState state, AudioTrack track, AudioPlayerException exception) {
		//Store the newest status...
		mAudioPlayerSate.set(state);
		// Stored even when no callback follows, and cleared by any update that passes a null
		// exception.
		mCurrentException = exception;
		
		//No change at all...
		if (mLastState == mAudioPlayerSate.get() && null != mLastTrack && mLastTrack.equals(track)){
			return;
		}
		
		//Sync the latest info...
		mLastState = mAudioPlayerSate.get();
		mLastTrack = track;
		
		//Broadcast...
		if (mCallback != null) {
			mCallback.onStatusUpdated(mAudioPlayerSate.get(), track, exception);
		}

		// Update the playback state and metadata at remote hardware controller side...
		if (mConfiguration != null && mConfiguration.mEnableRemoteControlClient) {
			updateRemoteControlClient(state, track);
		}

	}

	/**
	 * Push the player state and the track metadata to the remote control client
	 * 
	 * @param state
	 * @param track
	 */
	private void updateRemoteControlClient(AudioPlayerState state, AudioTrack track) {
		// Preparing replaces the metadata, because editMetadata(true) starts from empty. Started
		// adds the duration on top of it, because editMetadata(false) keeps the existing metadata.
		// Both write metadata only when the track has some.
		switch (state) {
		case Started:
			mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			
			//Update the duration if metadata is available
			if (track.mAudioMetadata != null){
		        mRemoteControlClient.editMetadata(false)
		                .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, track.mDuration)
		                .apply();
			}
			break;

		case Paused:
			mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
			break;

		case Error:
			mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_ERROR);
			break;

		case Completed:
		case Stopped:
			mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
			break;

		case Preparing:
			// New metadata should be populated here to remotecontrolclient
			mRemoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
			
			if (track.mAudioMetadata != null){
				mRemoteControlClient.editMetadata(true)
	                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.mAudioMetadata.getTitle())
	                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, track.mAudioMetadata.getAlbum())
	                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, track.mAudioMetadata.getArtist())
	                .apply();
			}
			break;

		default:
			break;
		}

	}

	/**
	 * A method which be called after successfully getting audio focus.
	 */
	private void startAfterAudioFocusGain() {
		//Config various hardware remote control mechanism 
		if (mConfiguration.mEnableHardwarePlaybackControlKeys){
			// The registrations below run on every start and are undone in
			// releaseAfterAudioFocusLoss() under the same flags.
			mAudioManager.registerMediaButtonEventReceiver(mMediaButtonEventReceiver);
		}
		
		if (mConfiguration.mEnableRemoteControlClient){
			mAudioManager.registerRemoteControlClient(mRemoteControlClient);
		}
		
		//Register audio becoming noisy receiver
		if (mConfiguration.mEnableHandlingAudioBecomingNoisy){
			IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			mContext.registerReceiver(mAudioBecomingNoisyReceiver, filter);
			mAudioBecomingNoisyReceiverRegistered = true;
		}

		// Create on-demand
		if (mAudioPlayback == null) {
			createAudioPlayback();
		}

		// Play
		mAudioPlayback.play(this.mAudioTrackList.getCurrentTrack());

		// Set volume in case of this player is called within an audio duck case
		mAudioPlayback.setVolume(1.0f, 1.0f);
	}

	/**
	 * If loss audio focus, we should release all of the audio resource for this module.
	 */
	private void releaseAfterAudioFocusLoss() {
		// Receivers are unregistered only together with releasing an existing internal player.
		if (mAudioPlayback != null) {
			mAudioPlayback.release();
			mAudioPlayback = null;

			//Unregister broadcast receivers
			if (mConfiguration.mEnableHardwarePlaybackControlKeys){
				mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonEventReceiver);
			}
			
			if (mConfiguration.mEnableRemoteControlClient){
				mAudioManager.unregisterRemoteControlClient(mRemoteControlClient);
			}
			
			if (mConfiguration.mEnableHandlingAudioBecomingNoisy && mAudioBecomingNoisyReceiverRegistered){
				mContext.unregisterReceiver(mAudioBecomingNoisyReceiver);
				mAudioBecomingNoisyReceiverRegistered = false;
			}
		}
	}

	/**
	 * Factory method, creates the internal player and keeps it as the current one
	 */
	private IAudioPlayback createAudioPlayback() {
		// Always replaces mAudioPlayback. Callers check for null first.
		mAudioPlayback = new AudioFilePlayback(mContext);
		mAudioPlayback.setCallback(this);
		return mAudioPlayback;
	}

	/********************** Media button receiver... *****************************/
	public static class HardwarePlaybackControlKeysReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
				
				KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				// Only ACTION_UP is handled, so one press triggers one action instead of one each
				// for down and up.
				if (event == null || event.getAction() != KeyEvent.ACTION_UP){
					return;
				}
				
				int keyCode = event.getKeyCode();

				// The system creates this receiver, so the singleton is its only route to the
				// player.
				AudioPlayer player = AudioPlayer.getInstance();

				switch (keyCode) {
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
					// The toggle does nothing until an internal player exists. KEYCODE_MEDIA_PLAY,
					// by contrast, calls start() regardless.
					if (player.mAudioPlayback != null){
						if (player.isStarted()) {
							player.pause();
						} else {
							player.start();
						}
					}
					break;
				}
				case KeyEvent.KEYCODE_HEADSETHOOK: {
					if (player.mAudioPlayback != null){
						if (player.isStarted()) {
							player.pause();
						} else {
							player.start();
						}
					}
					break;
				}
				case KeyEvent.KEYCODE_MEDIA_PLAY: {
					player.start();
					break;
				}
				case KeyEvent.KEYCODE_MEDIA_PAUSE: {
					player.pause();
					break;
				}
				case KeyEvent.KEYCODE_MEDIA_STOP: {
					player.stop();
					break;
				}
				case KeyEvent.KEYCODE_MEDIA_NEXT: {
					player.next();
					break;
				}
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS: {
					player.previous();
					break;
				}
				default:
					break;
				}

			}
		}
	}
}
