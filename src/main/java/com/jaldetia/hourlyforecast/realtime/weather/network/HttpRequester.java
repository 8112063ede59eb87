/*
 * Sends GET requests through the Volley queue held by BaseApplication and hands each result to a
 * callback. Each method builds a StringRequest whose body is read as UTF-8 and turns Volley's
 * cache off. It may first cancel earlier requests under the same tag, then queues the new one.
 * Three methods set a five-second timeout with no retries and decode the body with
 * WeatherUtils.decodeResponse; getStringWithContext does neither. Results arrive asynchronously,
 * so callers must not expect them before the method returns.
 */
package com.jaldetia.hourlyforecast.realtime.weather.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class HttpRequester {

    /**
     * Reports both outcomes through ResultCallback.onResult with true as the first argument. On
     * success it passes the decoded body, with a null decode turned into "". On failure it passes
     * the VolleyError object itself. The final log line records when the request was queued, not
     * when it finished.
     */
    public void getStringAsync(String url, final String tag, boolean cancel, final ResultCallback callback) {
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                String res = WeatherUtils.decodeResponse(response);
                DebugLog.logd("response: " + res);

                if (callback != null)
                    callback.onResult(true, res == null ? "" : res);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);

                if (callback != null) {
                    callback.onResult(true, error);
                }
            }
        }) {
            // Decodes the body bytes as UTF-8 whatever charset the response headers declare, and
            // keeps the cache entry parsed from the headers.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        // Sets a 5000 ms timeout, 0 retries and a 0 backoff multiplier. A slow request therefore
        // fails once with TimeoutError after about five seconds instead of being retried.
        strReq.setRetryPolicy(new
                DefaultRetryPolicy(5000, 0, 0f));
        // With caching off, every call goes to the network and a repeated URL never receives a
        // stored reply.
        strReq.setShouldCache(false);
        // When cancel is set, earlier requests with the same tag are cancelled first, and Volley
        // delivers neither response nor error for them. Only the newest request under that tag
        // then reaches its callback. Any exception while getting or adding to the queue is
        // swallowed, and then no callback fires at all.
        try {
            if (cancel)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            BaseApplication.getInstance().addToRequestQueue(strReq, tag);
        } catch (Exception e) {
        }

        DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
    }

    /**
     * Reports to NetworkCallback tagged with requestType. Success passes the decoded body with an
     * empty extra. Failure passes a numeric code chosen by error type, always with the message
     * "Network Error".
     */
    public void getWeatherAsync(String url, final String tag, boolean cancel, final NetworkCallback callback, final RequestType requestType) {
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                String res = WeatherUtils.decodeResponse(response);
                DebugLog.logd("response: " + res);

                if (callback != null)
                    callback.onRequestSuccess(requestType, res, "");
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                if (callback != null) {
                    // Maps error types to codes: timeout 408, no connection 201, auth failure 401,
                    // server error 100, other network error 102, parse error 103. Volley's
                    // NoConnectionError is a subclass of NetworkError, so it must be tested before
                    // NetworkError or it would be reported as 102. Any other VolleyError type is
                    // only logged and reaches no callback.
                    if (error instanceof TimeoutError) {
                        //timeout
                        callback.onRequestError(requestType, 408, "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        callback.onRequestError(requestType, 201, "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        callback.onRequestError(requestType, 401, "Network Error");
                    } else if (error instanceof ServerError) {
                        callback.onRequestError(requestType, 100, "Network Error");
                    } else if (error instanceof NetworkError) {
                        callback.onRequestError(requestType, 102, "Network Error");
                    } else if (error instanceof ParseError) {
                        callback.onRequestError(requestType, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        strReq.setRetryPolicy(new
                DefaultRetryPolicy(5000, 0, 0f));
        strReq.setShouldCache(false);
        try {
            if (cancel)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            BaseApplication.getInstance().addToRequestQueue(strReq, tag);
        } catch (Exception e) {
        }
    }

    /**
     * Works like getWeatherAsync, but extra is handed back unchanged on success. The error path
     * also logs the time, and the queued-time log line runs only when adding to the queue
     * succeeded.
     */
    public void getTaggedWeatherAsync(String url, final String tag, boolean cancel, final NetworkCallback callback, final RequestType requestType, final String extra) {
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The body is decoded separately for the log and for the callback.
                DebugLog.logd("response: " + WeatherUtils.decodeResponse(response));

                if (callback != null)
                    callback.onRequestSuccess(requestType, WeatherUtils.decodeResponse(response), extra);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);
                if (callback != null) {
                    if (error instanceof TimeoutError) {
                        //timeout
                        callback.onRequestError(requestType, 408, "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        callback.onRequestError(requestType, 201, "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        callback.onRequestError(requestType, 401, "Network Error");
                    } else if (error instanceof ServerError) {
                        callback.onRequestError(requestType, 100, "Network Error");
                    } else if (error instanceof NetworkError) {
                        callback.onRequestError(requestType, 102, "Network Error");
                    } else if (error instanceof ParseError) {
                        callback.onRequestError(requestType, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        strReq.setRetryPolicy(new
                DefaultRetryPolicy(5000, 0, 0f));
        strReq.setShouldCache(false);
        try {
            if (cancel)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            BaseApplication.getInstance().addToRequestQueue(strReq, tag);
            DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
        } catch (Exception e) {
        }

    }

    /**
     * Unlike the other methods, it passes the raw body without decodeResponse and reports failure
     * as onResult(false, error text). It sets no retry policy, so Volley's default timeout and
     * retry apply.
     */
    public void getStringWithContext(Context context, String url, final String tag, boolean cancel, final ResultCallback callback) {
        StringRequest strReq = new StringRequest(Request.Method.GET,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (callback != null)
                    callback.onResult(true, response);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResult(false, String.valueOf(error));
                }

            }
        }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        strReq.setShouldCache(false);
        try {
            if (cancel)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            BaseApplication.getInstance().addToRequestQueue(strReq, tag);
        } catch (Exception e) {
        }
    }
}
