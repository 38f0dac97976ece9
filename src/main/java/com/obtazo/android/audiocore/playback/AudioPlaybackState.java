/*
 * Lists the playback states, each with a numeric index and a display name, and converts an index
 * or a name back to a state.
 */
package com.obtazo.android.audiocore.playback;

import java.io.Serializable;

/**
 * Audio Player States
 */
public enum AudioPlaybackState implements Serializable {
    Idle(0, "Idle"),
    Initialized(1, "Initialized"),
    Preparing(2, "Preparing"),
    Prepared(3, "Prepared"),
    Started(4, "Started"),
    Paused(5, "Paused"),
    Stopped(6, "Stopped"),
    Completed(7, "Completed"),
    Seeking(8, "Seeking"),
    Sought(9, "Sought"),
    Error(10, "Error"),
    End(11, "End");
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Follows declaration order from 0 but is stored separately from ordinal().
     */
    private int mIndex;
    private String mDescription;
    
    private AudioPlaybackState(int index, String description) {
        this.mDescription = description;
        this.mIndex = index;
    }

    public String getDescription() {
        return mDescription;
    }
    
    public int getIndex() {
        return mIndex;
    }
    
    
    /**
     * Linear search by index. An unknown index such as 42 gives Idle rather than null.
     */
    public static AudioPlaybackState getPlaybackState(int index) {
        AudioPlaybackState ps = Idle;
        for (int i = 0; i < values().length; i++) {
            if (values()[i].getIndex() == index) {
                ps = values()[i];
                break;
            }
        }

        return ps;
    }

    /**
     * Matches names ignoring case, so "paused" gives Paused. A null or unknown name gives Idle.
     */
    public static AudioPlaybackState getPlaybackState(String description) {
        AudioPlaybackState ps = Idle;
        
        if (description != null) {
            for (int i = 0; i < values().length; i++) {
                if ((values()[i].getDescription()).equalsIgnoreCase(description)) {
                    ps = values()[i];
                    break;
                }
            }
        }

        return ps;
    }
    
}
