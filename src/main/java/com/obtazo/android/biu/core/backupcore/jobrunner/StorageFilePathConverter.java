/*
 * Converts device file paths into relative backup paths and back. getBackupPath chooses a list of
 * candidate folder names by source type. getBackupSubDirectoryName then picks the first folder
 * whose local directory prefixes the file, and the result is "<type description>/<folder
 * name><rest of path>"; record types go under ".data" instead. getRestorePath reverses this by
 * splitting off the type and folder name and resolving the folder again through
 * getOriginalDirectoryPath. The *_DIR_PATH fields are shared mutable state: they are set at class
 * load from the public directories, or to "" when one is unusable, and a lookup that finds ""
 * replaces it with an app-specific external directory.
 */
package com.obtazo.android.biu.core.backupcore.jobrunner;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.obtazo.android.biu.BIUApplication;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.SDCardStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageVolume;
import com.obtazo.android.biu.common.PathUtils;
import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.ui.backup.model.SourceType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class StorageFilePathConverter {

    /**
     * Catch-all folder name whose local directory is "" (see getOriginalDirectoryPath), so the
     * file's full absolute path is kept after it in the backup path.
     */
    public static final String DEFAULT_FS_DIR = "fs";
    /**
     * Folder names written into backup paths; getOriginalDirectoryPath recognises exactly these
     * strings.
     */
    public static final String DOWNLOAD_CACHE_DIR = "DownloadCache";
    public static final String EXTERNAL_DIR = "External";
    public static final String ALARMS_DIR = "Alarms";
    public static final String DCIM_DIR = "DCIM";
    public static final String DOWNLOADS_DIR = "Downloads";
    public static final String MOVIES_DIR = "Movies";
    public static final String MUSIC_DIR = "Music";
    public static final String NOTIFICATION_DIR = "Notification";
    public static final String PICTURES_DIR = "Pictures";
    public static final String PODCASTS_DIR = "Podcasts";
    public static final String RINGTONES_DIR = "Ringtones";

    /**
     * Each field is computed once at class load and is "" when the directory is missing, hidden,
     * not a directory, or cannot be canonicalized. The fields are not final because lookups
     * overwrite "" with a fallback.
     */
    public static String DOWNLOAD_CACHE_DIR_PATH = getBackupDirectoryPath(Environment.getDownloadCacheDirectory());
    public static String EXTERNAL_DIR_PATH = getBackupDirectoryPath(Environment.getExternalStorageDirectory());
    public static String ALARMS_DIR_PATH =
            getBackupDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS));
    public static String DCIM_DIR_PATH =
            getBackupDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
    public static String DOWNLOADS_DIR_PATH =
            getBackupDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
    public static String MOVIES_DIR_PATH =
            getBackupDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
    public static String MUSIC_DIR_PATH =
            getBackupDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
    public static String NOTIFICATION_DIR_PATH =
            getBackupDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS));
    public static String PICTURES_DIR_PATH =
            getBackupDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
    public static String PODCASTS_DIR_PATH =
            getBackupDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS));
    public static String RINGTONES_DIR_PATH =
            getBackupDirectoryPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES));

    /**
     * Order matters: the first folder whose directory prefixes the file wins, and "fs" comes last
     * as the fallback. The Environment DIRECTORY_* names are the same strings as DCIM_DIR,
     * PICTURES_DIR and MOVIES_DIR, so the lookup resolves them.
     */
    public static final String[] IMAGE_FOLDERS = {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES, DEFAULT_FS_DIR};
    public static final String[] VIDEO_FOLDERS = {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MOVIES, DEFAULT_FS_DIR};
    /**
     * Music is matched against the external storage root, so any music file under it is stored
     * below "External", subfolders included.
     */
    public static final String[] MUSIC_FOLDERS = {EXTERNAL_DIR, DEFAULT_FS_DIR};

    /**
     * Example: Photo with DCIM_DIR_PATH "/storage/emulated/0/DCIM" and file
     * "/storage/emulated/0/DCIM/Cam/a.jpg" gives "<description>/DCIM/Cam/a.jpg". A file under no
     * listed folder, such as "/x/a.jpg", gives "<description>/fs/x/a.jpg". A null sourceType fails
     * at the switch.
     */
    public static String getBackupPath(SourceType sourceType, String filePath) {
        String backupPath = null;
        String[] specialFolders = null;

        switch (sourceType) {

            case Photo: {
                specialFolders = IMAGE_FOLDERS;
                break;
            }
            case Video: {
                specialFolders = VIDEO_FOLDERS;
                break;
            }
            case Music: {
                specialFolders = MUSIC_FOLDERS;
                break;
            }

            case Contact:
            case Message:
            case CallLog:
            case SystemSetting: {
                // Record types keep only a name taken from the file's last path component, so
                // their source directory is lost. Because these paths start with ".data",
                // getRestorePath returns null for them.
                String name = PathUtils.trimEndOfPrefix(PathUtils.getLastComponent(filePath), "_");

                return ".data" + File.separator + sourceType.getDescription() + File.separator + name;
            }
            case Unknown:
            default:
                break;
        }

        String dirName = getBackupSubDirectoryName(filePath, specialFolders);
        String originalDir = getOriginalDirectoryPath(dirName);
        // Only the directory prefix is removed, so fileName keeps its leading "/" and no separator
        // is added after dirName.
        String fileName = filePath.substring(originalDir.length());
        backupPath = sourceType.getDescription() + File.separator + dirName + fileName;

        return backupPath;
    }

    /**
     * Reverses getBackupPath: "<description>/fs/x/a.jpg" splits into "fs" and "x/a.jpg", and "fs"
     * resolves to "", giving "/x/a.jpg". Returns null for an empty path, a wrong type prefix, a
     * missing folder part or a ".." segment, and throws BIUException for an unknown folder name.
     */
    public static String getRestorePath(Context context, SourceType sourceType, String backupPath) throws BIUException {
        String restorePath = null;

        String typeDescription = sourceType.getDescription();

        if (!TextUtils.isEmpty(backupPath) && backupPath.startsWith(typeDescription + "/")) {
            backupPath = backupPath.substring(typeDescription.length() + 1);

        } else {
            return null;
        }

        int pos = backupPath.indexOf('/');

        // A path with nothing after the type prefix but a bare name has no folder component to
        // resolve.
        if (pos == -1) {
            return null;
        }

        String originalDirName = backupPath.substring(0, pos);
        String fileName = backupPath.substring(pos + 1);

        // Rejects any file part containing a ".." segment, split on either slash, before it is
        // joined onto a directory.
        if (hasParentReference(fileName)) {
            return null;
        }

        String originalDir = getOriginalDirectoryPath(originalDirName);

        // originalDir can be "" (for "fs", or when no fallback directory could be made), and the
        // result then starts with "/".
        if (originalDir != null) {
            restorePath = originalDir + "/" + fileName;

        } else {
            throw new BIUException(303, 20500);
        }

        return restorePath;
    }

    /**
     * A non-empty cached path is returned unchanged. Otherwise the fallback is a subdirectory
     * named outDirPath in the app's external files directory, created if it is missing. If that
     * directory is unavailable or cannot be canonicalized, the result is "" and the next call
     * tries again.
     */
    public static String checkOriginalDirectory(String dirPath, String outDirPath) {
        if (!"".equals(dirPath)) {
            return dirPath;
        }

        String originalDirPath = "";

        //outDirPath: name of output directory
        File file = BIUApplication.getInstance().getExternalFilesDir(outDirPath);

        if (file != null) {
            if (!file.exists()) {
                file.mkdirs();
            }
            try {
                originalDirPath = file.getCanonicalPath();
            } catch (IOException e) {
                originalDirPath = "";
            }
        }

        return originalDirPath;
    }

    /**
     * Resolves a folder name to its local directory, refreshing the matching cached field through
     * checkOriginalDirectory. "fs" gives "", and an unknown or null name gives null.
     */
    public static String getOriginalDirectoryPath(String backupDirName) {
        if (TextUtils.equals(backupDirName, DEFAULT_FS_DIR)) {
            return "";
        }
        else if (TextUtils.equals(backupDirName, DOWNLOAD_CACHE_DIR)) {
            DOWNLOAD_CACHE_DIR_PATH = checkOriginalDirectory(DOWNLOAD_CACHE_DIR_PATH, DOWNLOAD_CACHE_DIR);
            return DOWNLOAD_CACHE_DIR_PATH;
        } else if (TextUtils.equals(backupDirName, EXTERNAL_DIR)) {
            EXTERNAL_DIR_PATH = checkOriginalDirectory(EXTERNAL_DIR_PATH, EXTERNAL_DIR);
            return EXTERNAL_DIR_PATH;
        } else if (TextUtils.equals(backupDirName, ALARMS_DIR)) {
            ALARMS_DIR_PATH = checkOriginalDirectory(ALARMS_DIR_PATH, ALARMS_DIR);
            return ALARMS_DIR_PATH;
        } else if (TextUtils.equals(backupDirName, DCIM_DIR)) {
            DCIM_DIR_PATH = checkOriginalDirectory(DCIM_DIR_PATH, DCIM_DIR);
            return DCIM_DIR_PATH;
        } else if (TextUtils.equals(backupDirName, DOWNLOADS_DIR)) {

            // The Downloads case also refreshes the download-cache field before resolving its own
            // path; only the downloads path is returned.
            DOWNLOAD_CACHE_DIR_PATH = checkOriginalDirectory(DOWNLOAD_CACHE_DIR_PATH, DOWNLOAD_CACHE_DIR);
            DOWNLOADS_DIR_PATH = checkOriginalDirectory(DOWNLOADS_DIR_PATH, DOWNLOADS_DIR);
            return DOWNLOADS_DIR_PATH;
        } else if (TextUtils.equals(backupDirName, MOVIES_DIR)) {
            MOVIES_DIR_PATH = checkOriginalDirectory(MOVIES_DIR_PATH, MOVIES_DIR);
            return MOVIES_DIR_PATH;
        } else if (TextUtils.equals(backupDirName, MUSIC_DIR)) {
            MUSIC_DIR_PATH = checkOriginalDirectory(MUSIC_DIR_PATH, MUSIC_DIR);
            return MUSIC_DIR_PATH;
        } else if (TextUtils.equals(backupDirName, NOTIFICATION_DIR)) {
            NOTIFICATION_DIR_PATH = checkOriginalDirectory(NOTIFICATION_DIR_PATH, NOTIFICATION_DIR);
            return NOTIFICATION_DIR_PATH;
        } else if (TextUtils.equals(backupDirName, PICTURES_DIR)) {
            PICTURES_DIR_PATH = checkOriginalDirectory(PICTURES_DIR_PATH, PICTURES_DIR);
            return PICTURES_DIR_PATH;
        } else if (TextUtils.equals(backupDirName, PODCASTS_DIR)) {
            PODCASTS_DIR_PATH = checkOriginalDirectory(PODCASTS_DIR_PATH, PODCASTS_DIR);
            return PODCASTS_DIR_PATH;
        } else if (TextUtils.equals(backupDirName, RINGTONES_DIR)) {
            RINGTONES_DIR_PATH = checkOriginalDirectory(RINGTONES_DIR_PATH, RINGTONES_DIR);
            return RINGTONES_DIR_PATH;
        }
        return null;
    }

    /**
     * when restore to SD card , need use original directory path same as sd card phone directory path
     *
     * @param sourceType
     * @return
     */
    public static String getOriginalDirectoryForSDCard(SourceType sourceType) {
        String dirName = null;
        // Photo resolves through the Pictures folder even for backups taken from DCIM. Types other
        // than Photo, Video and Music get "".
        switch (sourceType) {
            case Photo:
                PICTURES_DIR_PATH = checkOriginalDirectory(PICTURES_DIR_PATH, PICTURES_DIR);
                dirName = PICTURES_DIR_PATH;
                break;
            case Video:
                MOVIES_DIR_PATH = checkOriginalDirectory(MOVIES_DIR_PATH, MOVIES_DIR);
                dirName = MOVIES_DIR_PATH;
                break;
            case Music:
                MUSIC_DIR_PATH = checkOriginalDirectory(MUSIC_DIR_PATH, MUSIC_DIR);
                dirName = MUSIC_DIR_PATH;
                break;
            default:
                dirName = "";
        }
        return dirName;
    }

    /**
     * Uses a plain string prefix test against each volume's mPath; with no SD card volumes the
     * answer is false.
     */
    public static boolean isFromSDCard(Context context, String originalDirectoryPath) {
        ArrayList<StorageVolume> sdCardVolumeList = SDCardStorage.getSDCardVolumeList(context);

        if (sdCardVolumeList == null || sdCardVolumeList.size() == 0) {
            return false;
        }

        for (StorageVolume sdCardVolume : sdCardVolumeList) {
            if (originalDirectoryPath.startsWith(sdCardVolume.mPath)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns null for an empty path and "fs" when there are no candidates. Otherwise it returns
     * the first candidate whose directory plus "/" prefixes filePath, or null if none matches and
     * "fs" is not in the list.
     */
    public static String getBackupSubDirectoryName(String filePath, String[] specialFolders) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        if (specialFolders == null) {
            return DEFAULT_FS_DIR;
        }

        String dirName = null;

        for (String backupSubDir : specialFolders) {
            // This lookup has the side effect of filling any empty cached directory field with its
            // fallback.
            String open = getOriginalDirectoryPath(backupSubDir);

            // Candidates that cannot be resolved are skipped, except "fs", whose "" is its normal
            // value.
            if (open == null || (open.isEmpty() && !TextUtils.equals(backupSubDir, DEFAULT_FS_DIR))) {
                continue;
            }

            if (filePath.startsWith(open + "/")) {
                dirName = backupSubDir;
                break;

            } else if (TextUtils.equals(backupSubDir, DEFAULT_FS_DIR)) {
                dirName = DEFAULT_FS_DIR;
                break;
            }
        }

        return dirName;
    }

    /**
     * The result is "<media dir>/restored" with subPath appended directly, so subPath must begin
     * with a separator. For example "/a.jpg" gives "<Pictures dir>/restored/a.jpg".
     */
    public static String getDefaultRestorePath(SourceType sourceType, String subPath) {
        String fileDir = getDefaultMediaPath(sourceType);

        if (fileDir == null || hasParentReference(subPath)) {
            return null;
        }

        return fileDir + File.separator + "restored" + subPath;
    }

    /**
     * Splits on both "/" and "\", so "a/../b" and "a\..\b" are rejected while "a..b" passes; null
     * passes.
     */
    private static boolean hasParentReference(String path) {
        if (path == null) {
            return false;
        }
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only Photo, Video and Music have an app-specific media directory. getExternalFilesDir can
     * also return null when external storage is unavailable, giving null here.
     */
    public static String getDefaultMediaPath(SourceType sourceType) {
        File file = null;

        switch (sourceType) {
            case Photo:
                file = BIUApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                break;
            case Video:
                file = BIUApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                break;
            case Music:
                file = BIUApplication.getInstance().getExternalFilesDir(Environment.DIRECTORY_MUSIC);
                break;
            case Contact:
            case Message:
            default:
                break;
        }

        if (file == null) {
            return null;
        }

        return file.getAbsolutePath();
    }

    /**
     * "" is the marker that checkOriginalDirectory later replaces with an app-specific fallback
     * directory.
     */
    private static String getBackupDirectoryPath(File backupDirectory) {
        String backupDirectoryPath = "";
        if (backupDirectory != null && backupDirectory.exists()
                && !backupDirectory.isHidden() && backupDirectory.isDirectory()) {

            try {
                backupDirectoryPath = backupDirectory.getCanonicalPath();

            } catch (IOException e) {
                backupDirectoryPath = "";
            }
        }

        return backupDirectoryPath;
    }
}
