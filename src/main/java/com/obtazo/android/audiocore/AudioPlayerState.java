package com.obtazo.android.audiocore;

import java.io.Serializable;

/**
 * Play states of one audio
 */

public enum AudioPlayerState implements Serializable {
	
	/**
	 * Audio resource preparing state, covers the playback states Idle, Initialized and Preparing
	 */
	Preparing(1, "Preparing"),
	/**
	 * Indices run from 1 to 7 in declaration order, and getIndex() exposes them.
	 */
	Seeking(2, "Seeking"),
	Started(3, "Started"),
	Paused(4, "Paused"),
	Stopped(5, "Stopped"),
	Completed(6, "Completed"),
	Error(7, "Error");
	
	//Remember, while you add a state, modify the corresponding version id too...
	private static final long serialVersionUID = 1L;
	
	private String mDescription;
	private int mIndex;

	private AudioPlayerState(int index, String description) {
		this.mDescription = description;
		this.mIndex = index;
	}
	
	public String getDescription(){
		return mDescription;
	}
	
	public int getIndex(){
		return mIndex;
	}
}
