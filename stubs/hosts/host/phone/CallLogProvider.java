package host.phone;

import android.provider.CallLog;

/**
 * Stand-in for the phone's call log (the platform's provider behind content://call_log/calls,
 * CallLog.Calls.CONTENT_URI), which Robolectric does not have. One table with the platform's main
 * call columns, kept in memory, answers query, insert, update and delete on
 * content://call_log/calls and content://call_log/calls/ID, newest first unless asked otherwise.
 * Register it on the phone with
 * {@code Robolectric.setupContentProvider(CallLogProvider.class, CallLogProvider.AUTHORITY)}.
 */
public class CallLogProvider extends InMemoryTableProvider {

    public static final String AUTHORITY = CallLog.AUTHORITY;

    public CallLogProvider() {
        super(CallLog.Calls.CONTENT_URI, "calls",
                CallLog.Calls._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CallLog.Calls.NUMBER + " TEXT, "
                + CallLog.Calls.NUMBER_PRESENTATION + " INTEGER NOT NULL DEFAULT " + CallLog.Calls.PRESENTATION_ALLOWED + ", "
                + CallLog.Calls.DATE + " INTEGER, "
                + CallLog.Calls.DURATION + " INTEGER, "
                + CallLog.Calls.TYPE + " INTEGER, "
                + CallLog.Calls.NEW + " INTEGER, "
                + CallLog.Calls.CACHED_NAME + " TEXT, "
                + CallLog.Calls.CACHED_NUMBER_TYPE + " INTEGER, "
                + CallLog.Calls.CACHED_NUMBER_LABEL + " TEXT, "
                + CallLog.Calls.COUNTRY_ISO + " TEXT, "
                + CallLog.Calls.IS_READ + " INTEGER",
                CallLog.Calls.DEFAULT_SORT_ORDER, CallLog.Calls.CONTENT_TYPE, CallLog.Calls.CONTENT_ITEM_TYPE);
    }
}
