/*
 * Lists the sort orders a listing can request. Each constant carries a short name whose leading +
 * or - marks ascending or descending, followed by the field: name, size, mtime, mimetype,
 * origtime, or case-ignoring name and title variants. It also carries an index from 1 to 14 and a
 * readable description. The two static lookups map a description or an index back to a constant,
 * and both fall back to AscendByName.
 */
package com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice;

public enum SortCriteria {
    /**
     * Index 1; both lookups also return this constant when nothing matches.
     */
    AscendByName (
            "+name",
            1, 
            " Ascending by name"), 
    
    DescendByName (
            "-name",
            2, 
            "Descending by name"), 
    
    AscendBySize (
            "+size",
            3, 
            "Ascending by size"), 
    
    DescendBySize (
            "-size",
            4, 
            "Descending by size"), 
    
    AscendByMTime (
            "+mtime",
            5, 
            "Ascending by modified date"), 
    
    DescendByMTime (
            "-mtime",
            6, 
            "Descending by modified date"),
    
    AscendByMimeType (
            "+mimetype",
            7, 
            "Ascending by MIME type"),
    
    DescendByMimeType (
            "-mimetype",
            8, 
            "Descending by MIME type"),
    
    AscendByOTime (
            "+origtime",
            9, 
            "Ascending by Original Date"),
    
    DescendByOTime (
            "-origtime",
            10, 
            "Descending by Original Date"),
    
    /**
     * The name and title variants pair "SpecialFirst" with ascending and "SpecialLast" with
     * descending, so each direction has only one of the two forms.
     */
    AscendByNameIgnoreCaseSpecialFirst (
            "+nameIgnoreCaseSpecialFirst",
            11, 
            " Ascending by name ignore case Special First"), 
    
    DescendByNameIgnoreCaseSpecialLast (
            "-nameIgnoreCaseSpecialLast",
            12, 
            "Descending by name ignore case Special Last"),
    
    AscendByTitleIgnoreCaseSpecialFirst (
            "+titleIgnoreCaseSpecialFirst",
            13, 
            " Ascending by title ignore case Special First"), 
    
    DescendByTitleIgnoreCaseSpecialLast (
            "-titleIgnoreCaseSpecialLast",
            14, 
            "Descending by title ignore case Special Last");
    
    private String mDescription = "";
    private String mName = "";
    private int mIndex = 0;
    
    /**
     * Arguments come as name, index, description, in a different order from the field
     * declarations; the name is a token such as "-size", and the description is the readable text.
     */
    private SortCriteria(String name , int index, String description ) {
        mName = name;
        mDescription = description;
        mIndex = index;
    }
    
    public String getDescription() {
        return mDescription;
    }
    
    public String getName() {
        return mName;
    }
    
    public int getIndex() {
        return mIndex;
    }
    
    /**
     * Compares the full description text ignoring case, not the +/- name, so "descending by size"
     * gives DescendBySize while "-size" finds nothing; null or unknown text gives AscendByName.
     */
    public static SortCriteria getSortCriteria(String description) {
        SortCriteria ret = SortCriteria.AscendByName;
        if(description != null) {
	        SortCriteria[] sortCriteria = SortCriteria.values();
	        for (int i = 0; i < sortCriteria.length; i++) {
	            if (sortCriteria[i].getDescription().equalsIgnoreCase(description)) {
	                ret = sortCriteria[i];
	                break;
	            }
	        }
        }
        
        return ret;
    }
    
    /**
     * Index lookup over 1 to 14; 0, 15 or any other unmatched value returns AscendByName rather
     * than null, so a caller cannot tell a bad index from index 1.
     */
    public static SortCriteria getSortCriteria(long index) {
        SortCriteria ret = SortCriteria.AscendByName;
        SortCriteria[] sortCriteria = SortCriteria.values();
        for (int i = 0; i < sortCriteria.length; i++) {
            if (sortCriteria[i].getIndex() == index) {
                ret = sortCriteria[i];
                break;
            }
        }
        
        return ret;
    }
}
