package com.obtazo.android.biu.log;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Records uncaught exceptions: the stack trace goes to the log4j log and to a crash log file
 * beside it (see {@link LoggerManager#getCrashLogPath(Context)}). The exception is then handed on
 * to the handler that was installed before, which normally ends the process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler mInstance;

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (mInstance == null) {
			mInstance = new CrashHandler();
		}
		return mInstance;
	}

	/**
	 * Installs this handler as the default one. Calling it again keeps the first previous handler.
	 */
	public void init(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			saveCrashInfo(thread, ex);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			ex.printStackTrace();
		}
	}

	private void saveCrashInfo(Thread thread, Throwable ex) {
		if (mContext == null) {
			return;
		}

		String title = "Uncaught exception in thread \"" + thread.getName() + "\"";

		org.apache.log4j.Logger logger = LoggerManager.getLoggerInstance(CrashHandler.class, mContext);
		if (logger != null) {
			logger.error(title, ex);
		}

		StringWriter stackTrace = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stackTrace);
		ex.printStackTrace(printWriter);
		printWriter.close();

		File crashFile = new File(LoggerManager.getCrashLogPath(mContext));
		File folder = crashFile.getParentFile();
		if (folder != null && !folder.exists()) {
			folder.mkdirs();
		}
		FileWriter writer = null;
		try {
			writer = new FileWriter(crashFile, true);
			writer.write(LoggerManager.GetDeviceInfo(mContext));
			writer.write(title + "\n");
			writer.write(stackTrace.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
