/*
 * Shared constants: preference store names, notification channel id and name, string keys and
 * action names, restore option values, a size limit, legal page links, a folder name and a log
 * tag.
 */
package com.obtazo.android.biu.common;

public class CommonDefinitions {
    public static final String WIFI_PREFS_NAME = "wifi";
    public static final String POGOPLUG_PREFS_NAME = "pogoplug";

    /**
     * The platform keys a notification channel and the user's settings for it by this id, so the
     * id must stay stable; the name is the text users see.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "nero_biu_notification_channel";
    public static final String NOTIFICATION_CHANNEL_NAME = "Nero BackItUp Notification";

    public static final String KEY_OP = "operation";

    public static final String KEY_MESSAGE_FROM = "message_from";
    public static final String VALUE_MESSAGE_FROM_UI = "message_from_ui";

    /**
     * From here on the keys are public static but not final, so any code can reassign them at
     * runtime and every later reader sees the new value; they are not compile-time constants, so
     * they cannot serve as switch case labels.
     */
    public static String KEY_ERROR_CODE = "error_code";
    public static String KEY_ACTION =  "action";

    /**
     * These two are final, so they are compile-time constants and can be used as case labels.
     */
    public final static String ACTION_PC_CONNECTED = "ACTION_PC_CONNECTED";
    public final static String ACTION_PC_DISCONNECTED = "ACTION_PC_DISCONNECTED";

    public static String KEY_ACTION_CONTENT_CHANGED = "com.obtazo.android.biu.contentchanged";
    public static String KEY_CHANGED_CONTENT = "Changed_Content";
    public static String KEY_SELECTED_DEVICE_NAME = "Selected_device_name";
    public static String KEY_CHANGED_DATE = "Changed_Date";
    public static String KEY_ACTION_LOGIN = "login";
    public static String KEY_LAST_OPERATION = "last_operation";
    public static String KEY_COUNT_TYPE= "Count_type";
    public static String KEY_STATUS_CALLBACK_TYPE= "Status_Callback_Type";
    public static String KEY_FILES= "Files";

    public static String KEY_ALL_COUNTERS = "allCounters";
    public static String KEY_ALL_FILESSIZE = "allSize";
    public static String KEY_FINISHED_DATE = "Finished_Date";
    public static String KEY_HANDLER_STATUS = "handler_status";
    public static String KEY_HANDLER_KEYS = "_keys";
    public static String KEY_CURRENT = "current";
    public static String KEY_STATUS = "status";
    public static String KEY_SECONDARY_PROGRESS_MAX = "secondary_max";
    public static String KEY_SECONDARY_PROGRESS_POS = "secondary_pos";
    public static String KEY_SECONDARY_PROGRESS_TAG = "secondary_tag";

    public static String KEY_RESULT_RECEIVER = "ResultReceiver";

    public static String KEY_QUERY_TARGET_ACTION = "Query_Target_Action";

    /**
     * These are values, not keys: each string names one restore mode.
     */
    public static String RESTORE_OPTION_OVERWRITE = "overwrite";
    public static String RESTORE_OPTION_FROM_OTHER_BACKUP = "restore_from_other";

    /**
     * 2 * 1024 * 1024 is evaluated in int arithmetic as 2,097,152 and then widened to long; a
     * larger product of int literals would overflow before the widening.
     */
    public static final long CLOUD_MINI_SIZE = 2 * 1024 * 1024; // 2MB Cloud Mini

    public static final String APPLICATION_NAME = "Nero BackItUp Android";
    /**
     * Both links use one endpoint and differ only in the type query parameter.
     */
    public static final String URL_NERO_EULA = "https://login.vendor.example/api/website/feedback?client_id=YOUR_CLIENT_ID&type=eula";
    public static final String URL_NERO_PRIVACY = "https://login.vendor.example/api/website/feedback?client_id=YOUR_CLIENT_ID&type=privacy";

    public static final String PATH_RESTORED = "restored";

    /**
     * The trailing colon is part of the tag, so text appended straight after it needs no
     * separator.
     */
    public static final String LOG_TAG_BACKUP = "backup_process:";
}
