/*
 * Requests weather text through the shared Volley queue and reports it to a NetworkCallback in two
 * kinds: a forecast for coordinates, gated by how old the last update is, and an hourly request
 * for a given time. Each kind tags its request with "GET_WEATHER_DATA" plus its RequestType, and
 * has its own busy flag and a 10-second timeout that cancels by that tag. A response counts as a
 * success only if its text is non-empty and contains both "timezone" and "hourly". Every failure,
 * refusal or fresh-data skip is reported as error -101.
 */
package com.jaldetia.hourlyforecast.realtime.weather.network;

import android.os.Handler;
import android.util.Log;

import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.utility.DebugLog;

public class WeatherDataFetcher {
    /**
     * The two-argument constructor can replace this, which changes both the type reported for
     * forecasts and the forecast tag; hourlyRequestType never changes.
     */
    private RequestType requestType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;
    /**
     * isRequesting becomes true only through setRequesting and is cleared by a forecast response;
     * isHourlyRequesting is set by requestHourlyWeather and cleared by its response or by
     * requestWeather.
     */
    private boolean isRequesting = false;
    private boolean isHourlyRequesting = false;
    /**
     * Passed back unchanged as the extra of a forecast success; it stays empty unless setExtra is
     * called.
     */
    private String extra = "";
    private NetworkCallback listener;
    /**
     * Both handlers are created on first use with new Handler(), which binds them to the calling
     * thread's looper, where the timeouts then run.
     */
    private Handler timeoutHandler;
    private Handler hourlyTimeoutHandler;

    /**
     * Cancels queued requests whose tag equals GET_WEATHER_DATA plus requestType's text, which
     * leaves hourly requests alone; it acts only while isRequesting is true.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isRequesting) {
                DebugLog.loge("Cancel get weather data");
                BaseApplication.getInstance().getRequestQueue().cancelAll(request -> ("GET_WEATHER_DATA" + requestType).equals(request.getTag()));
                if (listener != null) {
                    listener.onRequestError(requestType, -101, "");
                }
            }
        }
    };

    Runnable hourlyTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (isHourlyRequesting) {
                DebugLog.loge("Cancel get weather data hourly");
                BaseApplication.getInstance().getRequestQueue().cancelAll(request -> ("GET_WEATHER_DATA" + hourlyRequestType).equals(request.getTag()));
                if (listener != null) {
                    listener.onRequestError(hourlyRequestType, -101, "");
                }
            }
        }
    };

    public WeatherDataFetcher(NetworkCallback listener) {
        this.listener = listener;
    }

    public WeatherDataFetcher(RequestType requestType, NetworkCallback listener) {
        this.listener = listener;
        this.requestType = requestType;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * The only place isRequesting becomes true; the forecast timeout runnable checks this flag.
     */
    public void setRequesting(boolean requesting) {
        isRequesting = requesting;
    }

