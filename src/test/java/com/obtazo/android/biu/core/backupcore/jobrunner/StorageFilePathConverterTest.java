/*
 * Checks StorageFilePathConverter's mapping between phone paths and backup-set paths in both
 * directions, under Robolectric's storage layout. Phone paths are built from the converter's own
 * getOriginalDirectoryPath, so the expectations follow whatever folder each tag resolves to. The
 * restore tests cover the paths the converter answers with null, the error it throws for an
 * unknown tag, and the fallback folder for a file with no known origin.
 */
package com.obtazo.android.biu.core.backupcore.jobrunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Environment;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * How a file on the phone is named in a backup set and where a backed-up file goes back to: media
 * under a known folder keep the folder's tag and the rest of their path, others keep their whole
 * path under "fs", and records are stored flat under ".data".
 */
@RunWith(RobolectricTestRunner.class)
public class StorageFilePathConverterTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Resolves a folder tag to its folder on the phone through the converter itself.
     */
    private static String dir(String tag) {
        return StorageFilePathConverter.getOriginalDirectoryPath(tag);
    }

    /**
     * Requires the forward mapping to give the backup path and the reverse mapping to give back
     * the exact phone path.
     */
    private void assertBothWays(SourceType type, String phonePath, String backupPath) throws BIUException {
        assertEquals(backupPath, StorageFilePathConverter.getBackupPath(type, phonePath));
        assertEquals(phonePath, StorageFilePathConverter.getRestorePath(mContext, type, backupPath));
    }

    @Test
    public void mediaKeepTheirFolderTagAndComeBackToTheSamePath() throws BIUException {
        assertBothWays(SourceType.Photo, dir("DCIM") + "/Camera/IMG_0001.jpg", "Photos/DCIM/Camera/IMG_0001.jpg");
        assertBothWays(SourceType.Photo, dir("Pictures") + "/Screenshots/shot.png", "Photos/Pictures/Screenshots/shot.png");
        assertBothWays(SourceType.Video, dir("DCIM") + "/Camera/VID_0001.mp4", "Videos/DCIM/Camera/VID_0001.mp4");
        assertBothWays(SourceType.Video, dir("Movies") + "/trip.mp4", "Videos/Movies/trip.mp4");
        assertBothWays(SourceType.Music, dir("External") + "/Music/song.mp3", "Music/External/Music/song.mp3");
        // Paths outside every known folder keep their full path under "fs".
        assertBothWays(SourceType.Photo, "/mnt/usb/photo.jpg", "Photos/fs/mnt/usb/photo.jpg");
        // A folder whose name only begins with DCIM's path, such as DCIM2, is not treated as
        // inside DCIM and also goes under "fs".
        assertBothWays(SourceType.Photo, dir("DCIM") + "2/a.jpg", "Photos/fs" + dir("DCIM") + "2/a.jpg");
    }

    @Test
    public void aFolderWithoutPathFallsBackToTheAppsOwnFolderEvenWhenItExists() throws Exception {
        // Compared in canonical form, the form checkOriginalDirectory returns here.
        String pictures = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath()).getCanonicalPath();
        assertEquals(pictures, StorageFilePathConverter.checkOriginalDirectory("", Environment.DIRECTORY_PICTURES));
    }

    @Test
    public void recordsAreStoredFlatUnderDataWithoutTheirSuffixAfterUnderscore() {
        // The source folder is dropped, and so is the part of the name from the underscore to the
        // suffix.
        assertEquals(".data/PIMContacts/contacts.vcf",
                StorageFilePathConverter.getBackupPath(SourceType.Contact, "/data/cache/contacts_1700000000.vcf"));
    }

    @Test
    public void restoreRefusesForeignEscapingOrUnknownPaths() throws BIUException {
        // A Videos path asked for as a Photo, a path without a folder tag, and a path whose ".."
        // climbs out of its folder each give null rather than an exception.
        assertNull(StorageFilePathConverter.getRestorePath(mContext, SourceType.Photo, "Videos/Movies/trip.mp4"));
        assertNull(StorageFilePathConverter.getRestorePath(mContext, SourceType.Photo, "Photos/a.jpg"));
        assertNull(StorageFilePathConverter.getRestorePath(mContext, SourceType.Photo, "Photos/DCIM/../../etc/passwd"));
        try {
            // An unknown folder tag instead throws, with error code 303.
            StorageFilePathConverter.getRestorePath(mContext, SourceType.Photo, "Photos/Unknown/a.jpg");
            fail("an unknown folder tag has no place on the phone");
        } catch (BIUException e) {
            assertEquals(303, e.getErrorCode());
        }

        String pictures = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
        // The fallback folder is "restored" under the app's own Pictures folder. A path that
        // climbs with ".." is refused, and contacts have no fallback at all.
        assertEquals(pictures + "/restored/2023/a.jpg", StorageFilePathConverter.getDefaultRestorePath(SourceType.Photo, "/2023/a.jpg"));
        assertNull(StorageFilePathConverter.getDefaultRestorePath(SourceType.Photo, "/../a.jpg"));
        assertNull(StorageFilePathConverter.getDefaultRestorePath(SourceType.Contact, "/a.vcf"));
    }
}
