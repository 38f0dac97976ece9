/*
 * Lists the three kinds of storage entry, each with a display description and a numeric index, and
 * maps either of those back to a type, falling back to Normal when nothing matches.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile;

public enum StorageFileType {

    Normal("Normal File", 0),

    Directory("Directory", 1),

    Device("Device", 2),

    ;

    private String mDescription;
    private int mIndex;

    StorageFileType(String description, int index) {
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
     * Get file type by file description
     *
     * @param description the file's description
     * @return return the file type
     */
    public static StorageFileType getFileType(String description) {
        // Example: "directory" matches Directory because the comparison ignores case; null or an
        // unknown text such as "Link" gives Normal.
        StorageFileType result = Normal;
        if (description != null) {
            StorageFileType[] types = StorageFileType.values();

            for (int index = 0; index < types.length; index++) {
                if (types[index].getDescription().equalsIgnoreCase(description)) {
                    result = types[index];
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Get file type by file index; falls back to Normal.
     */
    public static StorageFileType getFileType(long index) {
        // Example: index 2 gives Device; any value outside 0 to 2, including negatives, gives
        // Normal. The long argument is compared with the int index after widening.
        StorageFileType result = Normal;

        StorageFileType[] types = StorageFileType.values();

        for (int subIndex = 0; subIndex < types.length; subIndex++) {
            if (types[subIndex].getIndex() == index) {
                result = types[subIndex];
                break;
            }
        }

        return result;
    }
}
