package com.obtazo.android.biu.backendapi.pcapiwrapper.loopj;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Synchronous request methods for loopj net HTTP requests.<br/>
 * <br/>
 * Requests are run on the calling thread.
 */

public class SyncHttpClient extends AsyncHttpClient {

    /**
     * Defaults to ports 80 and 443, with fixNoHttpResponseException off.
     */
    public SyncHttpClient() {
        super(false, 80, 443);
    }

    public SyncHttpClient(int httpPort) {
        super(false, httpPort, 443);
    }

    /**
     * Creates new SyncHttpClient using given params
     *
     * @param httpPort HTTP port to be used
     * @param httpsPort HTTPS port to be used
     */
    public SyncHttpClient(int httpPort, int httpsPort) {
        super(false, httpPort, httpsPort);
    }

    /**
     * Creates new SyncHttpClient using given params
     *
     * @param fixNoHttpResponseException passed on to AsyncHttpClient
     * @param httpPort                   HTTP port to be used
     * @param httpsPort                  HTTPS port to be used
     */
    public SyncHttpClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
        super(fixNoHttpResponseException, httpPort, httpsPort);
    }

    /**
     * Creates new SyncHttpClient with given pre-configured scheme registry
     *
     * @param schemeRegistry SchemeRegistry to be used
     */
    public SyncHttpClient(SchemeRegistry schemeRegistry) {
        super(schemeRegistry);
    }

    /**
     * Blocks: the request runs to completion on the calling thread before this method returns.
     */
    @Override
    protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext,
                                        HttpUriRequest uriRequest, String contentType,
                                        ResponseHandlerInterface responseHandler, Context context) {
        if (contentType != null) {
            // addHeader appends, so a Content-Type already on the request is not replaced and both
            // are sent.
            uriRequest.addHeader("Content-Type", contentType);
        }

        // Set before run() so the handler is already in synchronous mode when the request delivers
        // its result.
        responseHandler.setUseSynchronousMode(true);

        AsyncHttpRequest request = new AsyncHttpRequest(client, httpContext, uriRequest, responseHandler);

        RequestHandle requestHandle = new RequestHandle(request);

        // Only requests tied to a Context are tracked. The handle is registered before run(), so
        // it is in the map while the request is in progress.
        if (context != null) {
            // Add request to request map
            synchronized (requestMap) {
                List<RequestHandle> requestHandles = requestMap.get(context);
                if (requestHandles == null) {
                    requestHandles = new LinkedList<RequestHandle>();
                    requestMap.put(context, requestHandles);
                }
                requestHandles.add(requestHandle);

                // Drop handles that should be garbage collected from the request map.
                Iterator<RequestHandle> iterator = requestHandles.iterator();
                // Pruning on every add stops the per-context list from filling up with finished
                // handles. The handle just added is checked too.
                while (iterator.hasNext()) {
                    if (iterator.next().shouldBeGarbageCollected()) {
                        iterator.remove();
                    }
                }
            }
        }

        request.run();

        // The returned handle wraps no request. Only the handle stored in requestMap refers to
        // this request.
        return new RequestHandle(null);
    }
}