    /**
     * Requests weather data unless the last update is less than 30 minutes old.
     *
     * @param latitude        double value of device's latitude.
     * @param longitude       double value of device's longitude.
     * @param lastUpdatedTime long value of request weather data time before
     */
    public void refreshIfOlderThan30Min(double latitude, double longitude, long lastUpdatedTime) {
        // Example: 30 * 60 * 1000 = 1,800,000 ms. An update 40 minutes ago gives 2,400,000 ms, so
        // the forecast is requested; an update 10 minutes ago gives 600,000 ms, so -101 is
        // reported with no network call. A zero or negative time always leads to a request.
        if (lastUpdatedTime <= 0 || System.currentTimeMillis() - lastUpdatedTime >= (30 * 60 * 1000)) {
            requestWeather(latitude, longitude);
        } else {
            // A fresh cache is reported through onRequestError, so callers get -101 for both a
            // skip and a failure.
            Log.e(WeatherDataFetcher.class.getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: " + "\nCurrent Time: " + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + WeatherUtils.formatTime(lastUpdatedTime, "HH:mm:ss"));
            if (listener != null) {
                listener.onRequestError(requestType, -101, "");
            }
        }
    }

    /**
     * Requests weather data unless the last update is less than 15 minutes old.
     *
     * @param latitude        double value of device's latitude.
     * @param longitude       double value of device's longitude.
     * @param lastUpdatedTime long value of request weather data time before
     */
    public void refreshIfOlderThan15Min(double latitude, double longitude, long lastUpdatedTime) {
        DebugLog.loge("getWeatherData");
        // Same rule with a 900,000 ms (15 * 60 * 1000) window.
        if (lastUpdatedTime <= 0 || System.currentTimeMillis() - lastUpdatedTime >= (15 * 60 * 1000)) {
            requestWeather(latitude, longitude);
        } else {
            Log.d(WeatherDataFetcher.class.getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: " + "\nCurrent Time: " + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + WeatherUtils.formatTime(lastUpdatedTime, "HH:mm:ss"));
            if (listener != null) {
                listener.onRequestError(requestType, -101, "");
            }
        }
    }

    private void requestWeather(double latitude, double longitude) {
        // The forecast request is refused with -101 while an hourly request is in flight.
        if (isHourlyRequesting) {
            if (listener != null) {
                listener.onRequestError(requestType, -101, "");
            }
            return;
        }

        isHourlyRequesting = false;

        HttpRequester req = new HttpRequester();
        req.getStringAsync(ApiUrlBuilder.buildForecastUrl(latitude, longitude), "GET_WEATHER_DATA" + requestType.toString(), true, new ResultCallback() {
            @Override
            public void onResult(boolean result, Object response) {
                isRequesting = false;
                if (result) {
                    String weatherResponse = String.valueOf(response);
                    // String.valueOf turns a null response into the text "null", which lacks both
                    // keys and so falls through to the error below.
                    if (weatherResponse != null && !weatherResponse.isEmpty() && weatherResponse.contains("timezone") && weatherResponse.contains("hourly")) {
                        if (listener != null) {
                            listener.onRequestSuccess(requestType, weatherResponse, extra);
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onRequestError(requestType, -101, "");
                }
            }
        });
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        // Removing before posting keeps a single pending forecast timeout and restarts its 10
        // seconds on each request.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 10 * 1000);
    }

    /**
     * A call made while an hourly request is open is refused with -101 rather than queued.
     */
    public void requestHourlyWeather(double latitude, double longitude, final long time) {
        if (isHourlyRequesting) {
            if (listener != null) {
                listener.onRequestError(hourlyRequestType, -101, "");
            }
            return;
        }

        isHourlyRequesting = true;

        HttpRequester req = new HttpRequester();
        req.getStringAsync(ApiUrlBuilder.buildHistoryForecastUrl(latitude, longitude, time), "GET_WEATHER_DATA" + hourlyRequestType.toString(), true, new ResultCallback() {
            @Override
            public void onResult(boolean result, Object response) {
                // Cleared on every response, so the next hourly call is accepted and a later
                // timeout does nothing.
                isHourlyRequesting = false;
                if (result) {
                    String weatherResponse = String.valueOf(response);
                    if (weatherResponse != null && !weatherResponse.isEmpty() && weatherResponse.contains("timezone") && weatherResponse.contains("hourly")) {
                        if (listener != null) {
                            // Passes the requested time as text in the argument the forecast path
                            // uses for its extra.
                            listener.onRequestSuccess(hourlyRequestType, weatherResponse, String.valueOf(time));
                        }
                        return;
                    }
                }
                if (listener != null) {
                    listener.onRequestError(hourlyRequestType, -101, "");
                }
            }
        });
        if (hourlyTimeoutHandler == null) {
            hourlyTimeoutHandler = new Handler();
        }
        hourlyTimeoutHandler.removeCallbacks(hourlyTimeoutRunnable);
        hourlyTimeoutHandler.postDelayed(hourlyTimeoutRunnable, 10 * 1000);
    }
}
