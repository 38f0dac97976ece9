package com.obtazo.android.biu.backendapi.pcapiwrapper.loopj;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * One HTTP request run to its end: it executes the request on the client, hands the response to
 * the response handler and reports start, failure, cancellation and finish to it.<br/>
 * <br/>
 * Retries are the client's: its retry handler decides, inside execute(), whether a request that
 * failed on the way is sent again. A cancelled request reports only the cancellation, never a
 * failure caused by the cancellation.
 */
public class AsyncHttpRequest implements Runnable {
    private final AbstractHttpClient mClient;
    private final HttpContext mHttpContext;
    private final HttpUriRequest mRequest;
    private final ResponseHandlerInterface mResponseHandler;

    private boolean mIsCancelled = false;
    private boolean mIsFinished = false;

    public AsyncHttpRequest(AbstractHttpClient client, HttpContext httpContext,
                            HttpUriRequest request, ResponseHandlerInterface responseHandler) {
        mClient = client;
        mHttpContext = httpContext;
        mRequest = request;
        mResponseHandler = responseHandler;
    }

    @Override
    public void run() {
        try {
            if (!isCancelled()) {
                mResponseHandler.sendStartMessage();
                makeRequest();
            }
        } finally {
            synchronized (this) {
                mIsFinished = true;
            }
            if (isCancelled()) {
                mResponseHandler.sendCancelMessage();
            }
            mResponseHandler.sendFinishMessage();
        }
    }

    private void makeRequest() {
        HttpResponse response;
        try {
            response = mClient.execute(mRequest, mHttpContext);
        } catch (IOException e) {
            sendFailure(e);
            return;
        } catch (RuntimeException e) {
            // The client rejects some requests this way, e.g. a URI without a host.
            sendFailure(e);
            return;
        }

        if (isCancelled()) {
            // Releases the connection without reading the body.
            mRequest.abort();
            return;
        }

        try {
            mResponseHandler.sendResponseMessage(response);
        } catch (IOException e) {
            mRequest.abort();
            sendFailure(e);
        }
    }

    private void sendFailure(Exception e) {
        if (!isCancelled()) {
            mResponseHandler.sendFailureMessage(0, null, null, e);
        }
    }

    /**
     * Marks the request cancelled and, if asked to, aborts it, which makes a blocked send or
     * read fail at once.
     *
     * @return false if the request had already finished or been cancelled
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (this) {
            if (mIsFinished || mIsCancelled) {
                return false;
            }
            mIsCancelled = true;
        }
        if (mayInterruptIfRunning) {
            mRequest.abort();
        }
        return true;
    }

    public synchronized boolean isCancelled() {
        return mIsCancelled;
    }

    public synchronized boolean isFinished() {
        return mIsFinished;
    }
}
