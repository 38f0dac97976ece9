package com.obtazo.android.biu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PreferenceStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.PreferenceFirstLaunch;
import com.obtazo.android.biu.core.backupcore.indexer.IndexerControl;
import com.obtazo.android.biu.encryption.BIUEncryptionService;
import com.obtazo.android.biu.log.CrashHandler;
import com.obtazo.android.biu.ui.backup.model.SettingsModel;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import javax.crypto.Cipher;

/**
 * The application's start. Robolectric creates the manifest's BIUApplication and runs its
 * onCreate before each test, on fresh preferences (a new install). The singletons outlive that in
 * the test JVM, so a test that needs a process's state from before the start (singletons without
 * a context, preferences an older version left) sets it up and runs the same onCreate again, as
 * the next process start would.
 */
@RunWith(RobolectricTestRunner.class)
public class BIUApplicationTest {

    private final BIUApplication mApp = (BIUApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startWiresTheSingletonsAndLoadsFontsAndImageLoaders() throws BIUException {
        assertSame(mApp, BIUApplication.getInstance());
        assertNotNull(mApp.getRobotoBold());
        assertNotNull(mApp.getRobotoLight());
        assertNotNull(mApp.getRobotoRegular());
        assertTrue(mApp.getThumbnailImageLoader().isInited());

        BIUEncryptionService.getInstance().setContext(null);
        IndexerControl.getInstance().setContext(null);
        StorageService.getInstance().setCurrentStorage(StorageType.CLOUD_POGO);
        mApp.onCreate();

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        assertSame(StorageService.getInstance().getStorage(StorageType.PC), StorageService.getInstance().getCurrentStorage());
        assertNotNull(BIUEncryptionService.getInstance().getEncryptionMethod(1).getCipher(Cipher.ENCRYPT_MODE));
        // no photos on this phone: the count is null, where a missing context would throw
        assertNull(IndexerControl.getInstance().indexMediaFile(SourceType.Photo, new File(mApp.getCacheDir(), "backup_info.sqlite"), true));
    }

    @Test
    public void startAfterAnUpgradeMovesTheCloudChoiceToThePCAndReadsTheSettings() {
        PreferenceFirstLaunch.setIsMigratedToNoOnline(mApp, false);
        PreferenceStorage.saveIsStorageSelected(mApp, StorageType.PC, false);
        PreferenceStorage.saveIsStorageSelected(mApp, StorageType.CLOUD_POGO, true);
        mApp.getSharedPreferences("settings", 0).edit().putInt(SettingsModel.KEY_BACKUP_DAYS, 3).commit();

        mApp.onCreate();

        assertTrue(PreferenceStorage.getIsStorageSelected(mApp, StorageType.PC, false));
        assertFalse(PreferenceStorage.getIsStorageSelected(mApp, StorageType.CLOUD_POGO, true));
        assertTrue(PreferenceFirstLaunch.getIsMigratedToNoOnline(mApp));
        assertEquals(3, mApp.getSettings().getBackupDays());
    }
}
