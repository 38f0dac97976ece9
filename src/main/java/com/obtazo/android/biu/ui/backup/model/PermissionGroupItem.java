/*
 * Groups permission items under a title and description, and reports the group as allowed only
 * when every item is granted.
 */
package com.obtazo.android.biu.ui.backup.model;

import java.util.ArrayList;

public class PermissionGroupItem {

    private ArrayList<PermissionItem> mPermissionItems = new ArrayList<PermissionItem>();

    private String mTitle;

    private String mDescription;

    public PermissionGroupItem(String title, String description) {
        mTitle = title;
        mDescription = description;
    }

    public ArrayList<PermissionItem> getPermissionItems() {
        return mPermissionItems;
    }

    /**
     * Replaces the list reference itself; a null list makes getPermissionAllowed throw.
     */
    public void setPermissionItems(ArrayList<PermissionItem> permissionItems) {
        mPermissionItems = permissionItems;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * An empty group counts as allowed. An item whose granted state is still null counts as not
     * granted, through getGrantedBoolValue.
     */
    public boolean getPermissionAllowed() {
        for (PermissionItem item : mPermissionItems) {
            if (!item.getGrantedBoolValue()) {
                return false;
            }
        }
        return true;
    }

}
