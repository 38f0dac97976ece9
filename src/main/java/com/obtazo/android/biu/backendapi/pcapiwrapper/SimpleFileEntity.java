/*
 * Sends a whole file as an HTTP request body while reporting upload progress. The constructor
 * records the file size once, along with the handler to notify; writeTo then copies the file in 8
 * KB blocks to the output stream, and after each block adds its length to a running count and
 * passes that count and the recorded size to the handler. The entity declares itself neither
 * chunked nor streaming, refuses getContent so writeTo is the only way to read it, and is
 * repeatable only after setIsRepeatable(true).
 */
package com.obtazo.android.biu.backendapi.pcapiwrapper;

import android.text.TextUtils;
import android.util.Log;

import com.obtazo.android.biu.backendapi.pcapiwrapper.loopj.ResponseHandlerInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;

public class SimpleFileEntity extends FileEntity {

    private static final String LOG_TAG = "SimpleFileEntity";
    /**
     * Read buffer size for writeTo, and so also the largest step by which progress advances.
     */
    private static final int CHUNK_SIZE = 8 * 1024;
    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

    private boolean isRepeatable = false;
    private String contentType;
    /**
     * File length captured once at construction and cast to int; it is the total sent with every
     * progress message, while getContentLength reads the length anew on each call.
     */
    private int totalSize;
    /**
     * Only ever increased, never reset, so it sums every byte written through this instance.
     */
    private int bytesWritten;
    private ResponseHandlerInterface progressHandler;

    public SimpleFileEntity(File file, String contentType, ResponseHandlerInterface progressHandler) {
        super(file, contentType);
        this.contentType = contentType;
        this.totalSize = (int) file.length();
        this.progressHandler = progressHandler;
    }

    /**
     * Reports cumulative progress; progressHandler is used without a null check, so writeTo needs
     * a handler. Example: a 20480-byte file is read as 8192, 8192 and 4096 bytes, reporting
     * 8192/20480, 16384/20480, then 20480/20480.
     */
    private void updateProgress(int count) {
        bytesWritten += count;
        progressHandler.sendProgressMessage(bytesWritten, totalSize);
    }

    @Override
    public long getContentLength() {
        return file.length();
    }

    @Override
    public Header getContentType() {
        // A null or empty type falls back to application/octet-stream.
        if (!TextUtils.isEmpty(contentType))
            return new BasicHeader(HTTP.CONTENT_TYPE, contentType);
        return new BasicHeader(HTTP.CONTENT_TYPE, APPLICATION_OCTET_STREAM);
    }

    public void setIsRepeatable(boolean isRepeatable) {
        this.isRepeatable = isRepeatable;
    }

    @Override
    public boolean isRepeatable() {
        return this.isRepeatable;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public InputStream getContent()
            throws IOException, UnsupportedOperationException {
        throw new UnsupportedOperationException(
                "getContent() is not supported. Use writeTo() instead.");
    }

    @Override
    public void writeTo(final OutputStream outStream) throws IOException {
        // Both the file stream and outStream are closed in the finally block, so the caller's
        // stream cannot be reused afterwards.
        FileInputStream inputStream = new FileInputStream(this.file);
        byte[] tmp = new byte[CHUNK_SIZE];
        int l;
        try {
            while ((l = inputStream.read(tmp)) != -1) {
                outStream.write(tmp, 0, l);
                updateProgress(l);
            }
        } catch (IOException e) {
            throw new IOException(e);
        } catch (final IndexOutOfBoundsException e) {
            throw new IOException("Index out of boundary");
        } finally {
            // If flushing fails, the input stream is closed first and the flush error is rethrown
            // wrapped; close failures further down are only logged.
            if (outStream != null) {
                try {
                    outStream.flush();
                } catch (IOException e) {
                    try {
                        inputStream.close();
                    } catch (IOException closeError) {
                        Log.w(LOG_TAG, "Cannot close input stream", closeError);
                    }
                    throw new IOException(e);
                }
            }
            try {
                inputStream.close();

                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                Log.w(LOG_TAG, "Cannot close input stream", e);
            }
        }
    }

    @Override
    public void consumeContent() throws IOException,
            UnsupportedOperationException {
        // isStreaming always returns false here, so this method does nothing.
        if (isStreaming()) {
            throw new UnsupportedOperationException(
                    "Streaming entity does not implement #consumeContent()");
        }
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }
}
