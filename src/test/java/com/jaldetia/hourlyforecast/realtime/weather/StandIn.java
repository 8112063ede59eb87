/*
 * Test helpers around one shared WeatherProxyServer and the Robolectric main looper, which runs
 * only when a test tells it to. start launches the server once per JVM and sets weather.api.origin
 * on every call. The waiting helpers all loop the same way: they run the main looper's due work,
 * give background threads a little real time, then test a condition. Replies produced on network
 * or AsyncTask threads are posted to the main looper and then handled there. resetStatics clears
 * library state that static fields carry from one test to the next.
 */
package com.jaldetia.hourlyforecast.realtime.weather;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.jaldetia.hourlyforecast.realtime.weather.network.BaseApplication;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import butterknife.internal.DebouncingOnClickListener;

import weatherproxy.WeatherProxyServer;

/**
 * Test support: runs the local stand-in of the weather proxy and the IP lookup, points the app at it
 * (system property weather.api.origin) and plays the main looper while a reply travels.
 */
public final class StandIn {
    /**
     * One server for every test in the JVM, guarded by the class lock that start holds.
     */
    private static WeatherProxyServer server;

    private StandIn() {
    }

    public static synchronized String start() {
        if (server == null) {
            server = WeatherProxyServer.start(0);
        }
        // Set on every call, not only the first, so each caller leaves the property pointing at
        // the running server.
        System.setProperty("weather.api.origin", server.origin());
        return server.origin();
    }

    /**
     * Each test gets a fresh application, but static fields in the libraries outlive it; puts back
     * those an earlier test leaves behind.
     */
    public static void resetStatics() {
        try {
            // JobIntentService keeps each service's JobScheduler link from an earlier test's app.
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
            // ButterKnife turns clicks off until a post to the main looper turns them on again; a
            // test that ends before that post runs leaves every ButterKnife click dead.
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            // The null target is correct because the field is static.
            enabled.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            // A field missing under this name fails the test at once instead of leaving the stale
            // value in place.
            throw new AssertionError(e);
        }
    }

    /**
     * Idles the main looper until no request is queued or in flight: every reply has been delivered
     * and handled (a start-up's IP lookup with its progress dialog, for example).
     */
    public static void idleUntilQuiet() {
        idleUntil(() -> pendingRequests() == 0);
        // One more pass runs whatever the last reply's handler posted after the queue emptied.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The requests in the app's Volley queue that are queued or in flight. */
    public static int pendingRequests() {
        AtomicInteger pending = new AtomicInteger();
        // cancelAll visits every request the queue still tracks, and the filter counts each one.
        BaseApplication.getInstance().getRequestQueue().cancelAll(request -> {
            pending.incrementAndGet();
            // Returning false cancels nothing, so counting leaves the queue untouched.
            return false;
        });
        return pending.get();
    }

    /**
     * Waits until no AsyncTask of the test's screens is running and delivers their results, so that
     * none finishes into the next test's main looper.
     */
    public static void settle() {
        // The cast exposes getActiveCount, which counts tasks executing right now, not queued
        // ones.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        do {
            idleUntil(() -> tasks.getActiveCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();
        } while (tasks.getActiveCount() > 0);
    }

    /** Idles the main looper until the condition holds; fails after 15 s of real time. */
    public static void idleUntil(BooleanSupplier done) {
        // Wall-clock time, because the looper's own clock does not advance while background
        // threads work.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives network and AsyncTask threads real time to finish and post to the main
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
