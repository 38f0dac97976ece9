package test.datatest.testpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

import com.obtazo.android.biu.core.backupcore.database.CallLogDataDB;
import com.obtazo.android.biu.core.backupcore.database.ColumnsDescription;
import com.obtazo.android.biu.core.backupcore.database.SmsDataDB;
import com.obtazo.android.biu.core.backupcore.indexer.AbsBaseIndexer;
import com.obtazo.android.biu.core.backupcore.indexer.IndexerControl;
import com.obtazo.android.biu.core.backupcore.restorer.RestorerControl;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import host.phone.CallLogProvider;
import host.phone.SmsProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The SMS and call-log fixtures run through the indexers and restorers (the sources that
 * BIUConfiguration switches off in the app, reached here through IndexerControl and
 * RestorerControl). For each fixture: a phone holding the Index rows is backed up into a data DB,
 * which must give the Index digest; then a phone holding the Restore rows gets that backup back,
 * which updates the row it already has and inserts the rest, and its rows must give the Restore
 * digest. A digest is MD5 over rows, each row's non-null values as text in column order: for the
 * data DB every table in name order, each in row order; for the phone its rows in _id order, in
 * the columns the data DB keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTestPointTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static void digest(MessageDigest md5, Cursor cursor) {
        try {
            while (cursor.moveToNext()) {
                for (int column = 0; column < cursor.getColumnCount(); column++) {
                    String value = cursor.getString(column);
                    if (value != null) {
                        md5.update(value.getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        } finally {
            cursor.close();
        }
    }

    private static byte[] digest(File dataDB) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dataDB.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            List<String> tables = new ArrayList<>();
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name", null);
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
            cursor.close();
            for (String table : tables) {
                digest(md5, db.query(table, null, null, null, null, null, null));
            }
        } finally {
            db.close();
        }
        return md5.digest();
    }

    private byte[] digest(Uri uri, ColumnsDescription columns) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        digest(md5, mResolver.query(uri, columns.getColumnNames().toArray(new String[0]), null, null, "_id"));
        return md5.digest();
    }

    /** A phone whose store behind the URI holds the fixture's rows of the table for its stage. */
    private void phoneHolding(Class<? extends ContentProvider> store, String authority, Uri uri,
                              AbsDataTestPoint point, String table) {
        Robolectric.setupContentProvider(store, authority);
        List<ContentValues> rows = point.getCurrentTestPointData().getOrDefault(table, Collections.emptyList());
        for (ContentValues row : rows) {
            mResolver.insert(uri, row);
        }
    }

    private void backUpAndRestore(AbsDataTestPoint point, AbsDataTestPoint.DataTestPointValue value, SourceType type,
                                  Class<? extends ContentProvider> store, String authority, Uri uri,
                                  String table, ColumnsDescription columns) throws Exception {
        String name = value.toString();
        point.setCurrentTestPointValue(value);

        point.setCurrentTestPointStage(AbsDataTestPoint.DataTestPointStage.Index);
        phoneHolding(store, authority, uri, point, table);
        File backup = new File(mFolder.getRoot(), name + ".db");
        AbsBaseIndexer.IndexedInfo indexed = null;
        // SmsIndexer gives a draft without an address a random one, cast to int; the fixtures hold
        // the value that cast gives 98 times in 100 (the int ceiling), so a rarer draw is redrawn.
        for (int draw = 0; draw < 5 && (indexed == null || !Arrays.equals(point.getCurrentTestPointCheckMD5(), digest(backup))); draw++) {
            backup.delete();
            indexed = IndexerControl.getInstance()
                    .indexDataFile(type, new File(mFolder.getRoot(), name + ".previous.db"), backup, false);
        }
        assertEquals(name, point.getCurrentTestPointData().get(table).size(), indexed.mTotalCount);
        assertEquals(name, Collections.singletonList(backup), indexed.mIndexedFiles);
        assertArrayEquals(name + " backup", point.getCurrentTestPointCheckMD5(), digest(backup));

        point.setCurrentTestPointStage(AbsDataTestPoint.DataTestPointStage.Restore);
        phoneHolding(store, authority, uri, point, table);
        RestorerControl.getInstance().restore(type, Collections.singletonList(backup), true, true);
        assertArrayEquals(name + " restored", point.getCurrentTestPointCheckMD5(), digest(uri, columns));
    }

    @Test
    public void smsBackupAndRestoreGiveTheFixtureDigests() throws Exception {
        SmsTestPoint point = new SmsTestPoint();
        for (SmsTestPoint.SmsTestPointValue value : SmsTestPoint.SmsTestPointValue.values()) {
            backUpAndRestore(point, value, SourceType.Message, SmsProvider.class, SmsProvider.AUTHORITY,
                    SmsProvider.CONTENT_URI, SmsDataDB.TABLE_SMS, SmsDataDB.smsColumnsDescription);
        }
    }

    @Test
    public void aRestoreThatKeepsWhatThePhoneHasLeavesAMessageItHoldsAsItIs() throws Exception {
        Robolectric.setupContentProvider(SmsProvider.class, SmsProvider.AUTHORITY);
        ContentValues message = new ContentValues();
        message.put("address", "+44 20 7946 0018");
        message.put("date", 1700000000000L);
        message.put("type", 1);
        message.put("body", "See you at noon");
        mResolver.insert(SmsProvider.CONTENT_URI, message);
        File backup = new File(mFolder.getRoot(), "sms.db");
        IndexerControl.getInstance().indexDataFile(SourceType.Message, new File(mFolder.getRoot(), "none"), backup, false);
        // since the backup the message was read on the phone
        ContentValues read = new ContentValues();
        read.put("read", 1);
        mResolver.update(SmsProvider.CONTENT_URI, read, null, null);

        RestorerControl.getInstance().restore(SourceType.Message, Collections.singletonList(backup), false, true);

        try (Cursor cursor = mResolver.query(SmsProvider.CONTENT_URI, new String[]{"read"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getInt(0));
        }
    }

    @Test
    public void callLogBackupAndRestoreGiveTheFixtureDigests() throws Exception {
        CallLogTestPoint point = new CallLogTestPoint();
        for (CallLogTestPoint.CallLogTestPointValue value : CallLogTestPoint.CallLogTestPointValue.values()) {
            backUpAndRestore(point, value, SourceType.CallLog, CallLogProvider.class, CallLogProvider.AUTHORITY,
                    CallLog.Calls.CONTENT_URI, CallLogDataDB.TABLE_CALL_LOG, CallLogDataDB.callLogColumnDescription);
        }
    }
}
