package com.obtazo.android.biu.backendapi.pcapiwrapper.loopj;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * HTTP client on org.apache.http's DefaultHttpClient with a thread-safe connection pool. GET and
 * POST requests are run by {@link #sendRequest}, which here runs them on a thread pool and
 * reports through the response handler; subclasses may run them otherwise (see
 * {@link SyncHttpClient}).<br/>
 * <br/>
 * Requests sent with a Context are tracked in {@link #requestMap} so that
 * {@link #cancelRequests(Context, boolean)} can cancel them. A request that fails before it can
 * be sent (a malformed URL) is reported to the handler as a failure with status 0.<br/>
 * <br/>
 * Retries are left to the client's retry handler (DefaultHttpClient's default: up to 3 times,
 * and not for connect failures, unknown hosts or timeouts).
 */
public class AsyncHttpClient {
    public static final int DEFAULT_MAX_CONNECTIONS = 10;
    public static final int DEFAULT_TIMEOUT = 10 * 1000;

    /**
     * Requests in progress per Context, guarded by synchronizing on the map itself.
     */
    protected final Map<Context, List<RequestHandle>> requestMap = new WeakHashMap<Context, List<RequestHandle>>();

    private final DefaultHttpClient mHttpClient;
    private final ExecutorService mThreadPool = Executors.newCachedThreadPool();

    /**
     * Creates a client for http on httpPort and https on httpsPort.
     *
     * @param fixNoHttpResponseException true to open a new connection for every request: a
     *                                   kept-alive connection that the server has closed, the
     *                                   cause of NoHttpResponseException, is then never reused
     * @param httpPort                   port of the http scheme
     * @param httpsPort                  port of the https scheme
     */
    public AsyncHttpClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
        this(getDefaultSchemeRegistry(httpPort, httpsPort));
        if (fixNoHttpResponseException) {
            mHttpClient.setReuseStrategy(new NoConnectionReuseStrategy());
        }
    }

    /**
     * Creates a client with the given scheme registry.
     */
    public AsyncHttpClient(SchemeRegistry schemeRegistry) {
        BasicHttpParams httpParams = new BasicHttpParams();
        ConnManagerParams.setTimeout(httpParams, DEFAULT_TIMEOUT);
        ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(DEFAULT_MAX_CONNECTIONS));
        ConnManagerParams.setMaxTotalConnections(httpParams, DEFAULT_MAX_CONNECTIONS);
        HttpConnectionParams.setSoTimeout(httpParams, DEFAULT_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(httpParams, DEFAULT_TIMEOUT);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

        ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        mHttpClient = new DefaultHttpClient(connectionManager, httpParams);
    }

    private static SchemeRegistry getDefaultSchemeRegistry(int httpPort, int httpsPort) {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), httpPort));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), httpsPort));
        return schemeRegistry;
    }

    /**
     * Sets the connect timeout, the socket read timeout and the wait for a pooled connection.
     *
     * @param timeout timeout in milliseconds
     */
    public void setTimeout(int timeout) {
        HttpParams httpParams = mHttpClient.getParams();
        ConnManagerParams.setTimeout(httpParams, timeout);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
    }

    /**
     * Cancels every tracked request sent with this Context; each reports onCancel to its
     * handler.
     *
     * @param context               the Context the requests were sent with
     * @param mayInterruptIfRunning whether requests in progress are aborted at once
     */
    public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        List<RequestHandle> requestHandles;
        synchronized (requestMap) {
            requestHandles = requestMap.remove(context);
        }
        if (requestHandles != null) {
            for (RequestHandle requestHandle : requestHandles) {
                requestHandle.cancel(mayInterruptIfRunning);
            }
        }
    }

    public RequestHandle get(String url, ResponseHandlerInterface responseHandler) {
        return get(null, url, null, responseHandler);
    }

    public RequestHandle get(Context context, String url, ResponseHandlerInterface responseHandler) {
        return get(context, url, null, responseHandler);
    }

    /**
     * Sends a GET for the URL as given. RequestParams hold only stream parts, which a GET cannot
     * carry, so params with parts are reported as a failure.
     */
    public RequestHandle get(Context context, String url, RequestParams params,
                             ResponseHandlerInterface responseHandler) {
        if (params != null && !params.isEmpty()) {
            return sendFailedRequest(new IllegalArgumentException("A GET request cannot carry stream parameters"),
                    responseHandler);
        }
        HttpGet request;
        try {
            request = new HttpGet(url);
        } catch (IllegalArgumentException e) {
            return sendFailedRequest(e, responseHandler);
        }
        return sendRequest(mHttpClient, new BasicHttpContext(), request, null, responseHandler, context);
    }

    public RequestHandle post(String url, ResponseHandlerInterface responseHandler) {
        return post(null, url, null, responseHandler);
    }

    /**
     * Sends a POST whose body is the params' multipart body, or empty when params is null or
     * has no part.
     */
    public RequestHandle post(Context context, String url, RequestParams params,
                              ResponseHandlerInterface responseHandler) {
        return post(context, url, params == null ? null : params.getEntity(), null, responseHandler);
    }

    /**
     * Sends a POST with the given body.
     *
     * @param entity      the body, or null for an empty body
     * @param contentType sent as the Content-Type header when not null; otherwise the entity's
     *                    own content type is sent
     */
    public RequestHandle post(Context context, String url, HttpEntity entity, String contentType,
                              ResponseHandlerInterface responseHandler) {
        HttpPost request;
        try {
            request = new HttpPost(url);
        } catch (IllegalArgumentException e) {
            return sendFailedRequest(e, responseHandler);
        }
        if (entity != null) {
            request.setEntity(entity);
        }
        return sendRequest(mHttpClient, new BasicHttpContext(), request, contentType, responseHandler, context);
    }

    /**
     * Runs the request on the thread pool and returns at once.
     *
     * @param client          the client that executes the request
     * @param httpContext     the context of this request
     * @param uriRequest      the request
     * @param contentType     Content-Type header to set, or null
     * @param responseHandler receives the outcome
     * @param context         when not null, the request is tracked under it for cancelRequests
     * @return a handle on the request
     */
    protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext,
                                        HttpUriRequest uriRequest, String contentType,
                                        ResponseHandlerInterface responseHandler, Context context) {
        if (contentType != null) {
            uriRequest.setHeader("Content-Type", contentType);
        }

        AsyncHttpRequest request = new AsyncHttpRequest(client, httpContext, uriRequest, responseHandler);
        RequestHandle requestHandle = new RequestHandle(request);

        if (context != null) {
            synchronized (requestMap) {
                List<RequestHandle> requestHandles = requestMap.get(context);
                if (requestHandles == null) {
                    requestHandles = new LinkedList<RequestHandle>();
                    requestMap.put(context, requestHandles);
                }
                Iterator<RequestHandle> iterator = requestHandles.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().shouldBeGarbageCollected()) {
                        iterator.remove();
                    }
                }
                requestHandles.add(requestHandle);
            }
        }

        mThreadPool.submit(request);
        return requestHandle;
    }

    private RequestHandle sendFailedRequest(Exception error, ResponseHandlerInterface responseHandler) {
        responseHandler.sendStartMessage();
        responseHandler.sendFailureMessage(0, null, null, error);
        responseHandler.sendFinishMessage();
        return new RequestHandle(null);
    }
}
