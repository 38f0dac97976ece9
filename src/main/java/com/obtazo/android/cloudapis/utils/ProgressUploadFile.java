/*
 * A Retrofit TypedFile whose body upload streams the file in 4096-byte chunks, reports the running
 * byte total after each chunk, and stops when the CloudApi cancel flag is set.
 */
package com.obtazo.android.cloudapis.utils;

import com.obtazo.android.cloudapis.CloudApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import retrofit.mime.TypedFile;

public class ProgressUploadFile extends TypedFile {

	private static final int BUFFER_SIZE = 4096;

	private final ProgressListener listener;

	public ProgressUploadFile(String mimeType, File file, ProgressListener listener) {
		super(mimeType, file);
		this.listener = listener;
	}

	/**
	 * Retrofit calls this to write the request body. The file stream is closed in finally on every
	 * path, including the normal return at end of file.
	 */
	@Override
	public void writeTo(OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		FileInputStream in = new FileInputStream(super.file());
		long total = 0;
		try {
			while (true) {
				int read = in.read(buffer);
				if (read == -1) {
					return;
				}
				total += read;
				out.write(buffer, 0, read);

				// Cancel is signalled by an IOException with the message "CANCEL", because writeTo
				// may only throw IOException. That aborts the upload in the transport after the
				// current chunk has been sent.
				if (CloudApi.getInstance().getCancel()) {
					throw new IOException("CANCEL");
				}

				if (this.listener != null) {
					this.listener.onProgress(total);
				}
			}
		} finally {
			in.close();
		}
	}
}
