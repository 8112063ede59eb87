/*
 * Callback for an HTTP result: a success flag and an untyped response object.
 */
package com.jaldetia.hourlyforecast.realtime.weather.network;

public interface ResultCallback {
    void onResult(boolean success, Object result);
}
