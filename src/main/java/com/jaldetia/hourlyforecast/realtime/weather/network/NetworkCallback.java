/*
 * Callback HttpRequester uses to report a request's decoded body or its error code.
 */
package com.jaldetia.hourlyforecast.realtime.weather.network;

public interface NetworkCallback {
    void onRequestSuccess(RequestType requestType, String response, String extra);
    void onRequestError(RequestType requestType, int code, String msg);
}
