/*
 * Defines the backup-side store for text messages as a single SMS table. The SmsColumns constants
 * give the column names, many of them taken from android.provider.Telephony.Sms.
 * smsColumnsDescription turns a subset of them into typed columns, with _id as the update key and
 * type, date and body as compare columns. The constructor ensures the table exists, and count
 * returns its row count; SmsMetaDB reuses the same table name and description.
 */
package com.obtazo.android.biu.core.backupcore.database;

import android.provider.BaseColumns;

import com.obtazo.android.biu.common.exception.DatabaseException;

import java.io.File;

@ SuppressWarnings("unused")
public class SmsDataDB extends AbstractDataDB {

    public static final String TABLE_SMS = "SMS";

    // Holds only constants; it also inherits _ID and _COUNT from BaseColumns.
    public class SmsColumns implements BaseColumns {

        public static final String COLUMN_ADDRESS = "address";
        public static final String COLUMN_PERSON = android.provider.Telephony.Sms.PERSON;
        public static final String COLUMN_DATE = android.provider.Telephony.Sms.DATE;
        public static final String COLUMN_PROTOCOL = android.provider.Telephony.Sms.PROTOCOL;
        public static final String COLUMN_READ = android.provider.Telephony.Sms.READ;
        public static final String COLUMN_STATUS = android.provider.Telephony.Sms.STATUS;
        public static final String COLUMN_TYPE = android.provider.Telephony.Sms.TYPE;
        public static final String COLUMN_REPLY_PATH_PRESENT = "reply_path_present";
        public static final String COLUMN_SUBJECT = android.provider.Telephony.Sms.SUBJECT;
        public static final String COLUMN_BODY = android.provider.Telephony.Sms.BODY;
        public static final String COLUMN_SERVICE_CENTER = "service_center";
        public static final String COLUMN_LOCKED = "locked";
        public static final String COLUMN_ERROR_CODE = android.provider.Telephony.Sms.ERROR_CODE;
        public static final String COLUMN_META_DATA = "meta_data";
        public static final String COLUMN_SEEN = "seen";
        public static final String COLUMN_PERSON_ID = android.provider.Telephony.Sms.PERSON;
        public static final String COLUMN_DATE_SENT = "date_sent";
        public static final String COLUMN_THREAD_ID = android.provider.Telephony.Sms.THREAD_ID;



    }

    // Public so SmsMetaDB can build its meta table and last-row mapping from the same description.
    public static final ColumnsDescription smsColumnsDescription = smsColumnsDescription();

    private static final ColumnsDescription smsColumnsDescription() {
        ColumnsDescription r = new ColumnsDescription();

        // _id, date, read and date_sent are Long, protocol and status are Integer, and the rest
        // are String; date and date_sent hold the Telephony millisecond timestamps.
        r.put(SmsColumns._ID, Long.class);
        r.put(SmsColumns.COLUMN_ADDRESS, String.class);
        r.put(SmsColumns.COLUMN_DATE, Long.class);
        r.put(SmsColumns.COLUMN_PROTOCOL, Integer.class);
        r.put(SmsColumns.COLUMN_READ, Long.class);
        r.put(SmsColumns.COLUMN_STATUS, Integer.class);
        r.put(SmsColumns.COLUMN_TYPE, String.class);
        r.put(SmsColumns.COLUMN_REPLY_PATH_PRESENT, String.class);
        r.put(SmsColumns.COLUMN_SUBJECT, String.class);
        r.put(SmsColumns.COLUMN_BODY, String.class);
        r.put(SmsColumns.COLUMN_SERVICE_CENTER, String.class);
        r.put(SmsColumns.COLUMN_DATE_SENT, Long.class);
        r.put(SmsColumns.COLUMN_SEEN, String.class);
        r.put(SmsColumns.COLUMN_ERROR_CODE, String.class);

        //Primary for update
        r.addPrimaryColumn(SmsColumns._ID);

        //For compare
        r.addCompareColumn(SmsColumns.COLUMN_TYPE);
        // Together with type on the line above, date and body form the compare set, which does not
        // include _id.
        r.addCompareColumn(SmsColumns.COLUMN_DATE);
        r.addCompareColumn(SmsColumns.COLUMN_BODY);
        return r;
    }

    public SmsDataDB(File file) throws DatabaseException {
        super(file);

        //Ensure that all tables in description exists on database
        ensureDataTableExists(TABLE_SMS, smsColumnsDescription);
    }

    @Override
    public int count() throws DatabaseException {
        // Counts all rows of the SMS table in this file.
        return countTable(TABLE_SMS);
    }
}
