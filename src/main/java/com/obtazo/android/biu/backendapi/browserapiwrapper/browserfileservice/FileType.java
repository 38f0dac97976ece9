/*
 * Enumerates the kinds of node a listing can hold: plain files, directories and links, plus music,
 * photo and video groupings and collections. Each has a description and a numeric index, and
 * static lookups map either value back to a constant. CloudFile produces only Normal or Directory.
 */
package com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice;

public enum FileType {
    /**
     * Indices are grouped by area and are not contiguous (2 is unused, music starts at 10, photo
     * at 20, video at 30), so they cannot serve as array positions.
     */
    Normal ("Normal File", 0),
    Directory ("Directory", 1),
    SymbolicLink ("Symbolic Link", 3),
    
    MusicAlbum ("Music Album", 10),
    MusicArtist ("Music Artist", 11),
    MusicGenre ("Music Genre", 12),
    MusicPlaylist ("Music Playlist", 13),
    
    PhotoTimeline ("Photo Timeline", 20),
    PhotoAlbum ("Photo Album", 21),
    PhotoFace ("Photo Face", 22),
    
    VideoTimeline ("Video Timeline", 30),
    VideoAlbum ("Video Album", 31),
    
    GenericCollection ("Generic Collection of objects", 101),
    OriginCollection ("Origin Collection of objects", 102),
    
    Documents("Collection of Documents", 60000),
    MusicSongs("Collection of Music", 60001);
    
    private String mDescription = "";
    private int mIndex = 0;
    
    private FileType(String description, int index) {
        mDescription = description;
        mIndex = index;
    }
    
    public String getDescription() {
        return mDescription;
    }
    
    public int getIndex() {
        return mIndex;
    }
    
    /**
     * Matches the full description text ignoring case, so "directory" gives Directory but
     * "SymbolicLink" does not match "Symbolic Link"; null or no match falls back to Normal.
     */
    public static FileType getFileType(String description) {
        FileType ret = FileType.Normal;
        if(description != null) {
	        FileType[] fileTypes = FileType.values();
	        for (int i = 0; i < fileTypes.length; i++) {
	            if (fileTypes[i].getDescription().equalsIgnoreCase(description)) {
	                ret = fileTypes[i];
	                break;
	            }
	        }
        }
        
        return ret;
    }
    
    /**
     * Takes a long, and each int index widens to long for the comparison; an unknown index such as
     * 2 returns Normal, not null.
     */
    public static FileType getFileType(long index) {
        FileType ret = FileType.Normal;
        FileType[] fileTypes = FileType.values();
        for (int i = 0; i < fileTypes.length; i++) {
            if (fileTypes[i].getIndex() == index) {
                ret = fileTypes[i];
                break;
            }
        }
        
        return ret;
    }
    
}
