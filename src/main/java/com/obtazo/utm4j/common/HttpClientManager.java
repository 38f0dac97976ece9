package com.obtazo.utm4j.common;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Plain HTTP calls on one shared OkHttp client.
 */
public class HttpClientManager {

    private static final int TIME_OUT_SECOND = 20;

    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .connectTimeout(TIME_OUT_SECOND, TimeUnit.SECONDS)
            .readTimeout(TIME_OUT_SECOND, TimeUnit.SECONDS)
            .build();

    /**
     * Sends a GET and blocks until the reply arrives, so keep it off the main thread. headers may
     * be null. The caller reads and closes the returned response's body.
     */
    public static Response getSync(String url, Map<String, String> headers) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        return sClient.newCall(builder.build()).execute();
    }
}
