package com.obtazo.android.biu.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.obtazo.android.biu.BIUApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The app's log: a line the app logs lands in the log file under the external cache folder, the
 * log's content and its zip export hold it, and an uncaught exception is written to the log.
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    private Context mContext;
    private File mLogFolder;

    /**
     * The logger is made once per process, in the cache folder of that process; each test here
     * is a new process with its own folder, so the logger is made again as the app makes it.
     */
    @Before
    public void newProcess() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mLogFolder = new File(mContext.getExternalCacheDir(), "log");
        Field logger = LoggerManager.class.getDeclaredField("logger");
        logger.setAccessible(true);
        logger.set(null, null);
        LoggerManager.getLoggerInstance(BIUApplication.class, mContext);
    }

    /** The newest log file of that kind: their names start with the time they were made. */
    private File logFile(String suffix) {
        File[] files = mLogFolder.listFiles((dir, name) -> name.endsWith(suffix));
        assertNotNull(files);
        Arrays.sort(files);
        return files[files.length - 1];
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void loggedLineReachesTheFileAndTheExportedZip() throws Exception {
        LoggerManager.getLoggerInstance(LoggingTest.class, mContext).info("backup of 3 contacts to the PC finished");

        File debugLog = logFile("_debug.txt");
        assertTrue(read(debugLog).contains("backup of 3 contacts to the PC finished"));
        assertTrue(LoggerManager.GetLogContent(0, mContext).contains("backup of 3 contacts to the PC finished"));

        Uri zip = LoggerManager.exportLogToZipFile(mContext);
        assertNotNull(zip);
        assertEquals(new File(mLogFolder, "log.zip").getAbsolutePath(), new File(zip.getPath()).getAbsolutePath());
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.getPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertTrue(entries.toString(), entries.get(debugLog.getName()).contains("backup of 3 contacts to the PC finished"));
        assertTrue(entries.get("deviceInfo_v1.txt").contains("PackageName : " + mContext.getPackageName()));
    }

    @Test
    public void uncaughtExceptionIsWrittenToTheLog() throws Exception {
        Thread thread = new Thread("BIU-Backup");
        CrashHandler.getInstance().uncaughtException(thread, new IllegalStateException("storage went away"));

        String crash = read(logFile("_crash.txt"));
        assertTrue(crash, crash.contains("PackageName : " + mContext.getPackageName()));
        assertTrue(crash, crash.contains("Uncaught exception in thread \"BIU-Backup\""));
        assertTrue(crash, crash.contains("java.lang.IllegalStateException: storage went away"));
        String log = read(logFile("_debug.txt"));
        assertTrue(log, log.contains("Uncaught exception in thread \"BIU-Backup\""));
        assertTrue(log, log.contains("java.lang.IllegalStateException: storage went away"));
    }
}
