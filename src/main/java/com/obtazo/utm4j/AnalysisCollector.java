package com.obtazo.utm4j;

import com.obtazo.utm4j.common.HttpClientManager;

import java.io.IOException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The collector constants are bit flags tested with "&". All is its own bit (1), not GA4|NeroUTM,
 * so 1, 2, 3 and 5 are all values callers may pass.
 */
public class AnalysisCollector {

    public static final int None = 0;
    /**
     * Enable all collectors: Firebase(GA 4) and Nero UTM.
     */
    public static final int All = 1;
    /**
     * Enable Firebase(GA 4).
     */
    public static final int GA4 = 2;

    /**
     * Enable Nero UTM.
     */
    public static final int NeroUTM = 4;

    /**
     * Get the collectors from server.
     */
    public static int getOnlineCollectorsSync() {
        // Any other value, or a failed request, keeps all collectors enabled.
        int resultCollectors = All;

        try {
            // Blocks until the request completes. On Android's main thread this throws
            // NetworkOnMainThreadException, which the catch below does not handle.
            Response reponse = HttpClientManager.getSync(ENTRYPOINT_ONLINE_CONFIG, null);
            if (reponse.isSuccessful()) {
                String body = reponse.body().string();
                JSONObject json = new JSONObject(body);
                // A missing or non-integer key throws JSONException, which leaves the result at
                // All.
                int eventType = json.getInt(RESPONSE_KEY_EVENT_TYPE);
                if (eventType == 1) {
                    // Remote config says: Enable Firebase.
                    resultCollectors = GA4;
                } else if (eventType == 2) {
                    // Remote config says: Enable Nero UTM.
                    resultCollectors = NeroUTM;
                }
            }
            reponse.close();
        } catch (IOException | JSONException e) {
            // Keep all collectors enabled when the request fails.
        }

        return resultCollectors;
    }

    private static final String ENTRYPOINT_ONLINE_CONFIG = System.getProperty("utm4j.settings.url", "https://login.vendor.example/api/setting/application");
    private static final String RESPONSE_KEY_EVENT_TYPE = "nero_utm_event";
}
