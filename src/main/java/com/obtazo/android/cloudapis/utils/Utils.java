/*
 * Static versions of the stream helpers: one saves a response body to a file with progress and a
 * cancel check, and one reads a whole stream into a byte array.
 */
package com.obtazo.android.cloudapis.utils;

import com.obtazo.android.cloudapis.CloudApi;
import com.obtazo.android.cloudapis.exception.BackendErrorCode;
import com.obtazo.android.cloudapis.exception.BackendErrorType;
import com.obtazo.android.cloudapis.exception.BackendException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	public static final int BUFFER_SIZE = 4096;

	/**
	 * Works like ProgressDownloadFile.saveBytesToFile, except that it checks the separate
	 * getDownloadExCancel flag. The output file is always closed, bodyStream is left open, and
	 * partial data stays on disk after a cancel or error.
	 */
	public static void saveBytesToFile(InputStream bodyStream, File file, ProgressListener listener) throws BackendException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long outputByte = 0;
		OutputStream outputStream = null;
		int readLength = 0;

		try {
			try {
				outputStream = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				throw new BackendException(BackendErrorType.Unexpected, BackendErrorCode.FileIO_File_Not_Found, "", e);
			}
			while ((readLength = bodyStream.read(buffer)) >= 0) {
				outputStream.write(buffer, 0, readLength);
				outputByte = outputByte + readLength;
				// The check runs after the chunk is written and before progress is reported, so a
				// cancel arriving mid-transfer loses only the listener update for that chunk.
				if (CloudApi.getInstance().getDownloadExCancel()) {
					throw new BackendException(BackendErrorType.Backend, BackendErrorCode.Cancel, "", null);
				}

				if (listener != null) {
					listener.onProgress(outputByte);
				}
			}
		} catch (IOException e) {
			// Here a read or write IOException is reported with the Unexpected error type rather
			// than Network.
			throw new BackendException(BackendErrorType.Unexpected, BackendErrorCode.FileIO_Write_File, "", e);
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Drains the stream to its end into memory without closing it. An IOException partway through
	 * discards the bytes read so far and throws BackendException.
	 */
	public static byte[] getBytesFromStream(InputStream in) throws BackendException {
		final int BUFF_SIZE = 4096;
		final byte[] buffer = new byte[BUFF_SIZE];
		byte[] result = null;
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			while (true) {
				int length = in.read(buffer, 0, BUFF_SIZE);
				if (length == -1)
					break;
				out.write(buffer, 0, length);
			}
			result = out.toByteArray();
		} catch (IOException e) {
			throw new BackendException(BackendErrorType.Unexpected, BackendErrorCode.FileIO_Write_File, "", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
}
