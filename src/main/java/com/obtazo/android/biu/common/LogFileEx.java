/*
 * Debug logging helpers. writeLogToFile appends timestamped entries to a log file under the SD
 * card storage root, and Log forwards to Logcat only while isDebug is set. The path is rebuilt,
 * and the file created if missing, on every write.
 */
package com.obtazo.android.biu.common;

import android.util.Log;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.SDCardStorage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFileEx {
    public static boolean isDebug = false;

    /**
     * Each entry is two blank lines, a "yyyy-MM-dd HH:mm:ss:" line, then "[tag]--msg". It writes
     * regardless of isDebug, and any error is printed and swallowed.
     */
    public static void writeLogToFile(String tag, String msg) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateString = formatter.format(new Date()) + ":";
        String msgString = "[" + tag + "]--" + msg;
        try {
            File logFile = getLogFile();
            if (logFile == null || !logFile.exists()) return;

            FileWriter fw = new FileWriter(logFile, true);
            BufferedWriter bw = new BufferedWriter(fw);
            try {
                bw.newLine();
                bw.newLine();
                bw.write(dateString);
                bw.newLine();
                bw.write(msgString);
            } finally {
                // The nested finally closes fw even if closing bw throws.
                try {
                    bw.close();
                } finally {
                    fw.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static File getLogFile() {
        try {
            return FileUtils.createNewFile(new SDCardStorage().ensureRoot().getAbsoluteName() + File.separator + "Log" + File.separator + "biu-android-client.log", false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void Log(String tag, String msg) {
        if (isDebug) Log.d(tag, msg);
    }
}
