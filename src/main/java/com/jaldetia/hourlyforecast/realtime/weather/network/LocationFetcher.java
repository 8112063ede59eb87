/*
 * Finds the device's location from its network address and reports it to a NetworkCallback, either
 * as the raw response text on success or as error -101 with requestType. If preferences hold no
 * key and none has been requested yet, it first fetches a key and stores it, then sends the
 * location request with that key. Each step arms a 10-second timeout on a Handler that cancels the
 * step's tagged Volley request. Any response removes both timeouts, and the per-step flags make a
 * timeout that fires after its step has ended do nothing.
 */
package com.jaldetia.hourlyforecast.realtime.weather.network;

import android.content.Context;
import android.os.Handler;

import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationFetcher {
    private static int TIMEOUT_MS = 10000;

    /**
     * Set when a key fetch starts and never cleared, so one instance fetches a key at most once;
     * later calls go straight to the location request with whatever key is stored.
     */
    private boolean keyRequested = false;
    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;
    private volatile boolean isLoading = false;
    /**
     * Both start true so that a timeout with no open step does nothing; each turns false when its
     * step starts and true when its response arrives.
     */
    private volatile boolean keyFetchFinished = true;
    private volatile boolean networkFetchFinished = true;

    private NetworkCallback listener;
    private Handler timeoutHandler;

    /**
     * Example: if a location request is sent at 0 s and no reply has come by 10 s, requests tagged
     * GET_ADDRESS_FROM_NETWORK are cancelled, isLoading is cleared and -101 is reported; a reply
     * at 3 s removes this runnable first.
     */
    Runnable networkTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!networkFetchFinished) {
                DebugLog.loge("Cancel get location from network");
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                isLoading = false;
                if (listener != null) {
                    listener.onRequestError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };
    /**
     * Key-step counterpart, cancelling requests tagged REQUEST_TAG_GET_KEY.
     */
    Runnable keyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!keyFetchFinished) {
                DebugLog.loge("Cancel get API key");
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                isLoading = false;
                if (listener != null) {
                    listener.onRequestError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };

    public LocationFetcher(NetworkCallback callback) {
        listener = callback;
        timeoutHandler = new Handler();
    }

    /**
     * keyRequested is set first so that the detectLocation call made after a good key cannot route
     * back here.
     */
    private void fetchApiKey(final Context context) {
        keyRequested = true;
        keyFetchFinished = false;
        isLoading = true;

        HttpRequester req = new HttpRequester();
        req.getStringAsync(ApiUrlBuilder.buildCurrentIpUrl(), "REQUEST_TAG_GET_KEY", true, new ResultCallback() {
            @Override
            public void onResult(boolean result, Object response) {
                keyFetchFinished = true;
                timeoutHandler.removeCallbacks(networkTimeoutRunnable);
                timeoutHandler.removeCallbacks(keyTimeoutRunnable);
                if (result) {
                    String apiKey = String.valueOf(response);
                    DebugLog.logd("apiKey received");
                    // Rejects empty text and any text containing "com.android.volley" or
                    // "Exception", so error text delivered as a success is not stored as a key.
                    if (!apiKey.isEmpty() && !apiKey.contains("com.android.volley") && !apiKey.contains("Exception")) {
                        if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                            PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
                        }
                        detectLocation(context);
                    } else {
                        if (listener != null) {
                            isLoading = false;
                            listener.onRequestError(requestType, -101, "Detect current location failed.");
                        }
                    }
                } else {
                    isLoading = false;
                    if (listener != null) {
                        listener.onRequestError(requestType, -101, "Detect current location failed.");
                    }
                }
            }
        });
        try {
            timeoutHandler.removeCallbacks(networkTimeoutRunnable);
            timeoutHandler.removeCallbacks(keyTimeoutRunnable);
            timeoutHandler.postDelayed(keyTimeoutRunnable, TIMEOUT_MS);
        } catch (Exception ignored) {
        }
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Returns without any callback when context is null.
     */
    public void detectLocation(final Context context) {
        if (context == null) {
            return;
        }

        String apiKey = PreferenceHelper.getApiKeyFindLocation(context);
        if (apiKey.isEmpty() && !keyRequested) {
            fetchApiKey(context);
            return;
        }

        DebugLog.logd("getAddressFromNetwork");

        networkFetchFinished = false;
        isLoading = true;

        HttpRequester req = new HttpRequester();
        req.getStringWithContext(context, ApiUrlBuilder.buildIpFindUrl(apiKey), "GET_ADDRESS_FROM_NETWORK", true, new ResultCallback() {
            @Override
            public void onResult(boolean result, Object response) {
                isLoading = false;
                networkFetchFinished = true;
                timeoutHandler.removeCallbacks(networkTimeoutRunnable);
                timeoutHandler.removeCallbacks(keyTimeoutRunnable);
                if (result) {
                    DebugLog.logd("response: " + response);
                    // Success needs the text to contain "country_code"; a null response, empty
                    // text or any other text is reported as -101.
                    if (response == null || String.valueOf(response).isEmpty() || !String.valueOf(response).contains("country_code")) {
                        if (listener != null) {
                            listener.onRequestError(requestType, -101, "Detect current location failed.");
                        }
                    }else{
                        listener.onRequestSuccess(requestType,String.valueOf(response), "");
                    }
                } else {
                    if (listener != null) {
                        listener.onRequestError(requestType, -101, "Detect current location failed.");
                    }
                }
            }
        });
        // Both timeouts are cleared before the network one is armed, so once the location request
        // is out only its own timeout stays pending.
        try {
            timeoutHandler.removeCallbacks(networkTimeoutRunnable);
            timeoutHandler.removeCallbacks(keyTimeoutRunnable);
            timeoutHandler.postDelayed(networkTimeoutRunnable, TIMEOUT_MS);
        } catch (Exception ignored) {
        }
    }
}
