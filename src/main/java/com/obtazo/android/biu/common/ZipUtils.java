package com.obtazo.android.biu.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into a zip archive.
 */
public class ZipUtils {
    private static final int BUFFER_SIZE = 8192;

    /**
     * Writes the given files into a new zip file, each under its own name; a folder is stored with
     * its contents below its name. An existing zip file is overwritten.
     */
    public static void zipFiles(File[] files, File zip) throws IOException {
        ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zip));
        try {
            for (File file : files) {
                zipFile(zipOut, file, "");
            }
        } finally {
            zipOut.close();
        }
    }

    private static void zipFile(ZipOutputStream zipOut, File file, String parentPath) throws IOException {
        String entryName = parentPath + file.getName();
        if (file.isDirectory()) {
            zipOut.putNextEntry(new ZipEntry(entryName + "/"));
            zipOut.closeEntry();
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    zipFile(zipOut, child, entryName + "/");
                }
            }
            return;
        }

        ZipEntry entry = new ZipEntry(entryName);
        entry.setTime(file.lastModified());
        zipOut.putNextEntry(entry);
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                zipOut.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        zipOut.closeEntry();
    }
}
