/*
 * Classifies a file's content into broad media families, each with a description and index;
 * CloudFile chooses one from the main part of the MIME type.
 */
package com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice;

public enum MediaType {
    Normal("Normal", 0), 
    Image("Image", 1), 
    Audio("Audio", 2), 
    Video("Video", 3), 
    Text("Text", 4), 
    Application("Application", 5);

    private String mDescription = "";
    private int mIndex = 0;

    private MediaType(String description, int index) {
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
     * Returns the constant with the given index, or Normal when none matches, so CloudFile's
     * getMediaType(0) is simply Normal.
     */
    public static MediaType getMediaType(int index) {
        MediaType ret = MediaType.Normal;
        MediaType[] privacyLevels = MediaType.values();
        for (int i = 0; i < privacyLevels.length; i++) {
            if (privacyLevels[i].getIndex() == index) {
                ret = privacyLevels[i];
                break;
            }
        }

        return ret;
    }

    /**
     * Matches the description ignoring case, so "video" gives Video; null or unknown text gives
     * Normal.
     */
    public static MediaType getMediaType(String description) {
        MediaType ret = MediaType.Normal;
        if(description != null) {
	        MediaType[] privacyLevels = MediaType.values();
	        for (int i = 0; i < privacyLevels.length; i++) {
	            if (privacyLevels[i].getDescription().equalsIgnoreCase(description)) {
	                ret = privacyLevels[i];
	                break;
	            }
	        }
        }
        
        return ret;
    }
}
