package com.obtazo.android.biu.ui.backup.model;

/**
 * Values must stay distinct so that results can be matched to the request that started them.
 */
public class RequestCodes {

    /**
     * Request code for requesting permissions
     */
    public static final int REQUEST_CODE_PERMISSION_COMMON = 1001;

    /**
     * Request code for requesting android.permission.WRITE_SETTINGS
     */
    public static final int REQUEST_CODE_PERMISSION_WRITE_SETTINGS = 1002;

    /**
     * Request code for request system settings
     */
    public static final int REQUEST_CODE_SYSTEM_SETTINGS = 1003;

}
