/*
 * Copies a response body stream into a local file in 4096-byte chunks. After each chunk it reports
 * the running byte total and checks the global cancel flag on CloudApi. Write and read failures
 * are turned into BackendException values with file-I/O error codes. A second helper drains a
 * stream fully into memory.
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

/**
 * Writes bytes downloaded from the server to a file.
 */

public class ProgressDownloadFile {

	public static final int BUFFER_SIZE = 4096;

	/**
	 * The output file is always closed in finally, but bodyStream is left open for the caller. On
	 * cancel or error, the bytes already written stay in the file. The listener gets cumulative
	 * counts: for a 10000-byte body read in full chunks, it sees 4096, 8192 and then 10000.
	 */
	public void saveBytesToFile(InputStream bodyStream, File file, ProgressListener listener) throws BackendException {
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
			// read returns -1 only at end of stream, so the >= 0 test also accepts a zero-length
			// read and keeps looping.
			while ((readLength = bodyStream.read(buffer)) >= 0) {
				outputStream.write(buffer, 0, readLength);
				outputByte = outputByte + readLength;
				// Cancel is checked after the chunk is written, so a cancelled download still
				// leaves that chunk on disk, and the listener does not hear about the last chunk.
				if (CloudApi.getInstance().getCancel()) {
					throw new BackendException(BackendErrorType.Backend, BackendErrorCode.Cancel, "", null);
				}

				if (listener != null) {
					listener.onProgress(outputByte);
				}
			}
		} catch (IOException e) {
			// A read or write IOException is reported with the Network error type, while the same
			// code in Utils reports Unexpected.
			throw new BackendException(BackendErrorType.Network, BackendErrorCode.FileIO_Write_File, "", e);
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
	 * Reads until end of stream and returns every byte in one array. The input stream is not
	 * closed. An empty stream gives a zero-length array.
	 */
	public byte[] getBytesFromStream(InputStream in) throws BackendException {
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
