package host.phone;

import android.net.Uri;

/**
 * Stand-in for the phone's SMS store (the platform's Telephony provider behind content://sms),
 * which Robolectric does not have. One table with the platform's SMS columns, kept in memory,
 * answers query, insert, update and delete on content://sms and content://sms/ID, newest first
 * unless asked otherwise. Rows are kept as given: it does not group them into conversations, so
 * thread_id stays what the caller puts. Register it on the phone with
 * {@code Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY)}.
 */
public class SmsProvider extends InMemoryTableProvider {

    public static final String AUTHORITY = "sms";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public SmsProvider() {
        super(CONTENT_URI, "sms",
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "thread_id INTEGER, "
                + "address TEXT, "
                + "person INTEGER, "
                + "date INTEGER, "
                + "date_sent INTEGER DEFAULT 0, "
                + "protocol INTEGER, "
                + "read INTEGER DEFAULT 0, "
                + "status INTEGER DEFAULT -1, "
                + "type INTEGER, "
                + "reply_path_present INTEGER, "
                + "subject TEXT, "
                + "body TEXT, "
                + "service_center TEXT, "
                + "locked INTEGER DEFAULT 0, "
                + "error_code INTEGER DEFAULT 0, "
                + "seen INTEGER DEFAULT 0",
                "date DESC", "vnd.android.cursor.dir/sms", "vnd.android.cursor.item/sms");
    }
}
