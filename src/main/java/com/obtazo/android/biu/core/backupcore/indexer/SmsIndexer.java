/*
 * Copies every row of the SMS content provider into an SmsDataDB file through the base class's
 * generic indexRows, and reports the number of messages. patchContentValues overrides a base hook:
 * it fills in a missing address by looking up the thread's recipients in the mms-sms conversation
 * and canonical address tables. The new database file is listed only when there is at least one
 * message and compareDataDBFileMD5() returns false.
 */
package com.obtazo.android.biu.core.backupcore.indexer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.common.exception.DatabaseException;
import com.obtazo.android.biu.core.backupcore.database.SmsDataDB;

import java.io.File;
import java.util.ArrayList;

public class SmsIndexer extends AbsDataIndexer {
    public final static Uri SMS_TABLE_URI = Uri.parse("content://sms");

    public SmsIndexer(File externalStorageDataTypeDir, File newDataDBDir, Context context) throws DatabaseException {
        super(externalStorageDataTypeDir, newDataDBDir, context);
        mNewDataDB = new SmsDataDB(mNewDataDBFile);
    }

    @Override
    public IndexedInfo index(boolean countingOnly) throws BIUException, SQLiteException {
        int smsCount = 0;

        IndexedInfo indexedInfo = new IndexedInfo();
        smsCount = indexSms(countingOnly);

        indexedInfo.mTotalCount = smsCount;
        if (indexedInfo.mTotalCount > 0) {
            if (!compareDataDBFileMD5()) {
                indexedInfo.mIndexedFiles = new ArrayList<File>();
                indexedInfo.mIndexedFiles.add(mNewDataDBFile);
            }
        }

        return indexedInfo;
    }

    @Override
    void patchContentValues(ContentValues contentValues) {
        String address = contentValues.getAsString("address");
        if (address == null) {
            ArrayList<String> addressList = getAddressForSpecificThreadID(contentValues.getAsString("thread_id"));
            address = addressList.get(0);
            contentValues.put("address", address);

        }
    }

    private int indexSms(boolean countingOnly) throws BIUException {
        mNewDataDB.insertTableUrl("SMS", SMS_TABLE_URI.toString());
        // All columns of all messages, with no selection or sort order; the returned count is what
        // index() reports.
        return indexRows(countingOnly, "SMS", SmsDataDB.smsColumnsDescription, SMS_TABLE_URI, null, null, null, null);
    }

    /**
     * Resolves a thread id to addresses in two queries. The first reads the thread's
     * space-separated recipient_ids. The second fetches the canonical address rows with those ids,
     * for example "3 7" becomes "_id IN (3,7)". The list starts with one random number string and
     * is cleared only when the second query returns rows.
     */
    private ArrayList<String> getAddressForSpecificThreadID(final String threadID) {
        final ArrayList<String> addressess = new ArrayList<String>() {
            {
                add(String.valueOf((int) (Math.random() * 100000000000L)));
            }
        };
        final Uri uriRecipientIds = Uri.parse("content://mms-sms/conversations?simple=true");
        final Uri uriAddress = Uri.parse("content://mms-sms/canonical-addresses");
        final String columnRecipientIds = "recipient_ids";
        final String columnAddress = "address";
        final String selectionAddresses = "_id=?";

        Cursor cursor1 = null;
        Cursor cursor2 = null;
        try {
            cursor1 = mContext.getContentResolver().query(uriRecipientIds, new String[]{columnRecipientIds}, selectionAddresses, new String[]{threadID}, null);
            if (cursor1 != null) {
                if (cursor1.getCount() > 0) {
                    cursor1.moveToFirst();
                    String recipientId = cursor1.getString(0);
                    // Turns the space-separated ids into a comma list that can go inside IN (...).
                    recipientId = recipientId.replace(' ', ',');
                    cursor2 = mContext.getContentResolver().query(uriAddress, null, "_id IN (" + recipientId + ")", null, null);
                    if (cursor2 != null) {
                        if (cursor2.getCount() > 0) {
                            addressess.clear();
                            cursor2.moveToFirst();
                            do {
                                String address = cursor2.getString(cursor2.getColumnIndex(columnAddress));
                                addressess.add(address);
                            } while (cursor2.moveToNext());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // keep whatever addresses were collected so far
        } finally {
            // Both cursors are closed here, whether the lookup finished, returned early or threw.
            if (cursor1 != null) {
                cursor1.close();
            }
            if (cursor2 != null) {
                cursor2.close();
            }
        }
        return addressess;
    }
}
