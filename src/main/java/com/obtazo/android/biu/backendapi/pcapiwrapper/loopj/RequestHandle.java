package com.obtazo.android.biu.backendapi.pcapiwrapper.loopj;

import java.lang.ref.WeakReference;

/**
 * A caller's hold on a request sent by {@link AsyncHttpClient}: it can cancel the request and
 * tells when the client may drop it from its request map. The request is held weakly, so a
 * handle never keeps a finished request alive.
 */
public class RequestHandle {
    private final WeakReference<AsyncHttpRequest> mRequest;

    /**
     * @param request the request, or null for a handle that refers to no request
     */
    public RequestHandle(AsyncHttpRequest request) {
        mRequest = new WeakReference<AsyncHttpRequest>(request);
    }

    /**
     * Cancels the request. The request reports the cancellation to its handler instead of its
     * outcome.
     *
     * @param mayInterruptIfRunning whether a request in progress is aborted at once (its
     *                              connection is shut down) rather than left to complete
     * @return false if there is no request, or it has already finished or been cancelled
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
        AsyncHttpRequest request = mRequest.get();
        return request != null && request.cancel(mayInterruptIfRunning);
    }

    /**
     * True when the request is gone, finished or cancelled, so nothing more can be done with it.
     */
    public boolean shouldBeGarbageCollected() {
        AsyncHttpRequest request = mRequest.get();
        return request == null || request.isCancelled() || request.isFinished();
    }
}
