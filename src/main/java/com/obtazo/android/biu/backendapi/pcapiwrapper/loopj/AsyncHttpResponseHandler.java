package com.obtazo.android.biu.backendapi.pcapiwrapper.loopj;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;

/**
 * Receives the outcome of a request as callbacks: onStart, onProgress, onSuccess or onFailure,
 * onCancel and onFinish. A status of 300 or more is a failure whose throwable is an
 * {@link HttpResponseException} with that status.<br/>
 * <br/>
 * In synchronous mode the callbacks run on the thread that runs the request. Otherwise they are
 * posted to the looper of the thread that created the handler, or run on the request's thread
 * when that thread had no looper.
 */
public abstract class AsyncHttpResponseHandler implements ResponseHandlerInterface {
    public static final String DEFAULT_CHARSET = "UTF-8";
    protected static final int BUFFER_SIZE = 4096;

    private final Handler mHandler;
    private volatile boolean mUseSynchronousMode = false;
    private String mResponseCharset = DEFAULT_CHARSET;

    public AsyncHttpResponseHandler() {
        Looper looper = Looper.myLooper();
        mHandler = looper == null ? null : new Handler(looper);
    }

    /**
     * @return the charset used to decode the response body, "UTF-8" unless set
     */
    public String getCharset() {
        return mResponseCharset == null ? DEFAULT_CHARSET : mResponseCharset;
    }

    /**
     * @param charset a {@link java.nio.charset.Charset} name used to decode the response body
     */
    public void setCharset(final String charset) {
        mResponseCharset = charset;
    }

    @Override
    public void setUseSynchronousMode(boolean useSynchronousMode) {
        mUseSynchronousMode = useSynchronousMode;
    }

    /**
     * Called when the request is about to be sent.
     */
    public void onStart() {
    }

    /**
     * Called when the request is over, after its success, failure or cancellation.
     */
    public void onFinish() {
    }

    /**
     * Called as a request or response body is transferred.
     *
     * @param bytesWritten bytes transferred so far
     * @param totalSize    total bytes, or -1 when unknown
     */
    public void onProgress(int bytesWritten, int totalSize) {
    }

    /**
     * Called when the request was cancelled.
     */
    public void onCancel() {
    }

    /**
     * Called when the server answered with a status below 300.
     *
     * @param statusCode   HTTP status
     * @param headers      response headers
     * @param responseBody response body, or null when there is none
     */
    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    /**
     * Called when the request failed: with the status, headers and body of a response of 300 or
     * more, or with status 0 and no headers or body when no response was received.
     *
     * @param statusCode   HTTP status, or 0
     * @param headers      response headers, if any
     * @param responseBody response body, if any
     * @param error        what went wrong
     */
    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    @Override
    public void sendResponseMessage(HttpResponse response) throws IOException {
        StatusLine status = response.getStatusLine();
        int statusCode = status.getStatusCode();
        Header[] headers = response.getAllHeaders();
        if (statusCode >= 300) {
            byte[] responseBody = readResponseBody(response.getEntity());
            sendFailureMessage(statusCode, headers, responseBody,
                    new HttpResponseException(statusCode, status.getReasonPhrase()));
        } else {
            byte[] responseBody = getResponseData(response.getEntity());
            sendSuccessMessage(statusCode, headers, responseBody);
        }
    }

    /**
     * Reads the body of a successful response, reporting progress.
     *
     * @param entity the response entity, may be null
     * @return the body, or null when there is none
     */
    protected byte[] getResponseData(HttpEntity entity) throws IOException {
        return readResponseBody(entity);
    }

    private byte[] readResponseBody(HttpEntity entity) throws IOException {
        if (entity == null) {
            return null;
        }
        InputStream in = entity.getContent();
        if (in == null) {
            return null;
        }
        long contentLength = entity.getContentLength();
        ByteArrayOutputStream out = new ByteArrayOutputStream(
                contentLength > 0 && contentLength < Integer.MAX_VALUE ? (int) contentLength : BUFFER_SIZE);
        try {
            copyWithProgress(in, out, contentLength);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Copies the whole stream, sending a progress message after each buffer.
     *
     * @param contentLength the expected length, or a negative value when unknown
     */
    protected void copyWithProgress(InputStream in, OutputStream out, long contentLength) throws IOException {
        int totalSize = toProgress(contentLength);
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int l;
        while ((l = in.read(buffer)) != -1) {
            out.write(buffer, 0, l);
            count += l;
            sendProgressMessage(toProgress(count), totalSize);
        }
    }

    private static int toProgress(long value) {
        if (value < 0) {
            return -1;
        }
        return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
    }

    @Override
    public void sendStartMessage() {
        deliver(new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        });
    }

    @Override
    public void sendFinishMessage() {
        deliver(new Runnable() {
            @Override
            public void run() {
                onFinish();
            }
        });
    }

    @Override
    public void sendProgressMessage(final int bytesWritten, final int totalSize) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onProgress(bytesWritten, totalSize);
            }
        });
    }

    @Override
    public void sendCancelMessage() {
        deliver(new Runnable() {
            @Override
            public void run() {
                onCancel();
            }
        });
    }

    @Override
    public void sendFailureMessage(final int statusCode, final Header[] headers,
                                   final byte[] responseBody, final Throwable error) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    protected void sendSuccessMessage(final int statusCode, final Header[] headers, final byte[] responseBody) {
        deliver(new Runnable() {
            @Override
            public void run() {
                onSuccess(statusCode, headers, responseBody);
            }
        });
    }

    private void deliver(Runnable callback) {
        if (mUseSynchronousMode || mHandler == null) {
            callback.run();
        } else {
            mHandler.post(callback);
        }
    }
}
