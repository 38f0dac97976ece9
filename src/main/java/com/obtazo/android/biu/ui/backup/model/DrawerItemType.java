/*
 * Kinds of drawer entry, each with an integer index that matches its declaration order from 0 to
 * 7.
 */
package com.obtazo.android.biu.ui.backup.model;

public enum DrawerItemType {
    
    Account(0), 
    TextBackup(1), 
    Backup(2), 
    TextBrowserOnline(3), 
    Photo(4), 
    Music(5), 
    File(6), 
    Document(7);

    private int mIndex;

    DrawerItemType(int index) {
        mIndex = index;
    }

    /**
     * Linear search by index; an unknown index such as 8 or -1 falls back to Account.
     */
    public static DrawerItemType getType(int index) {
        DrawerItemType type = Account;
        DrawerItemType[] items = DrawerItemType.values();
        for (int i = 0; i < items.length; i++) {
            if (items[i].getIndex() == index) {
                type = items[i];
                break;
            }
        }
        return type;
    }

    public int getIndex() {
        return mIndex;
    }
}
