/*
 * Lists the backup targets, each with a current index and a lower-case description, and converts
 * between enum values, indexes, descriptions and the former numeric IDs. Each lookup that returns
 * a StorageType falls back to CLOUD_POGO when nothing matches, so it never returns null.
 * PreferenceStorage uses the former IDs to name its preference groups.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage;

public enum StorageType {
    SDCARD(1, "sdcard"),
    PC(2,"pc"),
    CLOUD_POGO(3,"cloud_pogo");

    /********************************************************************
     The former storage type IDs use a different numbering; the constants
     below map the current definition to the former one.
     *********************************************************************/
    public static final int Former_Type_Invalid = 0;

    public static final int Former_Type_Cloud = 1;
    public static final int Former_Type_PC = 2;
    public static final int Former_Type_SDCard = 3;

    private int mIndex;
    private String mDescription;

    StorageType(int index, String description) {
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
     * Scans all values in order; an unknown index such as 0 or 9 yields CLOUD_POGO.
     */
    public static StorageType getStorageType(int index) {
        StorageType value = CLOUD_POGO;
        StorageType[] types = StorageType.values();
        for(int i = 0; i < types.length; i++) {
            if(types[i].getIndex() == index) {
                value = types[i];
                break;
            }
        }
        return value;
    }

    /**
     * Matching ignores case, so "PC" and "pc" both give PC; null or unknown text yields
     * CLOUD_POGO.
     */
    public static StorageType getStorageType(String description) {
        StorageType value = CLOUD_POGO;
        if(description != null) {
            StorageType[] types = StorageType.values();
            for(int i = 0; i < types.length; i++) {
                if(types[i].getDescription().equalsIgnoreCase(description)) {
                    value = types[i];
                    break;
                }
            }
        }

        return value;
    }

    /**
     * The former numbering runs the other way from the current index: SDCARD goes from 1 to 3,
     * CLOUD_POGO from 3 to 1, and PC stays 2. A null argument throws NullPointerException at the
     * switch.
     */
    public static int getOriginalStorageTypeID(StorageType storageType){
        int originalID = Former_Type_Invalid;

        switch (storageType){
            case SDCARD:
                originalID = Former_Type_SDCard;
                break;
            case PC:
                originalID = Former_Type_PC;
                break;
            case CLOUD_POGO:
                originalID = Former_Type_Cloud;
                break;
            default:
                break;
        }

        return originalID;
    }

    /**
     * Reverses getOriginalStorageTypeID. Former_Type_Invalid and any unknown ID map to CLOUD_POGO,
     * so only the three valid IDs survive a round trip.
     */
    public static StorageType getStorageTypeByOriginalID(int originalID){
        StorageType storageType = CLOUD_POGO;
        switch (originalID){
            case Former_Type_SDCard:
                storageType = SDCARD;
                break;
            case Former_Type_PC:
                storageType = PC;
                break;
            case Former_Type_Cloud:
                storageType = CLOUD_POGO;
                break;
            default:
                break;
        }
        return storageType;
    }
}
