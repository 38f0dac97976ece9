/*
 * Lists the repeat modes the player uses to choose its next or previous track, each carrying an
 * index and a description.
 */
package com.obtazo.android.audiocore;

/**
 * Repeat pattern of audio player
 */
public enum AudioRepeatMode {
	
	/**
	 * Indexes run from 0 to 4 in declaration order.
	 */
	OneTrack(0, "play current track once"),
	RepeatOne(1, "Repeat current track"),
	InTurn(2, "Play all following tracks once in turn"),
	RepeatAll(3, "Repeat all tracks in turn"),
	Random(4, "Play all tracks in random");
	
	private long mIndex;
	private String mDescription;
	
	private AudioRepeatMode(int index, String description) {
		this.mIndex = index;
		this.mDescription = description;
	}
	
}
