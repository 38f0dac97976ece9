/*
 * Exercises the rules a restore rests on, using real sqlite files in a temporary folder and, for
 * file placement, a full RestoreJob run against a local PCHost. The first test fills a
 * BackupInfoDB with backup rows and per-type handler rows, and a ContactsMetaDB with meta rows. It
 * then asks RestoreCounterJob and AbsDataRestorer which backups succeeded. The second test lays
 * out a backup set on the PC host the way a successful backup would, restores photos from it, and
 * checks where each file landed on the phone.
 */
package com.obtazo.android.biu.core.backupcore.jobrunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.os.ResultReceiver;

import com.obtazo.android.biu.Phone;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCServerInfo;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.HardwareUtils;
import com.obtazo.android.biu.common.LongObject;
import com.obtazo.android.biu.core.backupcore.database.AbstractMetaDB;
import com.obtazo.android.biu.core.backupcore.database.BackupInfoDB;
import com.obtazo.android.biu.core.backupcore.database.ContactsDataDB;
import com.obtazo.android.biu.core.backupcore.database.ContactsMetaDB;
import com.obtazo.android.biu.core.backupcore.restorer.AbsDataRestorer;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import host.pc.PCHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * What a restore rests on: which backups of a set count as successful (the last successful backup,
 * per source type, and the backups a contacts meta database records), and where a restored file
 * goes on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreRulesTest {
    /**
     * Holds the databases of the first test and the PC host's root folder in the second.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Robolectric's application context, used for the storage folders, the phone identity and the
     * RestoreJob.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void onlyBackupsThatSucceededCountAndTheLatestOfThemIsRestored() throws Exception {
        File info = new File(mFolder.getRoot(), "backup_info.sqlite");
        BackupInfoDB db = new BackupInfoDB(info);
        // Each backup row gets the ID that storeBackupStatus returns. The rows are created in the
        // order first, second, cancelled.
        long first = backup(db, OperationState.STATUS_SUCCESS);
        long second = backup(db, OperationState.STATUS_SUCCESS);
        long cancelled = backup(db, OperationState.STATUS_ABORTED);
        // The contacts handler succeeded only in the first backup. In the second it is still
        // pending, so the per-type answer differs from the overall one.
        handler(db, first, SourceType.Contact, OperationState.STATUS_SUCCESS);
        handler(db, second, SourceType.Contact, OperationState.STATUS_PENDING);
        handler(db, second, SourceType.Photo, OperationState.STATUS_SUCCESS);
        handler(db, cancelled, SourceType.Photo, OperationState.STATUS_ABORTED);
        // The second backup counts as the latest success even though its contacts handler did not
        // finish. The later aborted backup is passed over.
        assertEquals(second, db.getLastSuccessfulBackupInfo().backupID);
        db.close();

        // Contacts resolve to the first backup because their handler in the second is pending.
        // Photos resolve to the second because the later one was aborted. Videos have no handler
        // row, so they give -1.
        assertEquals(first, RestoreCounterJob.getLastSuccessHandlerID(SourceType.Contact, info));
        assertEquals(second, RestoreCounterJob.getLastSuccessHandlerID(SourceType.Photo, info));
        assertEquals(-1, RestoreCounterJob.getLastSuccessHandlerID(SourceType.Video, info));
        // A backup_info file that does not exist also yields -1 rather than an exception.
        assertEquals(-1, RestoreCounterJob.getLastSuccessHandlerID(SourceType.Photo, new File(mFolder.getRoot(), "none")));

        // a contacts meta database names each backup that wrote rows once, in numeric order
        File metaFile = new File(mFolder.getRoot(), "7.meta.sqlite");
        ContactsMetaDB meta = new ContactsMetaDB(metaFile);
        // Backup 10 writes rows into two tables yet is listed once, and 2 comes before 10.
        metaRow(meta, ContactsDataDB.TBL_RAW_CONTACTS, 1, 10);
        metaRow(meta, ContactsDataDB.TBL_RAW_CONTACTS, 2, 2);
        metaRow(meta, ContactsDataDB.TBL_RAW_CONTACTS_DATA, 1, 10);
        meta.close();
        assertEquals(Arrays.asList(2L, 10L), AbsDataRestorer.getSuccessfulBackupIDList(metaFile, SourceType.Contact));
    }

    @Test
    public void aFileGoesBackToItsFolderInTheAppsOwnAreaElseUnderTheAppsRestoredFolder() throws Exception {
        // The phone joins a Wi-Fi network before the PC host is reached.
        Phone phone = new Phone().connectWifi("home", "127.0.0.2", 8);
        PCHost pc = new PCHost(mFolder.newFolder("pc"), 0);
        pc.start();
        try {
            // Server info is built from the host's connection string and installed into the shared
            // PC storage, so the RestoreJob below reads from this host.
            PCServerInfo server = PCServerInfo.getServerInfo(mContext, pc.getConnectionString(), new LongObject());
            ((PCStorage) StorageService.getInstance().getStorage(StorageType.PC)).setServerInfo(server);
            // Both folders are taken in canonical form, so they compare equal to the resolved
            // paths the restore writes to.
            String camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera").getCanonicalPath();
            String own = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getCanonicalPath();
            File here = phone.data().addImage("DCIM/Camera/here.jpg", 300);
            // The phone's own bytes are kept so the test can show that the 400-byte backup copy of
            // the same path does not replace them.
            byte[] onThePhone = Files.readAllBytes(here.toPath());
            File set = new File(pc.getRoot(), "robolectric");
            // A camera photo that was backed up and is no longer on the phone.
            byte[] gone = backedUp(set, camera + "/gone.jpg", 100);
            // A photo from a subfolder of the app's own Pictures folder.
            byte[] edited = backedUp(set, own + "/Edits/edited.jpg", 200);
            backedUp(set, here.getPath(), 400);

            // "robolectric" is the name of the set folder created above, so the restore reads the
            // three files placed there.
            new RestoreJob(mContext, new ArrayList<>(Collections.singletonList(SourceType.Photo)), StorageType.PC, "robolectric",
                    new ResultReceiver(null)).restore();

            // A file from the app's own area comes back to its exact folder.
            assertArrayEquals(edited, Files.readAllBytes(new File(own + "/Edits/edited.jpg").toPath()));
            // The camera photo is not recreated in place; it goes to the default restore path
            // computed from its original path.
            assertFalse(new File(camera + "/gone.jpg").exists());
            assertArrayEquals(gone, Files.readAllBytes(new File(StorageFilePathConverter.getDefaultRestorePath(
                    SourceType.Photo, camera + "/gone.jpg")).toPath()));
            assertArrayEquals(onThePhone, Files.readAllBytes(here.toPath()));
        } finally {
            // Stopped in finally so the host shuts down even when an assertion fails.
            pc.stop();
        }
    }

    /**
     * Stores a backup row carrying only a status and returns the ID the database assigns to it.
     */
    private static long backup(BackupInfoDB db, OperationState state) throws Exception {
        BackupInfoDB.BackupInfo info = new BackupInfoDB.BackupInfo();
        info.backupStatus = state.getDescription();
        return db.storeBackupStatus(info);
    }

    /**
     * A handler row is keyed by the source type's description and tied to the given backup ID.
     */
    private static void handler(BackupInfoDB db, long backupID, SourceType type, OperationState state) throws Exception {
        BackupInfoDB.HandlerInfo info = new BackupInfoDB.HandlerInfo();
        info.backupID = backupID;
        info.backupHandlerID = type.getDescription();
        info.backupStatus = state.getDescription();
        db.storeHandlerStatus(info, type);
    }

    /**
     * Writes the same row number into every primary column, under the DATA_ROW_NDX prefix,
     * together with the backup that wrote it.
     */
    private static void metaRow(ContactsMetaDB meta, String table, long row, long backupID) throws Exception {
        ContentValues values = new ContentValues();
        for (String column : ContactsDataDB.rawContactMetaInfoColumnsDescription.getPrimaryColumnNames()) {
            values.put(AbstractMetaDB.DATA_ROW_NDX + column, row);
        }
        values.put(AbstractMetaDB.BACKUP_ID, backupID);
        meta.insert(table, null, values);
    }

    /**
     * Puts a photo taken at the phone path into this phone's set on the PC, as a successful backup
     * leaves it: the file under its backup path, and its row in the set's backup_info; returns its
     * content.
     */
    private byte[] backedUp(File set, String phonePath, int size) throws Exception {
        set.mkdirs();
        // An empty file named after the phone's identity sits in the set folder beside the photos.
        new File(set, HardwareUtils.getPhoneIdentity(mContext)).createNewFile();
        String path = StorageFilePathConverter.getBackupPath(SourceType.Photo, phonePath);
        byte[] content = new byte[size];
        // Every byte equals the size cast to a byte, so the three files differ in both length and
        // content. For example, 400 wraps to 400 - 256 = 144.
        Arrays.fill(content, (byte) size);
        File file = new File(set, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        // The set's backup_info lives under ".meta" inside the set folder.
        File infoFile = new File(set, ".meta/backup_info.sqlite");
        infoFile.getParentFile().mkdirs();
        BackupInfoDB db = new BackupInfoDB(infoFile);
        try {
            // The first call creates a successful backup row and later calls reuse it, so all
            // three photos share one backup ID.
            long backupID = db.getLastSuccessfulBackupInfo() != null ? db.getLastSuccessfulBackupInfo().backupID
                    : backup(db, OperationState.STATUS_SUCCESS);
            handler(db, backupID, SourceType.Photo, OperationState.STATUS_SUCCESS);
            BackupInfoDB.FileInfo row = new BackupInfoDB.FileInfo();
            row.backupID = backupID;
            row.filePath = path;
            row.fileLength = size;
            // The file row records the backup path and length that the restore will look up.
            db.storeFilesStatus(Collections.singletonList(row), SourceType.Photo);
        } finally {
            db.close();
        }
        return content;
    }
}
