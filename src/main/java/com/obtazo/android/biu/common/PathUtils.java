/*
 * Builds and splits '/'-separated path strings and file names, and holds the fixed file and folder
 * names used for backup storage. Each helper handles null or empty input in its own way: some
 * return null, some return "" and some return the input itself. The Android-specific parts pick an
 * app cache directory and create a temporary database cache file in the internal one.
 */
package com.obtazo.android.biu.common;

import android.content.Context;
import android.text.TextUtils;

import com.obtazo.android.biu.common.exception.BIUException;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

public class PathUtils {
    public static final String  ROOT_NAME      = "Nero BackItUp Device Backup";
    public static final String  FOLDER_HISTORY = "history";
    public static final String  FILE_NOMEDIA   = ".nomedia";

    public static final String  DATABASE_META             = "meta.sqlite";
    public static final String  DATABASE_META_TEMP        = "meta_tmp.sqlite";
    public static final String  DATABASE_DATA             = "data.sqlite";
    public static final String  DATABASE_BACKUP_INFO      = "backup_info.sqlite";
    public static final String  DATABASE_DATA_TEMP_PREFIX = "data_";
    public static final String  DATABASE_HISTORY          = "backup_history.sqlite";

    public static final String  FOLDER_META               = ".meta";
    public static final String  FOLDER_DATA               = ".data";
    public static final String  FOLDER_BACKUP_CACHE       = "backup_handler.tmp";
    public static final String  FOLDER_RESTORE_CACHE      = "RestoreCache";
    public static final String  FOLDER_RESTORECOUNT_CACHE = "RestoreCountCache";

    public static final String  FILENAME_REMOTE_SQLITE = "RemoteSQLite";
    public static final String  FILENAME_DBCACHE_SQLITE = "DBcache.sqlite";

    /**
     * Joins with exactly one '/' by stripping at most one trailing slash from path and one leading
     * slash from name, so append("a/", "/b") gives "a/b"; a null or empty name returns path
     * untouched.
     */
    public static String append(String path, String name) {
        if (name == null || name.length() == 0) return path;

        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);

        path += "/";

        if (name.startsWith("/")) name = name.substring(1);

        path += name;

        return path;
    }

    public static String getParent(String path) {
        if (TextUtils.isEmpty(path)) return null;

        if (path.endsWith(File.separator)) {
            path = path.substring(0, path.length() - 1);
        }

        int idx = path.lastIndexOf('/');

        // A path with no '/', or with only a leading one, has the root as its parent, so both "/a"
        // and "a" give "/".
        if (idx <= 0) {
            return "/";
        }

        return path.substring(0, idx);
    }

    public static String getLastComponent(String path) {
        if (TextUtils.isEmpty(path)) return "";

        // A trailing separator means the path names a directory with no last component, so "a/b/"
        // gives "" while "a/b.txt" gives "b.txt".
        if (path.endsWith(File.separator)) return "";

        int idx = path.lastIndexOf('/');

        if (idx >= 0) {
            path = path.substring(idx + 1);
        }

        return path;
    }

    public static String removeSlashEnd(String path) {
        if (TextUtils.isEmpty(path))
            return null;

        if (path.endsWith("/")) {
            return path.substring(0, path.length() - 1);
        }

        return path;
    }

    public static File getCacheDir(boolean external, Context context) {
        if (external) {
            return context.getExternalCacheDir();
        } else {
            return context.getCacheDir();
        }
    }

    public static File createBackupInfoDBLocalCacheFile(Context context) throws BIUException {
        try {
            // The temporary file is created in the internal cache, with a name that starts with
            // "RemoteSQLite" and ends with "DBcache.sqlite"; any IOException is rethrown as a
            // BIUException.
            return File.createTempFile(FILENAME_REMOTE_SQLITE, FILENAME_DBCACHE_SQLITE,
                    getCacheDir(false, context));
        } catch (IOException ex) {
            throw new BIUException(303, 20104, ex.toString());
        }
    }

    public static String ensurePath(String path) {
        // Null or empty input comes back unchanged; otherwise backslashes become '/', doubled
        // slashes are merged in a single pass and one trailing slash is removed, so "a\b//c/"
        // becomes "a/b/c", but a run of three slashes shrinks only to two.
        if (TextUtils.isEmpty(path)) return path;

        // convert "\\" to "/"
        path = path.replaceAll("\\\\", "/");
        // combine "//" to "/"
        path = path.replaceAll("//", "/");

        // remove the end
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        return path;
    }

    public static String getPrefix(String fileName) {
        if (TextUtils.isEmpty(fileName)) return null;

        int index = fileName.lastIndexOf(".");

        // An index of 0 or -1 means there is no dot or only a leading one, so ".nomedia" and
        // "readme" both give null, while "a.b.c" gives "a.b".
        if (index <= 0) {
            return null;
        }

        return fileName.substring(0, index);
    }

    public static String getSuffix(String fileName) {
        if (TextUtils.isEmpty(fileName)) return null;

        int length = fileName.length();

        int index = fileName.lastIndexOf(".");

        // Only a trailing dot yields null; with no dot, lastIndexOf returns -1 and the whole name
        // comes back, so "readme" gives "readme" and "a.tar.gz" gives "gz".
        if (index >= length - 1) {
            return null;
        }

        return fileName.substring(++index, length);
    }

    public static String trimEndOfPrefix(String fileFullName, String trim) {
        if (TextUtils.isEmpty(fileFullName)) return null;

        String fileName = getPrefix(fileFullName);
        String suffix = getSuffix(fileFullName);
        // trim is a regular expression, and only the text before its first match is kept, so
        // "photo_copy.jpg" with "_" gives "photo.jpg".
        String[] result = fileName.split(trim);

        if (result.length > 0) fileName = result[0];

        fileName += ".";
        fileName += suffix;

        return fileName;
    }

    public static String getRandomString(int length) {

        String allowed = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz1234567890";

        // Length is capped at the alphabet size, and characters may repeat because each one is
        // drawn independently.
        if (length > allowed.length()) length = allowed.length();

        String passwort = "";

        for (int i = 0; i < length; i++)
            passwort += allowed.charAt((int) (Math.random() * allowed.length()));
        return passwort;
    }

    private String getRandomPassword() {

        String allowed = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz1234567890_-.,:;!§\\/*+#?$%";

        SecureRandom random = new SecureRandom();
        String passwort = "";

        for (int i = 0; i < 6; i++)
            passwort += allowed.charAt(random.nextInt(allowed.length()));
        return passwort;
    }
}
