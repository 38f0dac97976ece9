package com.obtazo.android.audiocore;

import android.content.Context;
import android.os.Build;

/**
 * Audio player configration class used to init the entire player, which covers:<p>
 * 1. back hardware control keys on/off<p>
 * 2. remote control client on/off<p>
 * 3. wifi lock for streaming only<p>
 * 4. automatic pause while audio becoming noisy
 */
public class AudioPlayerConfiguration {
	
	/**
	 * An application context taken by the Builder, so the player holds no Activity.
	 */
	public final Context mContext;
	
	public final boolean mEnableHardwarePlaybackControlKeys;
	public final boolean mEnableRemoteControlClient;
	/**
	 * Read only on Started and Paused, to lock and release wifi.
	 */
	public final boolean mEnableResourceLock;
	public final boolean mEnableHandlingAudioBecomingNoisy;
	
	private AudioPlayerConfiguration(Builder builder) {
		mContext = builder.mContext;
		
		mEnableHardwarePlaybackControlKeys = builder.mEnableHardwarePlaybackControlKeys;
		mEnableRemoteControlClient = builder.mEnableRemoteControlClient;
		mEnableResourceLock = builder.mEnableResourceLock;
		mEnableHandlingAudioBecomingNoisy = builder.mEnableHandlingAudioBecomingNoisy;
	}
	
	/**
	 * Return a default configuration for audio player
	 */
	public static AudioPlayerConfiguration createDefault(Context context){
		return new Builder(context).build();
	}
	
	public static class Builder{
		private Context mContext;
		
		private boolean mEnableHardwarePlaybackControlKeys = true;
		/**
		 * False by default. The constructor turns it on below Lollipop (SDK 21).
		 */
		private boolean mEnableRemoteControlClient = false;
		private boolean mEnableResourceLock = true;
		private boolean mEnableHandlingAudioBecomingNoisy = true;
		
		/**
		 * Create a builder with the default settings
		 * @param context
		 */
		public Builder(Context context) {
			//Keep the application context
			mContext = context.getApplicationContext();
			
			//From Lollipop on, remotecontrolclient stays disabled
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				mEnableRemoteControlClient = true;
			}
		}
		
		/**
		 * Enable back hardware control keys
		 */
		public Builder enableHardwarePlaybackControlKeys(boolean enable){
			mEnableHardwarePlaybackControlKeys = enable;
			return this;
		}
		
		/**
		 * Enable back remote control client, always disabled from Lollipop on
		 */
		public Builder enableRemoteControlClient(boolean enable){
			// From Lollipop on, the argument is ignored and the client stays off.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				mEnableRemoteControlClient = enable;
			} else {
				mEnableRemoteControlClient = false;
			}
			return this;
		}
		
		/**
		 * Enable wifi lock for streaming mode
		 */
		public Builder enableResourceLock(boolean enable){
			mEnableResourceLock = enable;
			return this;
		}
		
		/**
		 * Enable handling audio becoming noisy event, kind of bluetooth connection off event 
		 */
		public Builder enableHandlingAudioBecomingNoisy(boolean enable){
			mEnableHandlingAudioBecomingNoisy = enable;
			return this;
		}
		
		public AudioPlayerConfiguration build(){
			// Remote control client needs the media button receiver
			if (mEnableRemoteControlClient && !mEnableHardwarePlaybackControlKeys){
				// Without this, init() would build the remote control client's intent with a null
				// component.
				mEnableHardwarePlaybackControlKeys = true;
			}
			return new AudioPlayerConfiguration(this);
		}

	}
	
}
