/*
 * Holds an ordered, synchronized list of AudioTrack entries with an atomic current index, and
 * moves that index according to an AudioRepeatMode. Callers change the current track with
 * setCurrentTrack or the move methods. Each returns the new current track, or null when the target
 * position falls outside the list, and in that case the index stays where it was. Adding and
 * removing tracks keep the index on the same entry where they can. Equality and hashing depend on
 * both the track order and the current index.
 */
package com.obtazo.android.audiocore.model;

import com.obtazo.android.audiocore.AudioRepeatMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AudioPlaylist
 * A wrapper of audio list 
 */
public class AudioTrackList implements Cloneable {
    
    /**
     * Synchronized view over the list the caller supplies, so changes made through the caller's
     * own reference to that list also show up here.
     */
    private List<AudioTrack> mTrackList;
    
    /**
     * Position of the current track. It starts at 0 even for an empty list, so readers must
     * bounds-check it before use.
     */
    private AtomicInteger mIndex = new AtomicInteger(0);
    
    
    /**
     * A null list gets a fresh empty backing list, and the index stays 0.
     */
    public static AudioTrackList createEmptyAudioList() {
        return new AudioTrackList(null, 0); 
    }
    
    
    /**
     * Wraps the given list rather than copying it. An out-of-range default index, such as 5 for a
     * three-track list or any index for an empty list, is ignored and the index stays 0.
     */
    public AudioTrackList(List<AudioTrack> audios, int defualtIndex) {
        if (audios != null) {
            mTrackList = Collections.synchronizedList(audios);
        } else {
            mTrackList = Collections.synchronizedList(new ArrayList<AudioTrack>());
        }
        
        if (defualtIndex >= 0 && defualtIndex < mTrackList.size()) {
            mIndex.set(defualtIndex);
        }
    }
    
    
    public AudioTrackList(List<AudioTrack> audios) {
        this(audios, 0);
    }
    
    
    public AudioTrack get(int position) {
        if (position >= 0 && position < mTrackList.size()) {
            return mTrackList.get(position);
        }
        
        return null;
    }
    
    
    public boolean contains(AudioTrack audio) {
        return ((audio != null) && mTrackList.contains(audio));
    }
    
    
    /**
     * A null argument is ignored. The current index is not adjusted, so after a shorter list is
     * set it can point past the end until setCurrentTrack is called.
     */
    public void setTrackList(List<AudioTrack> trackList) {
        if (trackList != null) {
            mTrackList = Collections.synchronizedList(trackList);
        }
    }
    
    
    public int getIndex() {
        return mIndex.get();
    }
    
    
    /**
     * Moves the index only for a valid position. Otherwise it returns null and keeps the old
     * index, which is how the move methods stop at the ends of the list.
     */
    public AudioTrack setCurrentTrack(int position) {
        if (position >= 0 && position < mTrackList.size()) {
            mIndex.set(position);
            return mTrackList.get(position);
        }
        
        return null;
    }
    
    
    /**
     * The lookup uses AudioTrack.equals, which compares ids, so the first entry with the same id
     * becomes current.
     */
    public AudioTrack setCurrentTrack(AudioTrack audio) {
        if (audio != null && mTrackList.contains(audio)) {
            int position = mTrackList.indexOf(audio);
            
            return setCurrentTrack(position);
        }
        
        return null;
    }
    
    
    public AudioTrack getCurrentTrack() {
        if (mIndex.get() >= 0 && mIndex.get() < mTrackList.size()) {
            return mTrackList.get(mIndex.get());
        }
        
        return null;
    }

    
    /**
     * Returns the new current track, or null when there is none. With three tracks and index 2,
     * InTurn asks for position 3 and gets null with the index still 2, while RepeatAll wraps 3 to
     * 0.
     */
    public AudioTrack moveToNextTrack(AudioRepeatMode repeatMode, boolean userInitiated) {
        
        if (mTrackList.size() > 0) {
            switch (repeatMode) {
                case OneTrack:
                    // OneTrack ignores user-initiated moves. An automatic advance falls through
                    // and behaves like RepeatOne.
                    if (userInitiated) {
                        return null;
                    }
                case RepeatOne: {
                    // A user-initiated move replays the same track. An automatic advance goes to
                    // the next position, which yields null after the last track.
                    if (userInitiated) {
                        return setCurrentTrack(mIndex.get());
                    } else {
                        return setCurrentTrack(mIndex.get() + 1);
                    }
                }
                case InTurn:
                    return setCurrentTrack(mIndex.get() + 1); 
                case RepeatAll: {
                    int nextTrack = mIndex.get() + 1;
                    return setCurrentTrack(nextTrack == mTrackList.size() ? 0 : nextTrack);
                }
                case Random: {
                    int nextTrack = -1;
                    
                    // Draws until the result differs from the current index. With a single track
                    // the check is skipped, so index 0 is accepted instead of looping forever.
                    do {
                        Random rand = new Random();
                    
                        nextTrack = rand.nextInt(mTrackList.size());
                    } while (mIndex.get() == nextTrack && mTrackList.size() > 1);
                    
                    return setCurrentTrack(nextTrack);
                }
            }
        }
        
        return null;
    }

    
    /**
     * Mirrors moveToNextTrack going backwards. InTurn returns null before the first track, and
     * RepeatAll wraps index 0 to the last position, e.g. 2 for three tracks.
     */
    public AudioTrack moveToPreviousTrack(AudioRepeatMode repeatMode, boolean userInitiated) {
        
        if (mTrackList.size() > 0) {
            switch (repeatMode) {
                case OneTrack:
                    if (userInitiated) {
                        return null;
                    }
                    
                case RepeatOne: {
                    if (userInitiated) {
                        return setCurrentTrack(mIndex.get());
                    } else {
                        return setCurrentTrack(mIndex.get() - 1);
                    }
                }
                case InTurn:
                    return setCurrentTrack(mIndex.get() - 1); 
                case RepeatAll:
                        int prevTrack = mIndex.get() - 1;
                        return setCurrentTrack((prevTrack < 0) ? (mTrackList.size() - 1) : prevTrack);
                case Random: {
                    int nextTrack = -1;
                    
                    do {
                        Random rand = new Random();
            
                        nextTrack = rand.nextInt(mTrackList.size());
                    } while (mIndex.get() == nextTrack && mTrackList.size() > 1);
                    
                    return setCurrentTrack(nextTrack);
                }
            }
        }
        
        return null;
    }
    
