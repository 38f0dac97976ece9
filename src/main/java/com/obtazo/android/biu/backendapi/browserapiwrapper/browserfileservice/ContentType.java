/*
 * Names the three kinds of content a file can be fetched as, each with a description and a numeric
 * index, and looks a constant up by either value.
 */
package com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice;

public enum ContentType {
    Thumbnail("Thumbnail", 1),
    Preview("Preview", 2),
    Stream("Stream", 3);

    private String mDescription = "";
    private int mIndex = 0;

    private ContentType(String description, int index) {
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
     * Scans for the first constant with a matching index; unlike the other enums here, no match
     * (for example 0 or 4) returns null instead of a default.
     */
    public static ContentType getContentType(int index) {
        ContentType contentType = null;
        ContentType[] elements = ContentType.values();
        for (int i = 0; i < elements.length; i++) {
            if (elements[i].getIndex() == index) {
                contentType = elements[i];
                break;
            }
        }

        return contentType;
    }

    /**
     * Matches the description ignoring case, so "stream" finds Stream; a null or unknown
     * description returns null.
     */
    public static ContentType getContentType(String description) {
        ContentType contentType = null;
        if (description != null) {
            ContentType[] elements = ContentType.values();
            for (int i = 0; i < elements.length; i++) {
                if (elements[i].getDescription().equalsIgnoreCase(description)) {
                    contentType = elements[i];
                    break;
                }
            }
        }

        return contentType;
    }
}
