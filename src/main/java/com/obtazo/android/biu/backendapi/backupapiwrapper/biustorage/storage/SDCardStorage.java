/*
 * Keeps phone backups in a fixed root folder on a locally mounted storage volume and reads them
 * back, working through plain file paths. Volumes are found by calling hidden StorageManager and
 * volume methods through reflection; if that fails and nothing was found, the external storage
 * directory is used instead. One working volume, a primary volume matched to the choice saved
 * through PreferenceSDCard, anchors the root folder, and each device is a subfolder that holds a
 * hidden identity file. The root, backup device, device name, cache key and local cache are built
 * lazily from the working volume and are dropped when the volume changes or a backup starts.
 * Restore listing also scans removable secondary volumes, and setContext must be called before any
 * method that reads mContext.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice.IStorageDevice;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice.SDCardStorageDevice;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagedevice.StorageDeviceFilter;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.IStorageFile;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.SDCardStorageFile;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.StorageFileFilter;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storagefile.StorageFileType;
import com.obtazo.android.biu.common.FileUtils;
import com.obtazo.android.biu.common.HardwareUtils;
import com.obtazo.android.biu.common.PathUtils;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.core.backupcore.database.BackupHistoryDB;
import com.obtazo.android.biu.core.backupcore.database.BackupInfoDB;
import com.obtazo.android.biu.core.backupcore.jobrunner.LocalBackupCache;
import com.obtazo.android.biu.core.backupcore.jobrunner.LocalHistoryInfoCache;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class SDCardStorage implements IStorage
{
    /**
     * Used for system services, preferences, caches and device objects; it is only set through
     * setContext, and volume lookup fails without it.
     */
    protected Context mContext = null;

    /**
     * Cached result of getLocalBackupCachePathKey, built from the working volume path and the
     * backup device name; it is cleared on a volume change or in initializeBackup so that it is
     * rebuilt.
     */
    protected Uri mLocalMirrorFolderKey;

    /**
     * Cached root folder on the working volume; getRoot fills it only when the folder already
     * exists, while ensureRoot creates the folder first.
     */
    private IStorageFile mRoot;

    /**
     * Name of this phone's device folder, computed once by ensureBackupDeviceName; only
     * initializeBackup clears it, and a volume change does not.
     */
    private String mBackupDeviceName;

    /**
     * Folder of this phone's backups; ensureBackupDevice rebuilds it when it is null or its folder
     * no longer exists.
     */
    protected IStorageDevice mBackupDevice;

    /**
     * Cleared together with the other cached state on a volume change and in initializeBackup.
     */
    protected IStorageDevice mRestoreDevice;

    private boolean mOverWriteOriginWhenRestore;

    /**
     * Atomic so that a cancel from one thread is seen by work polling isInterrupted on another;
     * the initialize and finalize steps of backup and restore reset it to false.
     */
    private AtomicBoolean mIsInterrupted = new AtomicBoolean(false);

    /**
     * Created lazily by ensureLocalBackupCache, keyed by the string form of the cache key Uri.
     */
    protected LocalBackupCache mLocalBackupCache;

    /**
     * Null until initVolume or setWorkingVolume picks a volume; most storage operations reach it
     * through getWorkingVolume.
     */
    private StorageVolume mWorkingVolume;

    /**
     * Returns only mounted volumes, each with path, description, removable and primary flags, and
     * never returns null. Any exception stops the loop; volumes already added are kept, and the
     * fallback below runs only when none were added.
     */
    public static ArrayList<StorageVolume> getAllVolumeList(final Context context)
    {
        Method getVolumeList;
        Method getVolumePath;
        Method isRemovable;
        Method getDescription;
        StorageVolume element;
        ArrayList<StorageVolume> storageVolumes = new ArrayList<StorageVolume>();
        try
        {
            StorageManager sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
            Class<?> smClass = sm.getClass();
            // These methods are not public StorageManager API, so they are looked up by name at
            // run time, and a missing method lands in the catch block.
            getVolumeList = smClass.getMethod("getVolumeList");
            Object volArray = getVolumeList.invoke(sm);
            for (int i = 0; i < Array.getLength(volArray); i++)
            {
                Object vol = Array.get(volArray, i);
                Class<?> storageVolumeClassType = vol.getClass();
                getVolumePath = storageVolumeClassType.getMethod("getPath");
                String mPath = (String)getVolumePath.invoke(vol);
                isRemovable = storageVolumeClassType.getMethod("isRemovable");
                boolean mIsRemovable = (Boolean)isRemovable.invoke(vol);

                Method isPrimary = storageVolumeClassType.getMethod("isPrimary");
                boolean mIsPrimary = (Boolean)isPrimary.invoke(vol);

                // The state is looked up per volume path, and any state other than MEDIA_MOUNTED
                // drops the volume, so an unmounted card never shows up in any list built from
                // this one.
                Method getVolumeState = smClass.getMethod("getVolumeState", String.class);
                String volumeState = (String) getVolumeState.invoke(sm, mPath);
                if (Environment.MEDIA_MOUNTED.equals(volumeState))
                {
                    /* Get the description of the volume */
                    getDescription = storageVolumeClassType.getMethod("getDescription", Context.class);
                    String mDescription = (String)getDescription.invoke(vol, context);
                    element = new StorageVolume(mPath, mDescription, mIsRemovable, mIsPrimary);
                    storageVolumes.add(element);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Example: reflection fails on the first volume, so the list is empty; if external
            // storage is mounted, its directory becomes the single volume, its folder name is the
            // description, and it is marked primary.
            if ((storageVolumes.size() == 0) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                File sdcard = Environment.getExternalStorageDirectory();
                element = new StorageVolume(sdcard.getAbsolutePath(), sdcard.getName(), Environment.isExternalStorageRemovable(), true);
                storageVolumes.add(element);
            }
        }

        return(storageVolumes);
    }

    /**
     * Keeps volumes that are both removable and under a SECONDARY_STORAGE path; the result may be
     * empty but is never null.
     */
    public static ArrayList<StorageVolume> getSDCardVolumeList(final Context context)
    {
        ArrayList<StorageVolume> allVolumes = getAllVolumeList(context);
        ArrayList<StorageVolume> result = new ArrayList<StorageVolume>();
        for (StorageVolume vol : allVolumes)
        {
            if (isSecondaryVolume(vol.mPath) && vol.mIsRemovable)
            {
                result.add(vol);
            }
        }
        return result;
    }

    /**
     * The description match is exact and case-sensitive, and it only looks at removable secondary
     * volumes.
     */
    public static boolean isExtraSDCardVolume(String mDescription, final Context context)
    {
        ArrayList<StorageVolume> allExtraVolumes = getSDCardVolumeList(context);
        if (allExtraVolumes == null || allExtraVolumes.size() == 0)
        {
            return false;
        }

        for (StorageVolume vol : allExtraVolumes)
        {
            if (mDescription.equals(vol.mDescription))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first removable secondary volume whose description equals the given one exactly,
     * or null for an empty name or no match.
     */
    private static StorageVolume getSDCardStorageVolumeByName(String volumeDescription, final Context context)
    {
        if (TextUtils.isEmpty(volumeDescription))
        {
            return null;
        }

        ArrayList<StorageVolume> allVolumes = getSDCardVolumeList(context);
        for (StorageVolume vol : allVolumes)
        {
            if (volumeDescription.equals(vol.mDescription))
            {
                return vol;
            }
        }

        return null;
    }

    /**
     * Checks whether the volume path lies under one of the SECONDARY_STORAGE paths
     * @param volumePath the path of the volume
     * @return true if the volume is secondary storage else false
     */
    private static boolean isSecondaryVolume(String volumePath)
    {
        if (TextUtils.isEmpty(volumePath))
        {
            return false;
        }
        String secondary_storage = System.getenv("SECONDARY_STORAGE");
        if (TextUtils.isEmpty(secondary_storage))
        {
            return false;
        }
        // SECONDARY_STORAGE is split on colons and tested by substring. Example: with
        // "/a/sd1:/a/usb", the path "/a/sd1" matches the first entry. Any path that merely
        // contains an entry also counts.
        String[] array = secondary_storage.split(":");
        for (String path : array)
        {
            if (volumePath.contains(path))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Only primary volumes qualify. A saved choice counts only when both its description and path
     * are non-empty, and it is matched by description alone, ignoring case; the saved path and
     * flags are not compared. Without a saved choice or a match, the first primary volume is taken
     * and saved. With no primary volume, the working volume becomes null and the saved description
     * and path are blanked, while the saved flags stay.
     */
    public void initVolume()
    {
        ArrayList<StorageVolume> volumes = getAllVolumeList(mContext);
        // Filtering runs only on a non-empty list; getAllVolumeList never returns null, so the
        // null test below only guards the empty case.
        if(volumes.size() > 0)
        {
            // Keep only primary volumes
            ArrayList<StorageVolume> temp = new ArrayList<StorageVolume>();
            for (StorageVolume vol : volumes)
            {
                if (vol.mIsPrimary)
                {
                    temp.add(vol);
                }
            }
            volumes = temp;
        }
        if (volumes == null || volumes.size() == 0)
        {
            mWorkingVolume = null;
            PreferenceSDCard.saveVolumeDescriptionToPreference(mContext, "");
            PreferenceSDCard.saveVolumePathToPreference(mContext, "");
            return;
        }

        String volumePath = PreferenceSDCard.getVolumePathFromPreference(mContext);
        String volumeDescription = PreferenceSDCard.getVolumeDescriptionFromPreference(mContext);
        boolean volumeIsRemovable = PreferenceSDCard.getVolumeRemovableFromPreference(mContext);
        boolean volumeIsPrimary = PreferenceSDCard.getVolumePrimaryFromPreference(mContext);
        StorageVolume candidate = null;
        if (!TextUtils.isEmpty(volumeDescription) && !TextUtils.isEmpty(volumePath))
        {
            candidate = new StorageVolume(volumePath, volumeDescription, volumeIsRemovable, volumeIsPrimary);
        }

        if(candidate == null)
        {
            // Assigned directly rather than through setWorkingVolume, so the cached root, devices
            // and keys are not reset on this path.
            mWorkingVolume = volumes.get(0);
            //Save to preference
            PreferenceSDCard.saveVolumeDescriptionToPreference(mContext, mWorkingVolume.mDescription);
            PreferenceSDCard.saveVolumePathToPreference(mContext, mWorkingVolume.mPath);
            PreferenceSDCard.saveVolumeRemovableToPreference(mContext, mWorkingVolume.mIsRemovable);
            PreferenceSDCard.saveVolumePrimaryToPreference(mContext, mWorkingVolume.mIsPrimary);
        }
        else
        {
            boolean found = false;
            for(StorageVolume volume : volumes)
            {
                // Match by volume description
                found = volume.mDescription.equalsIgnoreCase(candidate.mDescription);
                if(found)
                {
                    // setWorkingVolume drops the cached state if the previous working volume had
                    // another description, then saves this volume to preferences.
                    setWorkingVolume(volume);
                    break;
                }
            }

            if(!found)
            {
                // If the candidate is no longer present, fall back to the first volume
                setWorkingVolume(volumes.get(0));
                //Save to preference
                PreferenceSDCard.saveVolumeDescriptionToPreference(mContext, mWorkingVolume.mDescription);
                // setWorkingVolume above already saves these when the description is non-empty;
                // writing them here also covers a volume whose description is empty.
                PreferenceSDCard.saveVolumePathToPreference(mContext, mWorkingVolume.mPath);
                PreferenceSDCard.saveVolumeRemovableToPreference(mContext, mWorkingVolume.mIsRemovable);
                PreferenceSDCard.saveVolumePrimaryToPreference(mContext, mWorkingVolume.mIsPrimary);
            }
        }
    }

    /**
     * A null argument is ignored. A change is detected by a case-sensitive description compare,
     * and a first selection, with no previous volume, resets nothing. Preferences are only written
     * for a non-empty description.
     */
    public void setWorkingVolume(StorageVolume workingVolume)
    {
        if (workingVolume != null)
        {
            if(mWorkingVolume != null && !mWorkingVolume.mDescription.equals(workingVolume.mDescription))
            {
                //if the working volume has been changed, reset the cache.
                mRoot = null;
                // Everything derived from the old volume path is dropped so it is rebuilt against
                // the new one; mBackupDeviceName is kept.
                mBackupDevice = null;
                mRestoreDevice = null;
                mLocalBackupCache = null;
                mLocalMirrorFolderKey = null;
            }

            mWorkingVolume = workingVolume;
            if (mWorkingVolume != null && !TextUtils.isEmpty(mWorkingVolume.mDescription))
            {
                PreferenceSDCard.saveVolumeDescriptionToPreference(mContext, mWorkingVolume.mDescription);
                PreferenceSDCard.saveVolumePathToPreference(mContext, mWorkingVolume.mPath);
                PreferenceSDCard.saveVolumeRemovableToPreference(mContext, mWorkingVolume.mIsRemovable);
                PreferenceSDCard.saveVolumePrimaryToPreference(mContext, mWorkingVolume.mIsPrimary);
            }
        }
    }

    /**
     * Runs initVolume lazily, which may write preferences, and throws error 102 when no primary
     * volume exists, so it never returns null.
     */
    public StorageVolume getWorkingVolume() throws BIUException
    {
        if(mWorkingVolume == null)
        {
            initVolume();
        }
        if(mWorkingVolume == null)
        {
            throw new BIUException(102);
        }
        return mWorkingVolume;
    }

    /**
     * Swallows the exception and returns null when no volume can be chosen.
     */
    public String getWorkingVolumeDescription()
    {
        StorageVolume volume = null;
        try
        {
            volume = this.getWorkingVolume();
        }
        catch (BIUException e)
        {
            e.printStackTrace();
        }
        return volume != null ? volume.mDescription : null;
    }

    @Override
    public StorageType getType()
    {
        return StorageType.SDCARD;
    }

    @Override
    public void setContext(Context context)
    {
        this.mContext = context;
    }

    @Override
    public Context getContext()
    {
        return this.mContext;
    }

    /**
     * True exactly when a working volume can be resolved; the check may run initVolume as a side
     * effect.
     */
    @Override
    public boolean isAccessible()
    {
        try
        {
            StorageVolume volume = this.getWorkingVolume();
            return volume == null ? false : true;
        }
        catch (BIUException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only raises the flag; running work stops only where it polls isInterrupted.
     */
    @Override
    public void cancelAllOperations()
    {
        setInterrupt(true);
    }

    @Override
    public boolean isInterrupted()
    {
        return mIsInterrupted.get();
    }

    @Override
    public void setInterrupt(boolean toInterrupt)
    {
        mIsInterrupted.set(toInterrupt);
    }

    /**
     * Throws when no working volume exists instead of returning null.
     */
    @Override
    public StorageSpace getSpace() throws BIUException
    {
        StorageVolume volume = this.getWorkingVolume();
        return volume == null ? null : volume.getSpace();
    }

    @Override
    public void setRestoreOverwriteOriginFlag(boolean flag)
    {
        mOverWriteOriginWhenRestore = flag;
    }

    @Override
    public boolean getRestoreOverwriteOriginFlag()
    {
        return mOverWriteOriginWhenRestore;
    }

    /**
     * Opens the history database from LocalHistoryInfoCache and looks up the target by the cache
     * key string, returning -1 if there is no key. The database is closed in finally even when the
     * lookup throws. Getting the key may compute the device name, which lists the devices under
     * the root.
     */
    @Override
    public long getTargetID() throws BIUException
    {
        long targetID = -1;
        BackupHistoryDB db = null;
        try
        {
            File historyDBFile = LocalHistoryInfoCache.getHistoryDBFile(mContext);
            db = new BackupHistoryDB(historyDBFile);
            Uri cacheKey = this.getLocalBackupCachePathKey();
            if (cacheKey != null)
            {
                targetID = db.getTargetID(cacheKey.toString());
            }
        }
        finally
        {
            if (db != null)
            {
                db.close();
            }
        }

        return targetID;
    }

    /**
     * The scheme is "sd" and the scheme-specific part is separator, volume path, separator, root
     * folder name, separator, device name. Example: volume "/mnt/v" and device "M" give "//mnt/v/"
     * plus the root folder name plus "/M". The fragment is null.
     */
    @Override
    public Uri getLocalBackupCachePathKey() throws BIUException
    {
        if (mLocalMirrorFolderKey != null)
        {
            return mLocalMirrorFolderKey;
        }

        StorageVolume workingVolume = getWorkingVolume();
        if (workingVolume == null)
        {
            return null;
        }

        mLocalMirrorFolderKey = Uri.fromParts("sd", File.separator + workingVolume.mPath + File.separator
                + "Nero BackItUp Device Backup" + File.separator + ensureBackupDeviceName(), null);
        return mLocalMirrorFolderKey;
    }

    @Override
    public LocalBackupCache getLocalBackupCache()
    {
        return mLocalBackupCache;
    }

    /**
     * Builds the cache once from the key and returns the same object until removeLocalBackupCache
     * clears it.
     */
    @Override
    public LocalBackupCache ensureLocalBackupCache() throws BIUException
    {
        if (mLocalBackupCache != null)
        {
            return mLocalBackupCache;
        }

        Uri cacheKey = this.getLocalBackupCachePathKey();
        if (cacheKey != null)
        {
            mLocalBackupCache = new LocalBackupCache(mContext, cacheKey.toString());
        }

        return mLocalBackupCache;
    }

    /**
     * Deletes the files in the cache folder, then drops the object so the next
     * ensureLocalBackupCache builds a new one.
     */
    @Override
    public void removeLocalBackupCache() throws BIUException
    {
        LocalBackupCache localCache = ensureLocalBackupCache();
        FileUtils.delAllFilesInFolder(localCache.getFolder());
        mLocalBackupCache = null;
    }

    /**
     * If the local copy is missing or empty and a backup device folder is known, the device's info
     * database is copied into it. Otherwise the path is returned as is, even when the file is
     * absent or empty.
     */
    @Override
    public File getLocalBackupInfoDBFile() throws BIUException
    {
        LocalBackupCache localCache = ensureLocalBackupCache();
        File localDBFile = localCache.getBackupInfoDBFile();

        if (!localDBFile.exists() || localDBFile.length() <= 0)
        {
            if (mBackupDevice != null && mBackupDevice.getDeviceFile() != null)
            {
                IStorageFile backupInfoDBFile = this.getBackupInfoDBFile(mBackupDevice);
                if (backupInfoDBFile != null)
                {
                    try
                    {
                        // The file is created before the copy; an IOException here becomes
                        // BIUException 303/20101.
                        FileUtils.createNewFile(localDBFile.getAbsolutePath(), true);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        throw new BIUException(303, 20101,
                                e.toString());
                    }
                    backupInfoDBFile.copyContentToLocal(localDBFile, null);
                }
            }
        }

        return localDBFile;
    }

    /**
     * Clears everything derived from a previous run except the working volume and
     * mLocalBackupCache, so the device name and key are worked out again against the current
     * contents of the root.
     */
    @Override
    public void initializeBackup() throws BIUException
    {
        mRoot = null;
        mBackupDevice = null;
        mBackupDeviceName = null;
        mRestoreDevice = null;
        mLocalMirrorFolderKey = null;
        setInterrupt(false);
    }

    @Override
    public void finalizeBackup() throws BIUException
    {
        // Clearing the flag keeps a cancel from one run from stopping the next run.
        setInterrupt(false);
    }

    @Override
    public void initializeRestore() throws BIUException
    {
        setInterrupt(false);
    }

    @Override
    public void finalizeRestore() throws BIUException
    {
        setInterrupt(false);
    }
    @Override
    public void initializeDelete() throws BIUException {

    }

    @Override
    public void finalizeDelete() throws BIUException {

    }

    /**
     * Unlike ensureRoot, this never creates the folder; a missing folder returns null and is not
     * cached, so a later call checks again.
     */
    @Override
    public IStorageFile getRoot() throws BIUException
    {
        if (mRoot != null)
        {
            return mRoot;
        }

        StorageVolume volume = getWorkingVolume();
        if (volume == null)
        {
            return null;
        }
        String rootPath = volume.mPath + File.separator + "Nero BackItUp Device Backup";
        File rootFile = new File(rootPath);
        if (rootFile.exists())
        {
            mRoot = new SDCardStorageFile(rootFile);
        }

        return mRoot;
    }

    @Override
    public IStorageFile ensureRoot() throws BIUException
    {
        if (mRoot != null)
        {
            return mRoot;
        }

        StorageVolume volume = getWorkingVolume();
        if (volume == null)
        {
            return null;
        }

        String rootPath = volume.mPath + "/" + "Nero BackItUp Device Backup";
        File rootFile = new File(rootPath);
        if (!rootFile.exists())
        {
            // The mkdirs result is ignored; the existence check below decides, and it throws
            // 303/20105 when the folder still cannot be made.
            rootFile.mkdirs();
        }

        if (!rootFile.exists())
        {
            throw new BIUException(303, 20105);
        }
        mRoot = new SDCardStorageFile(rootFile);
        return mRoot;
    }

    @Override
    public IStorageDevice getBackupDevice()
    {
        return mBackupDevice;
    }

    /**
     * A cached device is reused only while its folder still exists; otherwise the device is found
     * or added by name again.
     */
    @Override
    public IStorageDevice ensureBackupDevice() throws BIUException
    {
        if (mBackupDevice != null && mBackupDevice.exists())
        {
            return mBackupDevice;
        }
        mBackupDevice = createBackupDevice();
        return mBackupDevice;
    }

    @Override
    public String getBackupDeviceName() throws BIUException
    {
        return mBackupDeviceName;
    }

    /**
     * An empty or null cached name counts as unset, so the name is computed anew.
     */
    @Override
    public String ensureBackupDeviceName() throws BIUException
    {
        if (!TextUtils.isEmpty(mBackupDeviceName))
        {
            return mBackupDeviceName;
        }

        mBackupDeviceName = createBackupDeviceName();
        return mBackupDeviceName;
    }

    /**
     * The info database lives at device folder/.meta/backup_info.sqlite. getFile here returns null
     * for a missing file; a BIUException with detailed code 15015 also maps to null, and other
     * errors are rethrown.
     */
    @Override
    public IStorageFile getBackupInfoDBFile(IStorageDevice device) throws BIUException
    {
        if (device == null)
        {
            return null;
        }

        try
        {
            return this.getFile(device.getParentPath() + File.separator + device.getName() + File.separator
                    + ".meta" + File.separator + "backup_info.sqlite");
        }
        catch (BIUException e)
        {
            if (e.getDetailedErrorCode() == 15015)
            {
                return null;
            }
            throw e;
        }
    }
    /**
     * Only subdirectories of the root are considered, and each must pass checkDevice. With
     * includeBackupSuccessOnly, each device's info database is also copied and read, which costs
     * one temp copy per device. A missing root gives an empty list.
     */
    @Override
    public ArrayList<IStorageDevice> listDevices(final boolean includeBackupSuccessOnly) throws BIUException
    {
        ArrayList<IStorageDevice> ret = new ArrayList<IStorageDevice>();

        if (getRoot() == null)
        {
            return ret;
        }

        ArrayList<IStorageFile> children = getRoot().list(false, new StorageFileFilter()
        {
            @Override
            public boolean accept(IStorageFile pathname)
            {
                return (pathname.getType() == StorageFileType.Directory);
            }
        });

        if (children == null || children.size() == 0)
        {
            return ret;
        }

        // children is non-empty here, so findDevices returns a list rather than null.
        ArrayList<IStorageDevice> allDevices = findDevices(getWorkingVolume(), children);
        if (children != null && children.size() > 0)
        {
            if (!includeBackupSuccessOnly)
            {
                ret.addAll(allDevices);
            }
            else
            {
                for (IStorageDevice device : allDevices)
                {
                    if (isDeviceBackupSuccessful(device))
                    {
                        ret.add(device);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Working volume devices come first, then devices on removable secondary volumes, each bound
     * to the volume it was found on.
     */
    public ArrayList<IStorageDevice> listDevicesForRestore(final boolean includeBackupSuccessOnly) throws BIUException
    {
        ArrayList<IStorageDevice> ret = listDevices(includeBackupSuccessOnly);
        ArrayList<IStorageDevice> sdCardDevicesAfterKITKAT = listExtraSDCardDevicesAfterKITKAT(includeBackupSuccessOnly);

        if (sdCardDevicesAfterKITKAT != null && sdCardDevicesAfterKITKAT.size() > 0)
        {
            ret.addAll(sdCardDevicesAfterKITKAT);
        }

        return ret;
    }

    /**
     * A volume is skipped when it has no root folder, the root has no subdirectories, or none of
     * them is a valid device.
     */
    private ArrayList<IStorageDevice> listExtraSDCardDevicesAfterKITKAT(final boolean includeBackupSuccessOnly) throws BIUException
    {
        ArrayList<IStorageDevice> result = new ArrayList<IStorageDevice>();

        ArrayList<StorageVolume> allVolumes = getSDCardVolumeList(mContext);
        if (allVolumes.size() > 0)
        {
            for (StorageVolume vol : allVolumes)
            {
                String rootPath = vol.mPath + File.separator + "Nero BackItUp Device Backup";
                File rootFile = new File(rootPath);
                if (!rootFile.exists())
                {
                    continue;
                }

                SDCardStorageFile file = new SDCardStorageFile(rootFile);
                ArrayList<IStorageFile> children = file.list(false, new StorageFileFilter()
                {
                    @Override
                    public boolean accept(IStorageFile pathname)
                    {
                        return (pathname.getType() == StorageFileType.Directory);
                    }
                });
                if (children == null || children.size() == 0)
                {
                    continue;
                }

                ArrayList<IStorageDevice> allDevices = findDevices(vol, children);
                if (allDevices == null || allDevices.size() == 0)
                {
                    continue;
                }

                if (!includeBackupSuccessOnly)
                {
                    result.addAll(allDevices);
                }
                else
                {
                    for (IStorageDevice device : allDevices)
                    {
                        if (isDeviceBackupSuccessful(device))
                        {
                            result.add(device);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * A device counts as successful only when its info database exists and records a last
     * successful backup; a missing database gives false.
     */
    protected boolean isDeviceBackupSuccessful(IStorageDevice device) throws BIUException
    {
        IStorageFile infoDBFile = getBackupInfoDBFile(device);
        if (infoDBFile == null)
        {
            return false;
        }

        File tmpFile;
        try
        {
            // The database is read from a temporary local copy, which is removed once it has been
            // read.
            tmpFile = File.createTempFile("backupinfo", ".sqlite");
            // If the copy below throws, the finally block is never reached, so deleteOnExit is the
            // only removal left for the temp file.
            tmpFile.deleteOnExit();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw new BIUException(303, 20104,
                    e.toString());
        }

        infoDBFile.copyContentToLocal(tmpFile, null);

        boolean ret = false;

        BackupInfoDB db = null;
        try
        {
            db = new BackupInfoDB(tmpFile);
            if (db.getLastSuccessfulBackupInfo() != null)
            {
                ret = true;
            }
        }
        finally
        {
            if (db != null)
            {
                db.close();
            }
            tmpFile.delete();
        }

        return ret;
    }

    /**
     * The volume is matched by exact description among removable secondary volumes. The root
     * folder is not checked for existence; checkDevice returns null when the child is null.
     */
    public IStorageDevice getDeviceByNameForExtraSDCard(String volumeDescription, String deviceName, final Context context) throws BIUException
    {
        StorageVolume volume = getSDCardStorageVolumeByName(volumeDescription, context);
        if (volume == null)
        {
            return null;
        }

        String rootPath = volume.mPath + File.separator + "Nero BackItUp Device Backup";
        File rootFile = new File(rootPath);
        SDCardStorageFile file = new SDCardStorageFile(rootFile);
        IStorageFile deviceFile = file.getChild(deviceName);
        return checkDevice(volume, deviceFile);
    }

    /**
     * Searches only the working volume's root; null when the root is missing or the folder is not
     * a valid device.
     */
    @Override
    public IStorageDevice getDeviceByName(String deviceName) throws BIUException
    {
        if (getRoot() == null)
        {
            return null;
        }

        IStorageFile deviceFile = getRoot().getChild(deviceName);
        return checkDevice(getWorkingVolume(), deviceFile);
    }

    /**
     * Creates the root if needed. An existing device with that name is returned as found, and
     * deviceIdentity is used only when a new folder is added.
     */
    @Override
    public IStorageDevice addDevice(String deviceName, String deviceIdentity) throws BIUException
    {
        mRoot = ensureRoot();
        if (mRoot == null)
        {
            return null;
        }

        IStorageDevice device = getDeviceByName(deviceName);
        if (device != null)
        {
            return device;
        }

        IStorageFile deviceFile = mRoot.addFolder(deviceName);
        device = new SDCardStorageDevice(deviceFile, deviceIdentity, getWorkingVolume(), mContext);
        return device;
    }

    @Override
    public boolean removeDevice(String deviceName) throws BIUException
    {
        if (getRoot() == null)
        {
            return false;
        }

        // Removes the named folder under the root as a directory; false when there is no root.
        return getRoot().delete(deviceName, StorageFileType.Directory);
    }

    /**
     * storageFilePath needs a non-empty parent, because mkDirs returns null for an empty path and
     * the cast result is then used directly. Only the last-modified time is taken from localFile
     * here, and only when localFile exists.
     */
    @Override
    public IStorageFile createNewFileFromLocal(String storageFilePath, File localFile) throws BIUException
    {
        String parentPath = PathUtils.getParent(storageFilePath);
        String fileName = PathUtils.getLastComponent(storageFilePath);
        SDCardStorageFile tempFile = (SDCardStorageFile)mkDirs(parentPath);
        IStorageFile newFile = tempFile.addFile(fileName, 0L);
        if (newFile != null && localFile.exists())
        {
            SDCardStorageFile destStorageFile = (SDCardStorageFile)newFile;
            destStorageFile.setLastModifiedTime(localFile.lastModified());
        }
        return newFile;
    }

    /**
     * Returns null for a missing path instead of throwing, which getBackupInfoDBFile relies on.
     */
    @Override
    public IStorageFile getFile(String filePath) throws BIUException
    {
        File localFile = new File(filePath);
        if (!localFile.exists())
        {
            return null;
        }
        return new SDCardStorageFile(localFile);
    }

    @Override
    public boolean deleteFile(String filePath) throws BIUException
    {
        File localFile = new File(filePath);
        // File.delete returns false for a missing file or a non-empty directory.
        return localFile.delete();
    }

    @Override
    public boolean deleteFile(IStorageFile file) throws BIUException
    {
        return deleteFile(file.getAbsoluteName());
    }

    /**
     * Returns false if the folder or the old file is missing; otherwise the result of renameTo.
     */
    @Override
    public boolean renameFile(String fileFolder, String oldName, String newName) throws BIUException
    {
        File folder = new File(fileFolder);
        if (!folder.exists())
        {
            return false;
        }
        File oldFile = new File(folder, oldName);
        if (!oldFile.exists())
        {
            return false;
        }
        File newFile = new File(folder, newName);
        return oldFile.renameTo(newFile);
    }

    /**
     * Returns a wrapper even if mkdirs fails, so callers do not learn that the folder is missing.
     */
    @Override
    public IStorageFile mkDirs(String path) throws BIUException
    {
        if (TextUtils.isEmpty(path))
        {
            return null;
        }
        File localFolder = new File(path);
        if (!localFolder.exists())
        {
            localFolder.mkdirs();
        }
        return new SDCardStorageFile(localFolder);
    }

    /**
     * Example: with model "M" and other-phone devices "M" and "M_2", the index becomes max(1, 3) =
     * 3, giving "M_3". A prefix match such as "MX" yields an empty substring, the parse fails, and
     * it is skipped.
     */
    private String createBackupDeviceName() throws BIUException
    {
        final String model = HardwareUtils.getModel();
        String phoneID = HardwareUtils.getPhoneIdentity(mContext);

        // Naming logic:
        // 1. If there exists a device of this model with the same identity, we use its name.
        // 2. If there exist devices of this model with other identities, we append the next free index.
        // 3. If there is no device with same device model at all, we use the model name.
        if (getRoot() == null)
        {
            return model;
        }

        ArrayList<IStorageDevice> allDevices = listDevices(false);
        if (allDevices == null || allDevices.size() == 0)
        {
            return model;
        }
        StorageDeviceFilter filter = new StorageDeviceFilter()
        {
            @Override
            public boolean accept(IStorageDevice pathname)
            {
                // Plain files are rejected, and any directory whose name starts with the model
                // text is kept, including other models that share that prefix.
                if (pathname.getDeviceFile().getType() == StorageFileType.Normal)
                {
                    return false;
                }

                if (pathname.getDeviceFile().getName().startsWith(model))
                {
                    return true;
                }

                return false;
            }
        };

        ArrayList<IStorageDevice> sameDeviceList = filter.filter(allDevices);
        if (sameDeviceList == null || sameDeviceList.size() == 0)
        {
            return model;
        }

        int maxIndex = 0;
        for (IStorageDevice device : sameDeviceList)
        {
            String name = device.getName();
            String id = device.getPhoneID();
            // A matching phone identity returns at once, so the first such device in list order
            // wins over any index.
            if (id.equals(phoneID))
            {
                return name;
            }
            else if (name.equals(model))
            {
                maxIndex = Math.max(maxIndex, 1);
            }
            else
            {
                try
                {
                    int index = Integer.parseInt(name.substring(model.length() + 1));
                    maxIndex = Math.max(maxIndex, index + 1);
                }
                catch (NumberFormatException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return model + "_" + maxIndex;
    }

    /**
     * Reuses a folder with the chosen name if it is a valid device; otherwise adds one with this
     * phone's identity.
     */
    private IStorageDevice createBackupDevice() throws BIUException
    {
        IStorageDevice ret = null;

        String deviceName = ensureBackupDeviceName();

        ret = getDeviceByName(deviceName);
        if (ret == null)
        {
            ret = addDevice(deviceName, HardwareUtils.getPhoneIdentity(mContext));
        }

        return ret;
    }

    /**
     * Returns null for empty input, otherwise a list that may be empty when no child passes
     * checkDevice.
     */
    private ArrayList<IStorageDevice> findDevices(StorageVolume volume, ArrayList<IStorageFile> children)
            throws BIUException
    {
        if (children == null || children.size() == 0)
        {
            return null;
        }

        ArrayList<IStorageDevice> ret = new ArrayList<IStorageDevice>();
        for (IStorageFile child : children)
        {
            IStorageDevice device = checkDevice(volume, child);
            if (device != null)
            {
                ret.add(device);
            }
        }

        return ret;
    }

    /**
     * A folder counts as a device only if the listing finds a normal file whose name starts with
     * "." and is exactly 33 characters long; the first such file's name becomes the device
     * identity. A null folder gives null.
     */
    protected IStorageDevice checkDevice(StorageVolume volume, IStorageFile possibleDeviceFile) throws BIUException
    {
        if (possibleDeviceFile == null)
        {
            return null;
        }

        ArrayList<IStorageFile> possibleIdentityFileList = possibleDeviceFile.list(true, new StorageFileFilter()
        {
            @Override
            public boolean accept(IStorageFile pathname)
            {
                return (pathname.getType() == StorageFileType.Normal && pathname.getName().startsWith(".") && pathname
                        .getName().length() == 33);
            }
        });
        if (possibleIdentityFileList == null || possibleIdentityFileList.size() <= 0)
        {
            return null;
        }

        return new SDCardStorageDevice(possibleDeviceFile, possibleIdentityFileList.get(0).getName(), volume,
                mContext);
    }
}
