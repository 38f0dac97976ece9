/*
 * File helpers for backup work: recursive deletion, cache directory and temp file lookup, MIME
 * type lookup by extension, and streaming copy, encryption and decryption from one file to
 * another. copyContent, encryptFile and decryptFile follow one pattern: create the destination and
 * its parent folders through createNewFile if it is missing, open both streams, move 4096-byte
 * chunks until read returns -1, then close the streams in finally. Failures surface as
 * BIUException, with second code 20101 when creating the destination, 20102 when opening a stream
 * and 20103 during the transfer. Encryption and decryption both get their cipher from
 * BIUEncryptionService method 1, so decryptFile reverses encryptFile when both calls see the same
 * method.
 */
package com.obtazo.android.biu.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.obtazo.android.biu.common.exception.BIUException;
import com.obtazo.android.biu.encryption.BIUEncryptionService;
import com.obtazo.android.biu.encryption.IEncryptionMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public class FileUtils {
    /**
     * Chunk size in bytes; the transfer loops below allocate buffers of the same 4096 bytes as a
     * literal.
     */
    public static final int BUFFER_SIZE = 4096;

    /**
     * Works depth-first, because File.delete fails on a non-empty directory. It stops at the first
     * failure and returns false, and anything already deleted stays deleted. A null from
     * listFiles, which signals an I/O error, is handled like an empty directory, so delete is
     * tried directly and fails if children remain.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                return file.delete();
            }
            for (File child : files) {
                if (!deleteRecursively(child)) {
                    return false;
                }
            }
            return file.delete();
        } else {
            return file.delete();
        }
    }

    /**
     * Empties the folder but keeps the folder itself. A missing path or a plain file counts as
     * success and is left untouched.
     */
    public static boolean delAllFilesInFolder(File dirFile) {
        if (dirFile.exists() && dirFile.isDirectory()) {
            File[] files = dirFile.listFiles();
            if (files == null || files.length == 0) {
                return true;
            }
            for (File child : files) {
                if (!deleteRecursively(child)) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * getExternalCacheDir can return null when shared storage is unavailable, so callers passing
     * external=true must handle null.
     */
    public static File getCacheDir(boolean external, Context context) {
        File cacheDir = null;
        if (external) {
            cacheDir = context.getExternalCacheDir();
        } else {
            cacheDir = context.getCacheDir();
        }
        return cacheDir;
    }

    public static File getLocalCacheDir(String uri, boolean external) {
        return null;
    }

    /**
     * createTempFile puts a generated part between the prefix and the suffix, for example
     * RemoteSQLite123456DBcache.sqlite, and creates a new empty file in the internal cache dir on
     * each call.
     */
    public static File createBackupInfoDBLocalCacheFile(Context context) throws BIUException {
        try {
            return File.createTempFile("RemoteSQLite", "DBcache.sqlite", getCacheDir(false, context));
        } catch (IOException e) {
            throw new BIUException(303, 20104);
        }
    }

    /**
     * Returns null for null input or for a name with no dot. Only the text after the last dot is
     * used, lower-cased with Locale.ROOT so that locale case rules cannot alter it:
     * "backup.tar.GZ" looks up "gz". A trailing dot gives an empty extension, which MimeTypeMap
     * does not map, so the result is null.
     */
    public static String getMimeType(String fileName) {
        if (null == fileName || fileName.lastIndexOf(".") < 0 || fileName.length() == 0) return null;

        String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        if (null != extension) {
            extension = extension.toLowerCase(Locale.ROOT);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            String typeString = mime.getMimeTypeFromExtension(extension);
            return typeString;
        }
        return null;
    }

    /**
     * A null file passes null on to PathUtils, which does the splitting of the last path
     * component.
     */
    public static String getPrefix(File file) {
        return PathUtils.getPrefix(PathUtils.getLastComponent(file == null ? null : file.getAbsolutePath()));
    }

    public static String getSuffix(File file) {
        return PathUtils.getSuffix(PathUtils.getLastComponent(file == null ? null : file.getAbsolutePath()));
    }

    /**
     * FileOutputStream truncates dstFile, so any old content is replaced. Success returns true;
     * every failure throws instead of returning false.
     */
    public static boolean copyContent(File srcFile, File dstFile) throws BIUException {
        if (!dstFile.exists()) {
            try {
                createNewFile(dstFile.getAbsolutePath(), false);
            } catch (IOException e) {
                e.printStackTrace();
                throw new BIUException(303, 20101, e.toString());
            }
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            try {
                in = new FileInputStream(srcFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new BIUException(303, 20102, e.toString());
            }

            try {
                out = new FileOutputStream(dstFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new BIUException(303, 20102, e.toString());
            }

            byte[] buf = new byte[4096];
            int len = 0;

            try {
                // read returns -1 only at end of stream, so every non-negative count is written
                // and the loop ends at EOF.
                while ((len = in.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A full disk is recognized only by the ENOSPC text in the message, and it gets
                // first code 109 instead of 303.
                if (e.getMessage().contains("ENOSPC")) {
                    //No space left
                    throw new BIUException(109, 20103, e.toString());
                } else {
                    throw new BIUException(303, 20103, e.toString());
                }
            }
        } finally {
            // The output is closed first so that its data is flushed before the source is
            // released. Close errors are only logged, so they do not replace a BIUException
            // already being thrown.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Returns false without creating the destination when the source is missing.
     */
    public static boolean encryptFile(File original, File encryptFile) throws BIUException {
        if (!original.exists()) return false;

        if (!encryptFile.exists()) {
            try {
                createNewFile(encryptFile.getAbsolutePath(), false);
            } catch (IOException e) {
                e.printStackTrace();
                throw new BIUException(303, 20101, e.toString());
            }
        }

        IEncryptionMethod encryptionMethod = BIUEncryptionService.getInstance().getEncryptionMethod(1);
        InputStream encryptIn = null;
        OutputStream encryptOut = null;
        try {
            try {
                encryptIn = new FileInputStream(original);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new BIUException(303, 20102, e.toString());
            }
            try {
                encryptOut = new FileOutputStream(encryptFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new BIUException(303, 20102, e.toString());
            }

            Cipher cipher;
            try {
                cipher = encryptionMethod.getCipher(Cipher.ENCRYPT_MODE);
            } catch (BIUException e) {
                e.printStackTrace();
                throw e;
            }
            // The wrap happens after both streams are open and the cipher is obtained. If
            // getCipher throws, encryptOut is still the plain FileOutputStream, and finally closes
            // it.
            encryptOut = new CipherOutputStream(encryptOut, cipher);
            byte[] encryptBuf = new byte[4096];

            int encryptLen = 0;

            try {
                while ((encryptLen = encryptIn.read(encryptBuf)) >= 0) {
                    encryptOut.write(encryptBuf, 0, encryptLen);
                }
                // Closing the CipherOutputStream runs the cipher's final step and writes the last
                // block, so without it the output would be incomplete. Setting encryptOut to null
                // stops finally from closing it a second time, and an error from this close is
                // reported as code 20103.
                encryptOut.close();
                encryptOut = null;
            } catch (IOException e) {
                e.printStackTrace();
                throw new BIUException(303, 20103, e.toString());
            }
        } finally {
            try {
                if (encryptOut != null) {
                    encryptOut.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (encryptIn != null) {
                    encryptIn.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * The source is not checked for existence first: a missing source still creates the
     * destination, then fails with code 20102.
     */
    public static boolean decryptFile(File original, File decryptFile) throws BIUException {
        OutputStream decryptOut = null;
        InputStream decryptIn = null;
        try {
            if (!decryptFile.exists()) {
                try {
                    createNewFile(decryptFile.getAbsolutePath(), false);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new BIUException(303, 20101, e.toString());
                }
            }
            IEncryptionMethod encryptionMethod = BIUEncryptionService.getInstance().getEncryptionMethod(1);
            try {
                decryptIn = new FileInputStream(original);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new BIUException(303, 20102, e.toString());
            }

            Cipher cipher;
            try {
                cipher = encryptionMethod.getCipher(Cipher.DECRYPT_MODE);
            } catch (BIUException e) {
                e.printStackTrace();
                throw e;
            }
            // CipherInputStream decrypts while it is read, and closing it also closes the wrapped
            // FileInputStream, so finally needs to close only decryptIn.
            decryptIn = new CipherInputStream(decryptIn, cipher);

            try {
                decryptOut = new FileOutputStream(decryptFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                throw new BIUException(303, 20102, e.toString());
            }

            byte[] decryptbuf = new byte[4096];
            int decryptlen = 0;
            try {
                while ((decryptlen = decryptIn.read(decryptbuf)) >= 0) {
                    decryptOut.write(decryptbuf, 0, decryptlen);
                }
                // The output is closed inside the try, so an error while it flushes is reported as
                // BIUException 20103 rather than only logged.
                decryptOut.close();
                decryptOut = null;
            } catch (IOException e) {
                e.printStackTrace();
                throw new BIUException(303, 20103, e.toString());
            }
        } finally {
            try {
                if (decryptOut != null) {
                    decryptOut.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (decryptIn != null) {
                    decryptIn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Returns null for a null or empty path. mkdirs creates missing parent folders; its result is
     * not checked, and a failure shows up as an IOException from createNewFile. An existing file
     * is kept unchanged unless deleteOldFile is true, in which case it is deleted and recreated
     * empty.
     */
    public static File createNewFile(String path, boolean deleteOldFile) throws IOException {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        String file_path = PathUtils.getParent(path);
        String file_name = PathUtils.getLastComponent(path);
        File to = null;
        File file = new File(file_path);
        if (!file.exists()) {
            file.mkdirs();
        }
        to = new File(file, file_name);

        if (!to.exists()) {
            to.createNewFile();
        } else if (deleteOldFile) {
            to.delete();
            to.createNewFile();
        }
        return to;
    }

    public static void notifyMdeiaUpdate(Context context, File file) {
        if (file == null) {
            return;
        }
        Uri uri = Uri.fromFile(file);
        Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri);
        context.sendBroadcast(intent);
    }
}
