/*
 * Checks the incremental indexing decisions of IndexerControl against a phone filled through
 * PhoneData. For photos, the records written into a temporary BackupInfoDB decide which files are
 * listed for sending. For contacts, the earlier data file passed in decides whether a newly
 * written one is listed. Each test builds its inputs, runs the indexer once or several times in
 * sequence, and then compares the counts, total size and returned file list.
 */
package com.obtazo.android.biu.core.backupcore.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obtazo.android.biu.Phone;
import com.obtazo.android.biu.core.backupcore.database.BackupInfoDB;
import com.obtazo.android.biu.core.backupcore.jobrunner.StorageFilePathConverter;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import host.phone.PhoneData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * Which files a backup sends again: a media file unless a backup already holds it at the same
 * path with the same length, and the contacts database only when the contacts changed.
 */
@RunWith(RobolectricTestRunner.class)
public class IndexerControlTest {
    /**
     * Gives each test its own empty directory for the sqlite files it writes.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private PhoneData mData;
    private final IndexerControl mIndexer = IndexerControl.getInstance();

    @Before
    public void setUp() {
        // Each test starts from a new Phone's data, which the addImage and addContact calls below
        // fill.
        mData = new Phone().data();
    }

    @Test
    public void aMediaFileIsSentAgainOnlyWhenItIsNewOrItsLengthChanged() throws Exception {
        // a.jpg matches its record in both path and length, b.jpg has grown from the recorded 1500
        // to 2000, and c.jpg has no record at all.
        File same = mData.addImage("DCIM/Camera/a.jpg", 1000);
        File grown = mData.addImage("DCIM/Camera/b.jpg", 2000);
        File fresh = mData.addImage("DCIM/Camera/c.jpg", 10);
        File info = new File(mFolder.getRoot(), "backup_info.sqlite");
        BackupInfoDB db = new BackupInfoDB(info);
        // Records are stored under the path form getBackupPath gives, so they have the form the
        // indexer looks files up by.
        db.storeFilesStatus(Arrays.asList(backedUp(same, 1000), backedUp(grown, 1500)), SourceType.Photo);
        db.close();

        AbsBaseIndexer.IndexedInfo indexed = mIndexer.indexMediaFile(SourceType.Photo, info, false);

        // Totals cover every photo and not just the ones to send: 1000 + 2000 + 10 = 3010. The
        // list keeps only b and c, in that order.
        assertEquals(3, indexed.mTotalCount);
        assertEquals(3010, indexed.mTotalSize);
        assertEquals(Arrays.asList(grown, fresh), indexed.mIndexedFiles);
    }

    @Test
    public void theContactsAreSentAgainOnlyWhenTheyChanged() throws Exception {
        mData.addContact("Ada Lovelace", "+44 20 7946 0018", "ada@example.com");
        File first = mFolder.newFile("first.sqlite");
        File second = mFolder.newFile("second.sqlite");
        File third = mFolder.newFile("third.sqlite");

        // "none" does not exist, so this first call has no earlier contacts file to compare with
        // and lists its output file.
        AbsBaseIndexer.IndexedInfo indexed = mIndexer.indexDataFile(SourceType.Contact, new File(mFolder.getRoot(), "none"), first, false);
        assertEquals(Collections.singletonList(first), indexed.mIndexedFiles);

        // With the contacts unchanged since the first file, the count is still 1 but the list is
        // null, so nothing is sent.
        indexed = mIndexer.indexDataFile(SourceType.Contact, first, second, false);
        assertEquals(1, indexed.mTotalCount);
        assertNull(indexed.mIndexedFiles);

        mData.addContact("Alan Turing", "+44 161 496 0754", null);
        // The comparison is again against first rather than second; the added contact raises the
        // count to 2 and lists third.
        indexed = mIndexer.indexDataFile(SourceType.Contact, first, third, false);
        assertEquals(2, indexed.mTotalCount);
        assertEquals(Collections.singletonList(third), indexed.mIndexedFiles);
    }

    private static BackupInfoDB.FileInfo backedUp(File file, long length) {
        BackupInfoDB.FileInfo info = new BackupInfoDB.FileInfo();
        info.backupID = 1;
        info.targetID = 1;
        info.filePath = StorageFilePathConverter.getBackupPath(SourceType.Photo, file.getAbsolutePath());
        info.fileLength = length;
        info.fileCS = "";
        return info;
    }
}
