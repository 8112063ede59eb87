package com.jaldetia.hourlyforecast.realtime.weather.network;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class WeatherDataFetcherTest {

    /** J40: an update younger than the threshold reaches the listener as -101 and queues no request. */
    @Test
    public void freshUpdatesAreSkippedWithoutARequest() {
        final List<Integer> codes = new ArrayList<>();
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
        fetcher.refreshIfOlderThan30Min(40.7, -74.0, now - 20 * 60 * 1000);
        fetcher.refreshIfOlderThan15Min(40.7, -74.0, now - 10 * 60 * 1000);

        assertEquals(List.of(-101, -101), codes);
        AtomicInteger queued = new AtomicInteger();
        BaseApplication.getInstance().getRequestQueue().cancelAll(request -> {
            queued.incrementAndGet();
            return false;
        });
        assertEquals(0, queued.get());
    }
}
