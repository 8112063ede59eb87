/*
 * A static list of weak references links every WeatherController ever constructed to onTimeTick.
 * Each constructor call adds its listener, and onTimeTick drops the cleared references and calls
 * updateCurrentTime on the rest. A listener passed twice is called twice per tick.
 */
package com.jaldetia.hourlyforecast.realtime.weather.weather;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Joins a weather screen to the minute tick: every listener given to the constructor gets
 * updateCurrentTime when AdHolder.timeTickListener is called. Listeners are held weakly, since
 * nothing removes them.
 */
public class WeatherController {

    /**
     * Shared by all instances and every thread. It is locked on itself, and cleared references are
     * pruned only during onTimeTick.
     */
    private static final List<WeakReference<WeatherListener>> listeners = new ArrayList<>();

    public WeatherController(WeatherListener listener) {
        synchronized (listeners) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    static void onTimeTick() {
        // Callbacks run on a copy, outside the lock, so a listener that constructs another
        // WeatherController during updateCurrentTime cannot change the list while it is being
        // iterated.
        List<WeatherListener> live = new ArrayList<>();
        synchronized (listeners) {
            Iterator<WeakReference<WeatherListener>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                WeatherListener listener = iterator.next().get();
                if (listener == null) {
                    iterator.remove();
                } else {
                    live.add(listener);
                }
            }
        }
        for (WeatherListener listener : live) {
            listener.updateCurrentTime();
        }
    }
}
