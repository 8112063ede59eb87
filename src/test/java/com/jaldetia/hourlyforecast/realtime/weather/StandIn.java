package com.jaldetia.hourlyforecast.realtime.weather;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import weatherproxy.WeatherProxyServer;

/**
 * Test support: runs the local stand-in of the weather proxy and the IP lookup, points the app at it
 * (system property weather.api.origin) and plays the main looper while a reply travels.
 */
public final class StandIn {
    private static WeatherProxyServer server;

    private StandIn() {
    }

    public static synchronized String start() {
        if (server == null) {
            server = WeatherProxyServer.start(0);
        }
        System.setProperty("weather.api.origin", server.origin());
        return server.origin();
    }

    /** Idles the main looper until the condition holds; fails after 15 s of real time. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
