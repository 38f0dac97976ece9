/*
 * One navigation drawer entry: a fixed type plus integer resource IDs for a default icon, a
 * selected icon and a title. Each ID stays 0 until set.
 */
package com.obtazo.android.biu.ui.backup.model;

public class DrawerItem {
    
    /**
     * Set only by the constructor; there is no setter.
     */
    private DrawerItemType mType;
    
    private int mDefaultIcon;

    private int mSelectedIcon;

    private int mTitle;

    public DrawerItem(DrawerItemType type) {
        mType = type;
    }

    public DrawerItemType getType() {
        return mType;
    }

    public int getDefaultIcon() {
        return mDefaultIcon;
    }

    public void setDefaultIcon(int drawableID) {
        mDefaultIcon = drawableID;
    }

    public int getTitle() {
        return mTitle;
    }

    public void setTitle(int stringID) {
        mTitle = stringID;
    }

    public int getSelectedIcon() {
        return mSelectedIcon;
    }

    public void setSelectedIcon(int drawableID) {
        mSelectedIcon = drawableID;
    }

}
