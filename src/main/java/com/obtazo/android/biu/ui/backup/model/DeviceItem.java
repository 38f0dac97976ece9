/*
 * Holder for one storage device entry: a name, a description name and a selected flag.
 * DeviceModel.setSelectedItem matches entries on the description name.
 */
package com.obtazo.android.biu.ui.backup.model;

public class DeviceItem {
    private String mName;
    private String mDescriptionName;
    private boolean mIsSelected;

    /**
     * The no-argument form leaves both names null and the item unselected.
     */
    public DeviceItem() {
    }

    public DeviceItem(String name, String descriptionName, boolean isSelected) {
        mName = name;
        mDescriptionName = descriptionName;
        mIsSelected = isSelected;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setDescriptionName(String descriptionName) {
        mDescriptionName = descriptionName;
    }

    public String getDescriptionName() {
        return mDescriptionName;
    }

    public boolean getSelected() {
        return mIsSelected;
    }

    public void setSelected(boolean isSelected) {
        mIsSelected = isSelected;
    }
}
