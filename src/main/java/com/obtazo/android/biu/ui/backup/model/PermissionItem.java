/*
 * State of one named permission: a three-state granted flag, where null means not yet known, and a
 * flag for whether a rationale should be shown.
 */
package com.obtazo.android.biu.ui.backup.model;

public class PermissionItem {
    
    private String mName;

    private Boolean mGranted = null;

    private boolean mShouldShowRequestPermissionRationale = false;

    public PermissionItem(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public Boolean getGranted() {
        return mGranted;
    }

    /**
     * Reads null as false, so a caller that must tell "unknown" from "denied" has to use
     * getGranted instead.
     */
    public boolean getGrantedBoolValue() {
        if (mGranted == null) {
            return false;
        }
        return mGranted;
    }

    public void setGranted(Boolean granted) {
        mGranted = granted;
    }

    public boolean getShouldShowRequestPermissionRationale() {
        return mShouldShowRequestPermissionRationale;
    }

    public void setShouldShowRequestPermissionRationale(boolean showRequestPermissionRationale) {
        mShouldShowRequestPermissionRationale = showRequestPermissionRationale;
    }

}
