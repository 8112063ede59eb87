/*
 * Covers WeatherDataFetcher's two age checks and how it handles the forecast reply. Each refresh
 * call takes the last update time in epoch milliseconds. It then either reports -101 at once or
 * queues a forecast request on BaseApplication's Volley queue. The outcome comes back through the
 * NetworkCallback given to the constructor.
 */
package com.jaldetia.hourlyforecast.realtime.weather.network;

import static org.junit.Assert.assertEquals;

import com.jaldetia.hourlyforecast.realtime.weather.StandIn;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherDataFetcherTest {

    /** J40: an update younger than the threshold reaches the listener as -101 and queues no request. */
    @Test
    public void freshUpdatesAreSkippedWithoutARequest() {
        final List<Integer> codes = new ArrayList<>();
        // Records 0 for a success and the error code otherwise, so the list shows both which calls
        // finished and how.
        WeatherDataFetcher fetcher = new WeatherDataFetcher(new NetworkCallback() {
            @Override
            public void onRequestSuccess(RequestType requestType, String response, String extra) {
                codes.add(0);
            }

            @Override
            public void onRequestError(RequestType requestType, int code, String msg) {
                codes.add(code);
            }
        });
        long now = System.currentTimeMillis();
        // 20 minutes is under the 30-minute threshold and 10 minutes under the 15-minute one, so
        // both calls must skip.
        fetcher.refreshIfOlderThan30Min(40.7, -74.0, now - 20 * 60 * 1000);
        fetcher.refreshIfOlderThan15Min(40.7, -74.0, now - 10 * 60 * 1000);

        assertEquals(List.of(-101, -101), codes);
        // No pending request shows that the skip is decided before anything is queued, not after a
        // reply.
        assertEquals(0, StandIn.pendingRequests());
    }

    /** J40: an update older than 30 minutes sends one forecast (type=2) request and delivers the forecast. */
    @Test
    public void staleUpdateFetchesTheForecast() throws Exception {
        StandIn.start();
        HttpRequesterTest.Recorder rec = new HttpRequesterTest.Recorder();
        WeatherDataFetcher fetcher = new WeatherDataFetcher(rec);
        fetcher.setExtra("si");
        // 31 minutes back is just past the 30-minute threshold, so the request goes out.
        fetcher.refreshIfOlderThan30Min(40.7, -74.0, System.currentTimeMillis() - 31 * 60 * 1000);
        List<String> queued = new ArrayList<>();
        // The filter records each URL and returns false, because add always returns true, so the
        // queued requests are listed without any being cancelled.
        BaseApplication.getInstance().getRequestQueue().cancelAll(request -> !queued.add(request.getUrl()));
        assertEquals(List.of(ApiUrlBuilder.buildForecastUrl(40.7, -74.0)), queued);
        StandIn.idleUntil(() -> !rec.events.isEmpty());

        assertEquals(List.of("WEATHER_REQUEST ok si"), rec.events);
        // The StandIn forecast holds 49 hourly entries, and all of them reach the callback.
        assertEquals(49, new JSONObject(rec.body).getJSONObject("hourly").getJSONArray("data").length());
    }

    /** J40: a reply without "hourly" reaches the listener as -101. */
    @Test
    public void replyWithoutHourlyIsAnError() throws Exception {
        String body = "{\"timezone\":\"America/New_York\",\"currently\":{}}";
        // The body is Base64url-encoded because the requester decodes replies before handing them
        // on.
        HttpServer server = HttpRequesterTest.serve(200,
                Base64.getUrlEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8)), 0);
        HttpRequesterTest.Recorder rec = new HttpRequesterTest.Recorder();
        // An update time of 0 is far older than 30 minutes, so the forecast request is always
        // sent.
        new WeatherDataFetcher(rec).refreshIfOlderThan30Min(40.7, -74.0, 0);
        StandIn.idleUntil(() -> !rec.events.isEmpty());
        HttpRequesterTest.stop(server);

        // Unlike the location error, this -101 arrives with an empty message.
        assertEquals(List.of("WEATHER_REQUEST -101 "), rec.events);
    }
}
