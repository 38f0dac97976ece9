package com.tbruyelle.rxpermissions2;

/**
 * Stand-in for the RxPermissions library's Permission: the answer for one permission, or for
 * several combined into one.
 */
public class Permission {
    /** The permission name, or the names joined with ", " for a combined answer. */
    public final String name;
    /** True when granted; for a combined answer, only when every permission is granted. */
    public final boolean granted;
    /**
     * True when the app may still ask and the system would show a rationale; for a combined
     * answer, when that holds for at least one permission.
     */
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
