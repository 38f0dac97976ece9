package com.obtazo.utm4j.telemetry.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the telemetry services on one Retrofit instance with JSON bodies through Gson. The base
 * URL is read from the system property {@value #BASE_URL_PROPERTY} when the instance is first
 * made, and defaults to {@value #DEFAULT_BASE_URL}; it must end with "/".
 */
public class RetrofitManager {

    public static final String BASE_URL_PROPERTY = "utm4j.telemetry.baseurl";
    public static final String DEFAULT_BASE_URL = "https://login.vendor.example/";

    private static final int TIME_OUT_SECOND = 20;

    private static volatile RetrofitManager sInstance;

    private final Retrofit mRetrofit;

    private RetrofitManager() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(TIME_OUT_SECOND, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT_SECOND, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT_SECOND, TimeUnit.SECONDS)
                .build();
        mRetrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static RetrofitManager getInstance() {
        if (sInstance == null) {
            synchronized (RetrofitManager.class) {
                if (sInstance == null) {
                    sInstance = new RetrofitManager();
                }
            }
        }
        return sInstance;
    }

    public <T> T getService(Class<T> service) {
        return mRetrofit.create(service);
    }
}