    public void addTrack(AudioTrack audio) {
        if (audio != null) {
            mTrackList.add(audio);
        }
    }
    
    
    public int indexOf(AudioTrack audio) {
        if (audio != null) {
            return mTrackList.indexOf(audio);
        }
        
        return -1;
    }
    
    
    public boolean removeTrack(AudioTrack audio) {
        if (audio != null) {
            return removeTrack(mTrackList.indexOf(audio));
        }
        
        return false;
    }
    
    
    /**
     * Keeps the index on the same track. Removing position 1 while the index is 3 shifts the index
     * to 2. Removing the current track leaves the index on the entry that slid into its place, or
     * resets it to 0 when that track was last, e.g. removing position 2 of three with index 2.
     */
    public boolean removeTrack(int position) {
        if (position >= 0 && position < mTrackList.size()) {
            mTrackList.remove(position);
            
            if (position < mIndex.get()) {
                mIndex.decrementAndGet();
            } else if ( position == mIndex.get()) {
                if (mTrackList.size() == position) {
                    mIndex.set(0);
                } 
                
                return true;
            }
        } 
        
        return false;
    }
    
    
    public int size() {
        return mTrackList.size();
    }
    
    
    @Override
    public AudioTrackList clone() {
        // Copies the entries into a new ArrayList so the clone's order can change on its own,
        // while the AudioTrack objects stay shared.
        return new AudioTrackList(new ArrayList<AudioTrack>(mTrackList), mIndex.get());
    }
    
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        
        if (o == null || !(o instanceof AudioTrackList)) {
            return false;
        }
        
        AudioTrackList other = (AudioTrackList) o;
        
        // Two lists are equal only with the same size, the same current index and id-equal tracks
        // in the same order.
        boolean isEqual = other.size() == size() && other.mIndex.get() == mIndex.get();
        
        for (int i = 0; isEqual && i < mTrackList.size(); ++i) {
            isEqual = mTrackList.get(i).equals(other.mTrackList.get(i));
        }
        
        return isEqual;
    }
    
    
    @Override
    public int hashCode() {
        // Combines the index and the list hash from the same parts equals compares, so equal lists
        // hash alike.
        return 31 * mIndex.get() + mTrackList.hashCode();
    }
}
