/*
 * Application class that stores itself in a static field, owns the lazily built Volley request
 * queue that the fetchers share, and tracks a static foreground flag. onCreate stores the
 * instance, marks the process as in the background and installs multidex. It then unregisters and
 * re-registers the widget clock receiver, each step in its own try, so a failure is only printed.
 */
package com.jaldetia.hourlyforecast.realtime.weather.network;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.jaldetia.hourlyforecast.realtime.weather.widgets.WidgetStateStore;

public class BaseApplication extends androidx.multidex.MultiDexApplication {
    public static final String TAG = BaseApplication.class.getSimpleName();

    private static BaseApplication instance;

    private RequestQueue requestQueue;

    /**
     * onCreate marks a new process in the background, so a process that no screen has opened (one
     * that an alarm starts, for example) counts as in the background until markInForeground is
     * called.
     */
    private static boolean inForeground = true;

    public static void markInBackground() {
        inForeground = false;
    }

    public static void markInForeground() {
        inForeground = true;
    }

    /**
     * Returns the instance stored by onCreate, and constructs one with new only if none has been
     * stored yet.
     */
    public static synchronized BaseApplication getInstance() {

        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    /**
     * Built on first use from the application context and then reused, so every tagged request and
     * each cancelAll by tag go through one queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        markInBackground();

        androidx.multidex.MultiDex.install(this);

        try {
            WidgetStateStore.unregisterClockReceiver(this);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        try {
            WidgetStateStore.registerClockReceiver(this);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag becomes the class name, so every queued request carries a tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }
}
