/*
 * Process-wide entry point that, when the app starts, sets up logging and crash handling, runs a
 * one-time migration of storage selection flags, passes the application context to the shared
 * service and model singletons, and then loads fonts, settings and two image loaders. The static
 * instance is set in the constructor, so getInstance works before onCreate, but the fonts,
 * settings and loaders stay null until onCreate has run. The memory callbacks clear both image
 * loaders' memory caches. The three state models are built lazily on first request.
 */
package com.obtazo.android.biu;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;

import androidx.multidex.MultiDex;

import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PreferenceStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.core.backupcore.PreferenceFirstLaunch;
import com.obtazo.android.biu.core.backupcore.indexer.IndexerControl;
import com.obtazo.android.biu.core.backupcore.restorer.RestorerControl;
import com.obtazo.android.biu.core.browser.cache.FileCloudDownloader;
import com.obtazo.android.biu.core.browser.cache.FileContentCache;
import com.obtazo.android.biu.core.browser.cache.FileMetadataCache;
import com.obtazo.android.biu.encryption.BIUEncryptionService;
import com.obtazo.android.biu.log.CrashHandler;
import com.obtazo.android.biu.log.LoggerManager;
import com.obtazo.android.biu.ui.backup.activity.QR.ScannerActivity;
import com.obtazo.android.biu.ui.backup.model.BackupSourceModel;
import com.obtazo.android.biu.ui.backup.model.BackupStateModel;
import com.obtazo.android.biu.ui.backup.model.DeletionStateModel;
import com.obtazo.android.biu.ui.backup.model.RestoreStateModel;
import com.obtazo.android.biu.ui.backup.model.SettingsModel;
import com.obtazo.android.biu.ui.backup.model.StateModelBase;
import com.obtazo.android.biu.ui.backup.model.StorageModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class BIUApplication extends Application {
    /**
     * Assigned in the constructor; Android creates one Application object per process, so this is
     * the instance every static caller reaches.
     */
    private static BIUApplication mInstance;
    private ImageLoader mThumbnailImageLoader;
    private ImageLoader mPreviewImageLoader;
    private Typeface mRobotoBold = null;
    private Typeface mRobotoLight = null;
    private Typeface mRobotoRegular = null;
    private SettingsModel mSettings;
    private StateModelBase mBackUpStateModel;
    private StateModelBase mRestoreStateModel;
    private StateModelBase mDeletionStateModel;

    public BIUApplication() {
        mInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Logging and the crash handler are set up ahead of every other start-up step.
        initLog4J();
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);

        // The flag is set only after migration returns, so migration runs once. It also runs
        // before StorageService prepares its storages, so prepareStorages already sees the
        // migrated selection flags.
        if (!PreferenceFirstLaunch.getIsMigratedToNoOnline(this)) {
            migration();
            PreferenceFirstLaunch.setIsMigratedToNoOnline(this, true);
        }

        // Each singleton gets the application context rather than this object, a context that
        // lives as long as the process.
        StorageService.getInstance().setContext(getApplicationContext());
        StorageService.getInstance().prepareStorages();

        BIUEncryptionService.getInstance().setContext(getApplicationContext());
        BackupSourceModel.getInstance().setContext(getApplicationContext());
        StorageModel.getInstance().setContext(getApplicationContext());

        IndexerControl.getInstance().setContext(getApplicationContext());
        RestorerControl.getInstance().setContext(getApplicationContext());
        FileCloudDownloader.getInstance().setContext(getApplicationContext());
        FileContentCache.getInstance().setContext(getApplicationContext());
        FileMetadataCache.getInstance().setContext(getApplicationContext());

        // Fonts are loaded once from the app's assets and shared through the getters; before this
        // point the getters return null.
        mRobotoBold = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");
        mRobotoLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        mRobotoRegular = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");

        if (null == mSettings) {
            mSettings = new SettingsModel(getApplicationContext());
        }
        // load() runs on every start, whether or not the model already existed.
        mSettings.load();

        PreferenceFirstLaunch.getFirstLaunchDate(this);

        // The thumbnail loader is the library's global ImageLoader, given a memory cache capped at
        // 15% of the app's available memory.
        ImageLoaderConfiguration thumbnailsImageLoaderConfiguration = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheSizePercentage(15)
                .build();
        mThumbnailImageLoader = ImageLoader.getInstance();
        mThumbnailImageLoader.init(thumbnailsImageLoaderConfiguration);

        // The preview loader comes from FileContentCache and gets a smaller 8% cap, so the two
        // memory caches together stay within about 23% of available memory.
        ImageLoaderConfiguration previewsImageLoaderConfiguration = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheSizePercentage(8)
                .build();
        mPreviewImageLoader = FileContentCache.getInstance().getPreviewImageLoader();
        mPreviewImageLoader.init(previewsImageLoaderConfiguration);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Only the RUNNING_LOW and RUNNING_CRITICAL levels clear the caches; other levels, such as
        // TRIM_MEMORY_UI_HIDDEN or TRIM_MEMORY_BACKGROUND, leave cached bitmaps in place. Both
        // loaders must already be initialised, which holds once onCreate has run.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            mThumbnailImageLoader.clearMemoryCache();
            mPreviewImageLoader.clearMemoryCache();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Unlike onTrimMemory, this clears both caches without checking any level.
        mThumbnailImageLoader.clearMemoryCache();
        mPreviewImageLoader.clearMemoryCache();
    }

    public ImageLoader getThumbnailImageLoader() {
        return mThumbnailImageLoader;
    }

    public ImageLoader getPreviewImageLoader() {
        return mPreviewImageLoader;
    }

    public static BIUApplication getInstance() {
        return mInstance;
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Builds an explicit intent for the QR scanner screen from the caller's context; the caller is
     * responsible for starting it.
     */
    public Intent getQRIntent(Context context) {
        return new Intent(context, ScannerActivity.class);
    }

    public Typeface getRobotoBold() {
        return mRobotoBold;
    }

    public Typeface getRobotoLight() {
        return mRobotoLight;
    }

    public Typeface getRobotoRegular() {
        return mRobotoRegular;
    }

    public SettingsModel getSettings() {
        return mSettings;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Created on the first call with the application context and reused afterwards; the restore
     * and deletion models below follow the same pattern, each in its own field.
     */
    public StateModelBase getBackupStateModel() {
        if (null == mBackUpStateModel) {
            mBackUpStateModel = new BackupStateModel(getApplicationContext());
        }
        return mBackUpStateModel;
    }

    public StateModelBase getRestoreStateModel() {
        if (null == mRestoreStateModel) {
            mRestoreStateModel = new RestoreStateModel(getApplicationContext());
        }
        return mRestoreStateModel;
    }

    public StateModelBase getDeletionStateModel() {
        if (null == mDeletionStateModel) {
            mDeletionStateModel = new DeletionStateModel(getApplicationContext());
        }

        return mDeletionStateModel;
    }

    /**
     * Rewrites storage selection flags. A selected cloud storage is replaced by PC, and if neither
     * PC nor SD card is selected, PC is selected. Example: cloud=true, PC=false becomes
     * cloud=false, PC=true, while PC=false, SD=true is left unchanged.
     */
    private void migration() {
        if (PreferenceStorage.getIsStorageSelected(getApplicationContext(), StorageType.CLOUD_POGO, false)) {
            PreferenceStorage.saveIsStorageSelected(getApplicationContext(), StorageType.PC, true);
            PreferenceStorage.saveIsStorageSelected(getApplicationContext(), StorageType.CLOUD_POGO, false);
        } else {
            boolean pcStorageSelected = PreferenceStorage.getIsStorageSelected(getApplicationContext(), StorageType.PC, false);
            boolean sdStorageSelected = PreferenceStorage.getIsStorageSelected(getApplicationContext(), StorageType.SDCARD, false);
            // An existing local choice is kept as it is; only an empty selection falls through to
            // the PC default.
            if (pcStorageSelected || sdStorageSelected) {
                return;
            }
            PreferenceStorage.saveIsStorageSelected(getApplicationContext(), StorageType.PC, true);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so installing MultiDex here lets classes in
        // secondary dex files load during start-up.
        MultiDex.install(base);
    }

    private void initLog4J() {
        LoggerManager.ClearCacheFile(getApplicationContext());
        LoggerManager.getLoggerInstance(getClass(), getApplicationContext());
    }
}
