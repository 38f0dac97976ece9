package com.obtazo.android.biu.backendapi.pcapiwrapper.loopj;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * What a request, the client and the request entities tell a response handler: start, progress,
 * the response itself, failure, cancellation and finish. The handler turns these into its
 * callbacks, on the calling thread in synchronous mode and on its own looper otherwise.
 */
public interface ResponseHandlerInterface {

    /**
     * Reads the response and reports it: a status below 300 as success, any other status as a
     * failure carrying an {@link org.apache.http.client.HttpResponseException}.
     *
     * @param response the response the server returned
     * @throws IOException when the response body cannot be read
     */
    void sendResponseMessage(HttpResponse response) throws IOException;

    /**
     * Reports that the request is about to be sent.
     */
    void sendStartMessage();

    /**
     * Reports that the request is over, whatever its outcome.
     */
    void sendFinishMessage();

    /**
     * Reports transfer progress of a request or response body.
     *
     * @param bytesWritten bytes transferred so far
     * @param totalSize    total bytes, or -1 when unknown
     */
    void sendProgressMessage(int bytesWritten, int totalSize);

    /**
     * Reports that the request was cancelled.
     */
    void sendCancelMessage();

    /**
     * Reports a failed request.
     *
     * @param statusCode   HTTP status, or 0 when no response was received
     * @param headers      response headers, if any
     * @param responseBody response body, if any
     * @param error        what went wrong
     */
    void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error);

    /**
     * In synchronous mode every callback runs on the thread that reports it.
     *
     * @param useSynchronousMode whether callbacks run on the reporting thread
     */
    void setUseSynchronousMode(boolean useSynchronousMode);
}
