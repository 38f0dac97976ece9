package com.obtazo.android.cloudapis.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Converts between epoch milliseconds and the backend's date strings, which are ISO 8601 in UTC
 * with second precision, e.g. "2024-05-01T13:45:00Z".
 */
public class BackendTimeUtils {

	public static final String BACKEND_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

	/**
	 * The current time in epoch milliseconds.
	 */
	public static long getCurrentTimeLong() {
		return System.currentTimeMillis();
	}

	/**
	 * Formats epoch milliseconds as a backend date string; the milliseconds are dropped.
	 */
	public static String getDateString(long timeInMillis) {
		return newFormat().format(new Date(timeInMillis));
	}

	/**
	 * Parses a backend date string into epoch milliseconds. A null, empty or unparsable string
	 * gives 0.
	 */
	public static long getDateLong(String date) {
		if (date == null || date.length() == 0) {
			return 0;
		}
		try {
			return newFormat().parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * SimpleDateFormat is not thread-safe, so each call gets its own.
	 */
	private static SimpleDateFormat newFormat() {
		SimpleDateFormat format = new SimpleDateFormat(BACKEND_DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
