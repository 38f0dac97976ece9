/*
 * Sets up log4j to write to a timestamped file in a log folder under the app's cache directory,
 * preferring external cache, and offers helpers to read, prune and zip that folder.
 * getLoggerInstance configures log4j once, creating a new _debug.txt file and writing a device
 * info file on first success. Log, crash and temp file names all start with a 14-digit
 * yyyyMMddHHmmss stamp, which ClearCacheFile parses to delete files older than seven days.
 * GetLogContent and exportLogToZipFile both work on every file that GetLogFiles lists in that
 * folder.
 */
package com.obtazo.android.biu.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.obtazo.android.biu.common.ZipUtils;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Management class for logging control.
 *
 */
public class LoggerManager {
	/**
	 * default number of log lines
	 */
	final static int defaultLogContentLines = 1000;

	/**
	 * the top directory , for saving log files.
	 */
	private static final String logFolderName = "log";

	/**
	 * name patern.
	 */
	private static SimpleDateFormat logfileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss",
			Locale.ENGLISH);

	/**
	 * Normal log file
	 */
	private static final String logFileName = "_debug.txt";
	/**
	 * Crash log file
	 */
	private static final String crashLogFileName = "_crash.txt";

	/**
	 * Temp log file
	 */
	private static final String tempLogFileName = "_temp.txt";

	/**
	 * Save logs which are not older than this number of days.
	 */
	private static int SDCARD_LOG_FILE_SAVE_DAYS = 7;

	/**
	 * log4j object.
	 */
	private static org.apache.log4j.Logger logger;

	/**
	 * File store device information.
	 */

	private static final String deviceFileName = "deviceInfo_v1.txt";

	/**
	 * Get the cache folder.
	 *
	 * @return the external cache folder, or the internal one if not available
	 */
	private static File GetCacheFolder(Context context) {
		File folder = null;
		// External cache can be null when shared storage is unavailable; the internal cache is the
		// fallback.
		folder = context.getExternalCacheDir();
		if (folder == null) {
			folder = context.getCacheDir();
		}

		return folder;
	}

	private static String GetLogFolder(Context context) {
		File cacheFolder = GetCacheFolder(context);

		// With an empty result, callers build bare relative names such as deviceInfo_v1.txt, and
		// GetLogFiles gets a File that does not exist and returns null.
		if (cacheFolder == null) {
			return "";
		}

		String folder = cacheFolder + File.separator + logFolderName + File.separator;
		return folder;
	}

	private static String getLogPath(Context context) {
		Date date = new Date(System.currentTimeMillis());
		// The stamp has second precision, so two calls within the same second produce the same
		// file name.
		String temp = logfileNameFormat.format(date);
		temp = GetLogFolder(context) + temp + logFileName;

		return temp;
	}

	/**
	 * Get crash log file path.
	 *
	 * @param context
	 * @return
	 */
	public static String getCrashLogPath(Context context) {
		Date date = new Date(System.currentTimeMillis());
		String temp = logfileNameFormat.format(date);
		temp = GetLogFolder(context) + temp + crashLogFileName;

		return temp;
	}

	/**
	 * Get temp log file path.
	 *
	 * @param context
	 * @return
	 */
	public static String getTempLogPath(Context context) {
		Date date = new Date(System.currentTimeMillis());
		String temp = logfileNameFormat.format(date);
		temp = GetLogFolder(context) + temp + tempLogFileName;

		return temp;
	}

	/**
	 * return the log4j instance.
	 *
	 * @param cls
	 * @param context
	 * @return
	 */
	public static synchronized org.apache.log4j.Logger getLoggerInstance(Class cls, Context context) {
		// Only the first successful call configures log4j, and the logger is named after that
		// call's class; later calls return the same logger whatever cls they pass. If initLog
		// fails, null is returned and the next call tries again.
		if (logger == null) {
			boolean isOK = initLog(context);
			if (isOK) {
				logger = org.apache.log4j.Logger.getLogger(cls);
			}
		}

		return logger;
	}

	/**
	 * create log file.
	 *
	 * @param context
	 * @return
	 */
	private static boolean initLog(Context context) {
		// Create the log4j config instance.
		LogConfigurator config = new LogConfigurator();

		// Get log root folder.
		File logFolder = GetCacheFolder(context);
		if (logFolder == null) {
			return false;
		}

		// Create caches directory, if not exists.
		String path = logFolder.getAbsolutePath();
		// mkdir creates a single level, so the cache folder is made first and the log subfolder
		// below it can then be made with mkdir too.
		if (!logFolder.exists()) {
			logFolder.mkdir();
		}

		// Create log directory, if not exists.
		String temp = path + File.separator + logFolderName + File.separator;
		logFolder = new File(temp);
		if (!logFolder.exists()) {
			logFolder.mkdir();
		}

		// Each successful init starts a new file named after the current second.
		temp = getLogPath(context);
		File logFile = new File(temp);
		// Create File
		if (!logFile.exists()) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		try {
			config.setUseFileAppender(true);
			config.setFileName(logFile.getAbsolutePath());
			// Each entry holds the date, the level padded to five characters, the logger name, the
			// source line and the message, then a newline.
			config.setFilePattern("%d %-5p (%c:%L) %m%n");
			config.setRootLevel(org.apache.log4j.Level.DEBUG);
			// 5 * 1024 * 1024 = 5,242,880 bytes, the maximum file size given to the appender.
			config.setMaxFileSize(5 * 1024 * 1024);
			config.setImmediateFlush(true);

			config.configure();

			// Runs only after configure succeeds; an exception from either call makes the method
			// return false.
			WriteDeviceInfo(context);

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;

	}

	/**
	 * Convent {@link Exception} to string format.
	 *
	 * @param e
	 * @return
	 */
	public static String getExceptionMessage(Exception e) {
		StackTraceElement[] stackTrace = e.getStackTrace();
		String msg = "";
		for (int i = 0; i < stackTrace.length; i++) {
			msg = msg + stackTrace[i].getClassName() + "." + stackTrace[i].getMethodName() + "  "
					+ stackTrace[i].getLineNumber() + "line\r\n";
		}
		return msg;
	}

	/**
	 * Delete invalid files.
	 */
	public static void ClearCacheFile(Context context) {

		// The cutoff is now minus seven days, keeping the current time of day.
		Date beforeDate = getDateBefore();
		String dirPath = GetLogFolder(context);
		if (dirPath.length() == 0) {
			return;
		}
		// Deletes outdated log files; the device info file is kept.
		File dir = new File(dirPath);
		if (!dir.exists()) {
			return;
		}
		File[] files = dir.listFiles();
		String fileName = null;
		Date tempDate = null;

		for (int i = 0; i < files.length; i++) {
			fileName = files[i].getName();
			// Keep the device info file, clear others.
			if (fileName.equalsIgnoreCase(deviceFileName)) {
				continue;
			}
			try {
				// parse(String) reads only the leading 14 digits and ignores the rest, so _debug,
				// _crash and _temp names all parse. Names without a leading stamp, such as
				// log.zip, throw and are kept.
				tempDate = logfileNameFormat.parse(fileName);
			} catch (ParseException e) {
				e.printStackTrace();
				continue;
			}
			if (tempDate != null && tempDate.before(beforeDate)) {
				files[i].delete();
			}
		}
	}

	/**
	 * Get the valid date of log
	 *
	 * @return
	 */
	private static Date getDateBefore() {
		Date returnDate = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(returnDate);
		int day = calendar.get(Calendar.DATE);
		// Calendar is lenient, so a day below 1 rolls back into the previous month: on day 3 the
		// value -4 becomes the 26th of a month that ends on the 30th.
		calendar.set(Calendar.DATE, day - SDCARD_LOG_FILE_SAVE_DAYS);
		return calendar.getTime();

	}

	/**
	 * Try to get logcontent .
	 *
	 * @param maxLineNumber
	 * @return
	 */
	public static String GetLogContent(int maxLineNumber, Context context) {
		StringBuilder content = new StringBuilder();

		// Zero selects the default of 1000 lines; the line count is shared across all files, not
		// kept per file.
		if (maxLineNumber == 0) {
			maxLineNumber = defaultLogContentLines;
		}

		File[] logFiles = GetLogFiles(context);
		if (logFiles == null) {
			return content.toString();
		}
		int line = 0;
		boolean flag = false;
		// Reads files in listFiles order, which is unsorted, and takes every file there, including
		// deviceInfo_v1.txt or log.zip.
		for (int i = 0; i < logFiles.length; i++) {
			File logfile = logFiles[i];
			content.append("\n Log File:" + logfile.getAbsolutePath());
			content.append("\r\n---------------------------------------------->\n\n");
			if (logfile.canRead()) {
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new FileReader(logfile));
					String strLine;
					while (null != (strLine = reader.readLine())) {
						content.append(strLine);
						// Each line is followed by two newlines, which leaves a blank line between
						// entries.
						content.append("\n");
						content.append("\n");
						line++;
						if (line > maxLineNumber) {
							flag = true;
							content.append("\nmore .....\n");
							break;
						}
					}
					reader.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			content.append("<----------------------------------------------\n");
			// flag ends the outer loop too, so no later file is read once the limit is reached.
			if (flag) {
				content.append("\n more .....\n");
				break;
			}
		}

		return content.toString();
	}

	/*
	 * Get log files
	 */
	public static File[] GetLogFiles(Context context) {
		String dirPath = GetLogFolder(context);

		File dir = new File(dirPath);

		// Also returns null when the folder path is empty; listFiles itself returns null if the
		// path is not a readable directory.
		if (!dir.exists()) {
			return null;
		}

		return dir.listFiles();
	}

	/*
	 * Write device info if it is not yet present.
	 */
	static void WriteDeviceInfo(Context context) {
		String dirPath = GetLogFolder(context) + deviceFileName;
		File deviceFile = new File(dirPath);
		// Written only once: while the file exists it keeps the info from the first run, even
		// after the app version changes.
		if (!deviceFile.exists()) {
			String deviceInfo = GetDeviceInfo(context);
			RandomAccessFile randomFile = null;
			try {
				randomFile = new RandomAccessFile(deviceFile, "rw");
				randomFile.write(deviceInfo.getBytes());
				randomFile.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (randomFile != null) {
					try {
						randomFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/*
	 * Get device info.
	 */
	static String GetDeviceInfo(Context context) {
		StringBuilder builder = new StringBuilder();

		// The version and package lines are left out when getPackageInfo returns null.
		PackageInfo packageInfo = getPackageInfo(context);
		if (packageInfo != null) {
			builder.append("Version : " + packageInfo.versionName);
			builder.append("\nPackageName : " + packageInfo.packageName);
		}

		builder.append("\nMODEL : " + android.os.Build.MODEL); // device name
		builder.append("\nAndroidVersion : " + android.os.Build.VERSION.RELEASE);
		builder.append("\nBOARD : " + android.os.Build.BOARD);
		builder.append("\nBrand : " + android.os.Build.BRAND);
		builder.append("\nDevice : " + android.os.Build.DEVICE);

		builder.append("\nDisplay : " + android.os.Build.DISPLAY);
		builder.append("\nFingerPrint : " + android.os.Build.FINGERPRINT);
		builder.append("\nID : " + android.os.Build.ID);
		builder.append("\nProduct : " + android.os.Build.PRODUCT);
		builder.append("\nTags : " + android.os.Build.TAGS);

		// Build.TIME is the build time in milliseconds since the epoch.
		builder.append("\nTime : " + android.os.Build.TIME);
		builder.append("\nType : " + android.os.Build.TYPE);
		builder.append("\nUser : " + android.os.Build.USER);

		builder.append("\n \n \n ");
		return builder.toString();
	}

	/**
	 * try to get package info.
	 *
	 * @return the package info, or null if it is not found
	 */
	public static PackageInfo getPackageInfo(Context context) {
		try {

			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					0);

			return info;
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		return null;
	}

	public static Uri exportLogToZipFile(Context context) {

		Uri ret = null;
		try {
			final String zipFileName = GetLogFolder(context) + "/log.zip";
			File zipFile = new File(zipFileName);
			// The old archive is deleted before listing so it is not packed into the new one; the
			// listing is taken before the new zip exists, so the new zip is not included either.
			if (zipFile.exists()) {
				zipFile.delete();
			}
			File[] files = GetLogFiles(context);
			if (files != null && files.length > 0) {

				ZipUtils.zipFiles(files, new File(zipFileName));

				// Null is returned when there are no files, when the zip was not created, or when
				// any step throws.
				if (zipFile.exists()) {
					ret = Uri.fromFile(new File(zipFileName));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
