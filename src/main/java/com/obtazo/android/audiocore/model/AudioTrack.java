package com.obtazo.android.audiocore.model;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * AudioTrack is an abstraction of audio track. An audio track can either be an online
 * streaming audio or a local audio file.
 */
public class AudioTrack {
    
    public final Uri mUri;
    
    /**
     * Duration and buffered percent are mutable and play no part in equality.
     */
    public int mDuration = 0;
    
    public final AudioMetadata mAudioMetadata;
    
    public final Object mId;
    
    public int mBufferedPercent = 0;
    
    
    /**
     * A null id is accepted here, but hashCode and equals would then throw NullPointerException.
     */
    public AudioTrack(Object id, Uri uri, AudioMetadata metadata) {
        mId = id;
        mUri = uri;
        mAudioMetadata = metadata;
    }
    
    
    public AudioTrack(Object id, String uri, AudioMetadata metadata) {
        mId = id;
        mUri = Uri.parse(uri);
        mAudioMetadata = metadata;
    }

        
    /**
     * Identity rests on mId alone. Two tracks with the same id are equal even with different URIs
     * or metadata, so lists find and remove tracks by id.
     */
    @Override
    public int hashCode() {
        return mId.hashCode();
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        
        if (obj == null) {
            return false;
        }
        
        if (!(obj instanceof AudioTrack)) {
            return false;
        }
        
        AudioTrack other = (AudioTrack) obj;
        
        return mId.equals(other.mId);
    }

    
    /**
     * AudioMetadata provides resource specific metadata for displaying purpose.
     */
    public interface AudioMetadata {
        /**
         * Get Audio Title
         * 
         * @return                Audio title.
         */
        String getTitle();
        
        /**
         * Get Audio Album
         * 
         * @return                Album's title.
         */
        String getAlbum();
        
        /**
         * Get Audio's original creator
         * 
         * @return               Artist name.
         */
        String getArtist();
        
        /**
         * Get Audio Thumbnail
         * 
         * @return               Thumbnail of the audio.
         */
        Bitmap getThumbnail();
        
        /**
         * Get the original audio file which is resource specific.
         * 
         * @return     The original object that forms the audio metadata.
         */
        Object getOriginalAudioFile();
    }
}
